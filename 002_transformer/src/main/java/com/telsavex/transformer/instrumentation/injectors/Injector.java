package com.telsavex.transformer.instrumentation.injectors;

/**
 * Declares no methods, so it serves only as a type to implement.
 */
public interface Injector {
}
