/*
 * Holds an instrumentation config, an analyzer and a hook together; only the constructor assigns
 * them, and each getter returns its field as given.
 */
package com.telsavex.transformer.instrumentation;

import com.telsavex.transformer.analysis.analyzers.Analyzer;
import com.telsavex.transformer.instrumentation.hooks.core.Hook;

public final class InstrumentationContext {
    private InstrumentationConfig config;
    private Analyzer analyzer;
    private Hook hook;

    /**
     * No argument is checked for null, so a getter returns null when null was passed here.
     */
    public InstrumentationContext(InstrumentationConfig config, Analyzer analyzer, Hook hook) {
        this.config = config;
        this.analyzer = analyzer;
        this.hook = hook;
    }

    public InstrumentationConfig getConfig() {
        return this.config;
    }

    public Analyzer getAnalyzer() {
        return this.analyzer;
    }

    public Hook getHook() {
        return this.hook;
    }
}
