/*
 * Runs a class's bytecode through every registered injector that accepts it, one ASM read-write
 * pass per injector, with each pass reading the previous pass's output. The config filter first
 * decides whether the class is instrumented at all, using the analyzer's recursive superclass and
 * interface lists. It also yields the MethodFilter handed to each injector. Writers recompute
 * maxes and frames, resolving types through a classloader over the runtime classpath. When a type
 * cannot be loaded, they fall back to the analyzer's class attributes. Any failure during a pass
 * returns the untouched input.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class InjectorChain(context: Context) {

    private val config = context.config
    private val analyzer = context.analyzer
    private val logger = context.logger

    /**
     * Built once per chain from the configured runtime classpath; the ClassWriter loads types
     * through it when it computes common superclasses for frames.
     */
    private val classloader = URLClassLoader(config.runtimeClasspath.toTypedArray())

    private fun createClassWriter(): ClassWriter {
        return object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {
            override fun getClassLoader(): ClassLoader {
                return classloader
            }

            /**
             * If a type cannot be loaded, this retries with that type's superclass as the analyzer
             * knows it, paired with the other type. The retry repeats until an ancestor loads; if
             * the analyzer has no entry, the original exception propagates.
             */
            override fun getCommonSuperClass(type1: String?, type2: String?): String {
                try {
                    return super.getCommonSuperClass(type1, type2)
                } catch (e: TypeNotPresentException) {
                    val typeNameNotfound = e.typeName()
                    val typeName = if (typeNameNotfound == type1) type2 else type1
                    return processNotFoundType(e, e.typeName(), typeName)
                }
            }

            private fun processNotFoundType(
                e: TypeNotPresentException,
                typeNameNotfound: String,
                typeName: String?
            ): String {
                logger.info("PSLogs: custom getCommonSuperClass for ${e.typeName()}")
                analyzer.getClassAttributes(typeNameNotfound)?.superName?.let {
                    return getCommonSuperClass(it, typeName)
                }
                throw e
            }
        }
    }

    private val chain = mutableListOf<ClassInjector>()

    fun instrument(input: ByteArray): ByteArray {
        var bytecode = input
        var cr = ClassReader(bytecode)
        var cw = createClassWriter()
        val className = cr.className
        val interfaces = analyzer.getFullClassInterfacesRecursively(className)
        val superClasses = analyzer.getSuperClassesRecursively(className)
        // A null filter means the class is excluded, so the original bytes come back unchanged.
        val methodFilter = config.filter.accept(className, superClasses, interfaces)
            ?: return input
        // Acceptance is decided once, up front, from the first reader and the original input bytes
        // rather than per pass.
        val injectors = chain
            .filter {
                it.accept(cr.className, cr.superName, cr.interfaces.toList(), input)
            }

        for (injector in injectors) {
            val cv = injector.createClassVisitor(cw, methodFilter)
            try {
                // Frames are skipped on read because COMPUTE_FRAMES rebuilds them on write.
                cr.accept(cv, ClassReader.SKIP_FRAMES)
            } catch (e: NoClassDefFoundError) {
                logger.warn("PSLogs NoClassDefFoundError: ${e.message} (skipped)")
                return input
            }
            catch (e: Throwable) {
                logger.warn("PSLogs: can't inject class ${e.cause} (skipped)}")
                logger.debug("PSLogs: can't inject class ${e.cause} (skipped)\n${e.stackTraceToString()}")
                return input
            }

            // The next injector gets a fresh writer and a reader over these bytes, so it builds on
            // this injector's output.
            bytecode = cw.toByteArray()
            cw = createClassWriter()
            cr = ClassReader(bytecode)
        }
        return bytecode
    }

    /**
     * Returns the chain so calls can be chained; injectors run in the order they were added.
     */
    fun add(classInjector: ClassInjector): InjectorChain {
        chain.add(classInjector)
        return this
    }
}
