package com.telsavex.transformer.instrumentation.filters

/**
 * Takes a class with the first of its filters that takes it; filters may be added after the chain
 * is handed on.
 */
open class ComposableClassFilterChain : ClassFilter {
    private val filters = mutableListOf<ClassFilter>()

    fun add(filter: ClassFilter) {
        filters.add(filter)
    }

    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? =
        filters.firstNotNullOfOrNull { it.accept(className, superClasses, interfaces) }
}
