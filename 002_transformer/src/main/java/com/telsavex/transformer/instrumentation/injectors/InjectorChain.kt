package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.InstrumentationContext
import java.net.URLClassLoader

class InjectorChain(context: InstrumentationContext) {
    private val config = context.config
    private val analyzer = context.analyzer
    private val hook =context.hook
    /**
     * With no parent given, this loader delegates to the system class loader first.
     */
    private val loader = URLClassLoader(config.runtimeClasspath.toTypedArray())
    private val injectors = mutableListOf<Injector>()

    /**
     * Injectors keep insertion order; returns this so calls can be chained.
     */
    fun add(classInjector: Injector): InjectorChain {
        injectors.add(classInjector)
        return this
    }


}
