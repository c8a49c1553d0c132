/*
 * Inverts a wrapped class filter, keeping only the classes it rejects.
 */
package com.telsavex.transformer.instrumentation.filters

class InverseFilter(private val classFilter: ClassFilter): ClassFilter {
    /**
     * Any non-null result counts as acceptance and is dropped; rejected classes get every method
     * instead.
     */
    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? =
        if (classFilter.accept(className, superClasses, interfaces) == null) MethodFilter.ALL else null
}
