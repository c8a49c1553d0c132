package com.example.sample;

public class Legacy {
    public static String describe() {
        return "legacy code that the dexer rejects once it is instrumented";
    }
}
