package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.instrumentation.MethodInfo

/**
 * Which analysed classes use which; all class names are slash separated.
 */
interface UsageIndex {
    /**
     * The classes whose code calls the method, also through the owner's subclasses.
     */
    fun findUsagesOf(method: MethodInfo): Set<String>

    /**
     * The classes whose code refers to the class.
     */
    fun findUsagesOf(className: String): Set<String>

    /**
     * The classes the class refers to, transitively when recursive; never the class itself.
     */
    fun findUsagesBy(className: String, recursive: Boolean): Set<String>
}
