package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode

/**
 * Counts the methods of a class that config.filter takes; saves nothing.
 */
class FilterAnalyzer(storage: Storage, private val config: InstrumentationConfig, private val logger: Logger) : BaseAnalyzer(storage) {
    private var pinned = 0

    /**
     * The class's super classes and interfaces come from storage, as far as it knows them.
     */
    override fun analyze(bytecode: ByteArray) {
        val classNode = ClassNode()
        ClassReader(bytecode).accept(classNode, ClassReader.SKIP_CODE)
        val methodFilter = config.filter.accept(
            classNode.name,
            getSuperClassesRecursively(classNode.name),
            getFullClassInterfacesRecursively(classNode.name)
        )
        pinned = if (methodFilter == null) 0 else classNode.methods.count { methodFilter.accept(it.name, it.desc) }
    }

    /**
     * The count for the class analysed last.
     */
    override fun getMetrics(): Map<String, Int> = mapOf("numberOfFilterPinnedMethods" to pinned)
}
