package com.example.sample;

import android.app.Application;

public class SampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println(new Greeter().greet("sample"));
        System.out.println(Legacy.describe());
    }

    public static void main(String[] args) {
        new SampleApplication().onCreate();
    }
}
