package com.telsavex.transformer.instrumentation.filters;

/**
 * Decides by method name and descriptor whether a method is accepted, with acceptAll as a separate
 * check.
 */
public interface MethodFilter {
    /**
     * Shared by every filter that takes all methods of a class.
     */
    MethodFilter ALL = new MethodFilter() {
        @Override
        public boolean acceptAll() {
            return true;
        }

        @Override
        public boolean accept(String methodName, String methodDesc) {
            return true;
        }
    };

    boolean acceptAll();

    boolean accept(String methodName, String methodDesc);
}
