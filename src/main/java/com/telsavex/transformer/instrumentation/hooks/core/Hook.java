/*
 * An empty hook type, declaring no methods, that InstrumentationContext holds and returns.
 */
package com.telsavex.transformer.instrumentation.hooks.core;

public interface Hook {
}
