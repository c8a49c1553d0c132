/*
 * Parses a class file's structure without method bodies and saves one attributes record for it
 * into storage. Member lists come from the parsed tree, while the name, supertypes and access
 * flags are read straight from the reader's header. So a class whose parse stops early on a
 * missing class definition is still saved, with whatever members were read.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.SourceLanguage
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.FieldInfo
import com.telsavex.transformer.instrumentation.MethodInfo
import com.telsavex.transformer.instrumentation.hooks.core.Hook
import com.telsavex.transformer.instrumentation.isKotlinClass
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode

class ClassAnalyzer(storage: Storage, private val logger: Hook) : BaseAnalyzer(storage) {

    override fun analyze(bytecode: ByteArray) {
        val classReader = ClassReader(bytecode)
        val classNode = ClassNode()

        try {

            // SKIP_CODE leaves method bodies unread, since only names and descriptors are kept.
            classReader.accept(classNode, ClassReader.SKIP_CODE)
        } catch (ncde: NoClassDefFoundError) {
            // Go on with whatever was read before the failure.
        } catch (e: Throwable) {
            // Any other parse failure saves nothing, so storage keeps any earlier record under
            // this name.
            return
        }

        val methods = classNode.methods.map { methodNode ->
            MethodInfo(classNode.name, methodNode.name, methodNode.desc)
        }

        val fields = classNode.fields.map { fieldNode ->
            FieldInfo(classNode.name, fieldNode.name, fieldNode.desc)
        }


        val language = if (bytecode.isKotlinClass()) SourceLanguage.KOTLIN else SourceLanguage.JAVA
        // Each flag is true when its access bit is set, so an interface, which also carries the
        // abstract bit, reports both.
        val isAbstract = (classReader.access and Opcodes.ACC_ABSTRACT) > 0
        val isInterface = (classReader.access and Opcodes.ACC_INTERFACE) > 0
        storage.save(
            ClassAttributes(
                classReader.className,
                classReader.superName,
                classReader.interfaces.toList(),
                methods,
                fields,
                isAbstract,
                isInterface,
                false,
                language
            )
        )
    }

}
