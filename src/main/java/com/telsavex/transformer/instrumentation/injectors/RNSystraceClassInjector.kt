package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.filters.MethodFilter
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Makes React Native's Systrace.isTracing(J)Z return true, so its own sections reach
 * android.os.Trace
 */
class RNSystraceClassInjector : ClassInjector {
    companion object {
        const val ACCEPT_CLASS = "com/facebook/systrace/Systrace"
    }

    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor =
        object : ClassVisitor(Opcodes.ASM9, cv) {
            override fun visitMethod(
                access: Int,
                name: String,
                descriptor: String,
                signature: String?,
                exceptions: Array<out String>?
            ): MethodVisitor? {
                val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
                if (mv == null || name != "isTracing" || descriptor != "(J)Z") return mv
                return object : MethodVisitor(api, mv) {
                    // The new body is written at the start of the code; the original one is
                    // dropped by cutting the delegate. Annotations, visited before, are kept.
                    override fun visitCode() {
                        super.visitCode()
                        super.visitInsn(Opcodes.ICONST_1)
                        super.visitInsn(Opcodes.IRETURN)
                        super.visitMaxs(0, 0)
                        super.visitEnd()
                        this.mv = null
                    }
                }
            }
        }

    override fun accept(className: String, superName: String?, interfaces: List<String>, bytecode: ByteArray): Boolean =
        className == ACCEPT_CLASS
}
