package com.telsavex.transformer.instrumentation.filters

/**
 * A pinned match wins; else an exclude match refuses; else the first include that takes the class
 * gives its MethodFilter.
 */
class IncludeExcludeFilter(
    val include: MutableList<ClassFilter>,
    val exclude: MutableList<ClassFilter>,
    val pinned: MutableList<ClassFilter> = mutableListOf(),
) : ClassFilter {
    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? {
        pinned.firstNotNullOfOrNull { it.accept(className, superClasses, interfaces) }?.let { return it }
        if (exclude.any { it.accept(className, superClasses, interfaces) != null }) return null
        return include.firstNotNullOfOrNull { it.accept(className, superClasses, interfaces) }
    }
}
