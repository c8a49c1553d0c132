package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.simpleClassName
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Class visitor for UserFlow and Note that redirects static calls on any class named Trace to
 * android/os/Trace, keeping the name and descriptor. The context is not read.
 */
class TraceFlowClassVisitor(cv: ClassVisitor, context: Context) : ClassVisitor(Opcodes.ASM9, cv) {

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val mv = super.visitMethod(access, methodName, methodDesc, signature, exceptions) ?: return null
        return object : MethodVisitor(api, mv) {
            override fun visitMethodInsn(
                opcode: Int,
                owner: String,
                name: String,
                descriptor: String,
                isInterface: Boolean
            ) {
                // Only static calls move; the owner is matched by its simple name alone.
                val target = if (opcode == Opcodes.INVOKESTATIC && simpleClassName(owner) == "Trace") "android/os/Trace" else owner
                super.visitMethodInsn(opcode, target, name, descriptor, isInterface)
            }
        }
    }
}
