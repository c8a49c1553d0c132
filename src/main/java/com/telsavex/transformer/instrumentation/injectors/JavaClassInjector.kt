/*
 * Pairs a class check with a visitor factory. accept decides through acceptsForMethodTrace, with
 * kotlin set to false, whether a class is taken. createClassVisitor then wraps the downstream
 * visitor in a MethodTraceClassVisitor that shares this injector's context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.MethodTraceClassVisitor
import com.telsavex.transformer.instrumentation.visitors.acceptsForMethodTrace
import org.objectweb.asm.ClassVisitor

/**
 * Applies MethodTraceClassVisitor to non-Kotlin (Java) classes that no other injector of the chain accepts
 */
class JavaClassInjector(private val context: Context): ClassInjector {
    /**
     * cv and methodFilter are handed on unchanged, together with the stored context.
     */
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor =
        MethodTraceClassVisitor(cv, context, methodFilter)

    /**
     * superName and interfaces are not used here; only the class name and bytecode reach the
     * check.
     */
    override fun accept(className: String, superName: String?, interfaces: List<String>, bytecode: ByteArray): Boolean =
        acceptsForMethodTrace(className, bytecode, kotlin = false)
}
