package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.MethodInfo
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

/**
 * Counts the methods of a class that an args logger or a special logger pins; saves nothing.
 */
class UsageAnalyzer(storage: Storage, private val config: InstrumentationConfig, private val logger: Logger) : BaseAnalyzer(storage) {
    private var pinned = 0

    /**
     * A method is pinned when it is an args logger's location or calls a special logger's location
     * on that class or a subclass of it.
     */
    override fun analyze(bytecode: ByteArray) {
        val classNode = ClassNode()
        ClassReader(bytecode).accept(classNode, ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES)
        val locations = config.argsLogger.map { it.location }.toSet()
        pinned = classNode.methods.count { method ->
            MethodInfo(classNode.name, method.name, method.desc) in locations ||
                method.instructions.any { insn -> insn is MethodInsnNode && callsSpecial(insn) }
        }
    }

    private fun callsSpecial(insn: MethodInsnNode): Boolean = config.specialLogger.any {
        it.location.methodName == insn.name && it.location.methodDesc == insn.desc &&
            (it.location.className == insn.owner || it.location.className in getSuperClassesRecursively(insn.owner))
    }

    /**
     * The count for the class analysed last.
     */
    override fun getMetrics(): Map<String, Int> = mapOf("numberOfUsagePinnedMethods" to pinned)
}
