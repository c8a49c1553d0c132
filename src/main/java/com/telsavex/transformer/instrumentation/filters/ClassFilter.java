package com.telsavex.transformer.instrumentation.filters;

import java.util.List;

/**
 * Takes a class by its name, super classes and interfaces; null means the class is not taken.
 */
public interface ClassFilter {
    MethodFilter accept(String className, List<String> superClasses, List<String> interfaces);
}
