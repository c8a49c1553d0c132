package com.telsavex.transformer.instrumentation.filters;

/**
 * Declares no methods, so it serves only as a type to implement.
 */
public interface ClassFilter {
}
