package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.storage.Storage

/**
 * An Analyzer that also answers questions about the classes saved in storage.
 */
abstract class BaseAnalyzer(storage: Storage) : Analyzer(storage) {
    open fun getMetrics(): Map<String, Int> = emptyMap()

    fun getClassAttributes(className: String): ClassAttributes? = storage.find { it.className == className }

    /**
     * The superName chain, nearest first, as far as storage knows it.
     */
    fun getSuperClassesRecursively(className: String): List<String> {
        val result = mutableListOf<String>()
        var superName = getClassAttributes(className)?.superName
        while (superName != null && superName !in result) {
            result.add(superName)
            superName = getClassAttributes(superName)?.superName
        }
        return result
    }

    /**
     * Interfaces of the class and of its super classes, with their super-interfaces, each once.
     */
    fun getFullClassInterfacesRecursively(className: String): List<String> {
        val result = LinkedHashSet<String>()
        val pending = ArrayDeque<String>()
        (listOf(className) + getSuperClassesRecursively(className)).forEach {
            pending.addAll(getClassAttributes(it)?.interfaces ?: emptyList())
        }
        while (pending.isNotEmpty()) {
            val name = pending.removeFirst()
            if (result.add(name)) pending.addAll(getClassAttributes(name)?.interfaces ?: emptyList())
        }
        return result.toList()
    }
}
