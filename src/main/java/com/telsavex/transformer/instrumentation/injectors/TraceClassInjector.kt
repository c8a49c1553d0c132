/*
 * Picks classes by internal-name prefix and rewrites them with TraceFlowClassVisitor, passing
 * along the chain's shared Context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.TraceFlowClassVisitor
import org.objectweb.asm.ClassVisitor

/**
 * Applies TraceFlowClassVisitor to the UserFlow and Note classes
 */
class TraceClassInjector(private val context: Context) : ClassInjector {
    companion object {
        /**
         * The entries are prefixes, so for example com/telsavex/userflow/UserFlow$Builder would
         * also be accepted.
         */
        val ACCEPT_CLASSES_PREFIX = listOf(
            "com/telsavex/userflow/UserFlow",
            "com/telsavex/userflow/Note",
            "com/productscience/userflow/v2/UserFlow"
        )
    }

    /**
     * The methodFilter argument is ignored; every method is left to TraceFlowClassVisitor.
     */
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        return TraceFlowClassVisitor(cv, context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {
        // The decision rests only on the class name, not on the superclass, interfaces or
        // bytecode.
        return ACCEPT_CLASSES_PREFIX.any { className.startsWith(it) }
    }

}
