/*
 * Takes exactly the listed classes, with every method, and refuses all other classes.
 */
package com.telsavex.transformer.instrumentation.filters

class EnumerativeClassFilter(classNames: Collection<String>) : ClassFilter {
    private val classNames = classNames.toSet()

    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? =
        if (className in classNames) MethodFilter.ALL else null
}
