package com.telsavex.transformer.instrumentation.filters;

/**
 * Decides by class and method name whether a method is accepted, with acceptAll as a separate
 * check.
 */
public interface MethodFilter {
    boolean acceptAll();

    boolean accept(String className, String methodName);
}
