package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.instrumentation.MethodInfo

/**
 * Filled by CollectUsagesClassVisitor; the chain resolves super classes when methods are looked up.
 */
class UsageIndexImpl(private val chain: AnalyzerChain) : UsageIndex {
    /** Called method, as written in the instruction, to the classes calling it. */
    private val callers = mutableMapOf<MethodInfo, MutableSet<String>>()
    /** Referred class to the classes referring to it. */
    private val referrers = mutableMapOf<String, MutableSet<String>>()
    /** Class to the classes it refers to. */
    private val referred = mutableMapOf<String, MutableSet<String>>()

    /**
     * Records that user's code refers to className.
     */
    fun addClassUsage(user: String, className: String) {
        referrers.getOrPut(className) { mutableSetOf() }.add(user)
        referred.getOrPut(user) { mutableSetOf() }.add(className)
    }

    /**
     * Records that user's code calls method, which also refers to its owner.
     */
    fun addMethodUsage(user: String, method: MethodInfo) {
        callers.getOrPut(method) { mutableSetOf() }.add(user)
        addClassUsage(user, method.className)
    }

    override fun findUsagesOf(method: MethodInfo): Set<String> =
        callers.filterKeys {
            it.methodName == method.methodName && it.methodDesc == method.methodDesc &&
                (it.className == method.className || method.className in chain.getSuperClassesRecursively(it.className))
        }.values.flatten().toSet()

    override fun findUsagesOf(className: String): Set<String> = referrers[className].orEmpty().toSet()

    override fun findUsagesBy(className: String, recursive: Boolean): Set<String> {
        val result = LinkedHashSet<String>()
        val pending = ArrayDeque(referred[className].orEmpty())
        while (pending.isNotEmpty()) {
            val name = pending.removeFirst()
            if (name != className && result.add(name) && recursive) pending.addAll(referred[name].orEmpty())
        }
        return result
    }
}
