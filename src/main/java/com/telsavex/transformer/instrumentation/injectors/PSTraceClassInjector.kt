/*
 * Picks classes by internal-name prefix and rewrites them with PSTraceClassVisitor, passing along
 * the chain's shared Context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.PSTraceClassVisitor
import org.objectweb.asm.ClassVisitor

/**
 * Applies PSTraceClassVisitor to the PSTrace, UserSession and FrameCounter classes
 */
class PSTraceClassInjector(private val context: Context) : ClassInjector {
    companion object {
        /**
         * Names are slash-separated internal names. Matching is by prefix, so nested classes such
         * as PSTrace$Inner also match.
         */
        val ACCEPT_CLASSES_PREFIX = listOf(
            "com/telsavex/transformer/module/PSTrace",
            "com/telsavex/androidutil/usersession/UserSession",
            "com/telsavex/androidutil/framecounter/FrameCounter",
        )
    }

    /**
     * The methodFilter argument is ignored; the visitor gets only the downstream visitor and the
     * context.
     */
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        return PSTraceClassVisitor(cv, context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {
        // Only the class name is checked; the superclass, interfaces and bytecode play no part.
        return ACCEPT_CLASSES_PREFIX.any { className.startsWith(it) }
    }

}
