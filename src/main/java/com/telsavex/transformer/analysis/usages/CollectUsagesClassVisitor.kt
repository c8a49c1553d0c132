/*
 * Builds the usage index while a class is read. visit() keeps the class name, and each method
 * visitor created from it reports that method's calls, field accesses and type instructions to
 * UsageIndexImpl under that name. Every event is then passed on unchanged to the next visitor. ASM
 * calls visit() before visitMethod, and that order lets className be read safely inside the method
 * visitors.
 */
package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.instrumentation.MethodInfo
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

/**
 * Records the method, field and type instructions of the visited class into the index and passes
 * every event on to cv unchanged.
 */
class CollectUsagesClassVisitor(cv: ClassVisitor, private val index: UsageIndexImpl) : ClassVisitor(Opcodes.ASM9, cv) {
    private lateinit var className: String

    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        // The wrapper works even when mv is null, since a MethodVisitor without a delegate drops
        // what it forwards.
        return object : MethodVisitor(Opcodes.ASM9, mv) {
            override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
                // A call also counts as a use of its owner class, because addMethodUsage records
                // it that way.
                index.addMethodUsage(className, MethodInfo(owner, name, descriptor))
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }

            override fun visitFieldInsn(opcode: Int, owner: String, name: String?, descriptor: String?) {
                // Only the owner class is recorded; the field's name and type are not.
                index.addClassUsage(className, owner)
                super.visitFieldInsn(opcode, owner, name, descriptor)
            }

            /**
             * Array types count as their element class; primitive arrays name no class.
             */
            override fun visitTypeInsn(opcode: Int, type: String) {
                // For example, "[[Ljava/lang/String;" gives java/lang/String, while "[I" gives
                // null and records nothing.
                val element = if (type.startsWith("[")) Type.getType(type).elementType.takeIf { it.sort == Type.OBJECT }?.internalName else type
                if (element != null) index.addClassUsage(className, element)
                super.visitTypeInsn(opcode, type)
            }
        }
    }
}
