/*
 * Produces a step that walks each class with CollectUsagesClassVisitor and records its usages into
 * a UsageIndexImpl built around the AnalyzerChain. The chain is fetched from ServiceLocator when
 * the step is constructed, so the step from UsageAnalyzerStepFactory, which registers the chain,
 * must be created first. The index is registered under the UsageIndex interface for later lookups.
 * The step has no metrics of its own and returns the default empty map.
 */
package com.telsavex.transformer.analysis.factory

import com.telsavex.transformer.analysis.AnalyzerStep
import com.telsavex.transformer.analysis.AnalyzerStepFactory
import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.CollectUsagesClassVisitor
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.analysis.usages.UsageIndexImpl
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

object CollectUsagesStepFactory: AnalyzerStepFactory {

    override fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger):AnalyzerStep {
        return object : AnalyzerStep() {
            val analyzerChain = ServiceLocator.get(AnalyzerChain::class.java)
            val usageIndex = UsageIndexImpl(analyzerChain)
            /**
             * ClassWriter uses this loader over the runtime classpath to resolve types while
             * computing frames.
             */
            val classloader = URLClassLoader(config.runtimeClasspath.toTypedArray())

            init {
                ServiceLocator.register(UsageIndex::class.java, usageIndex)
            }

            override fun analyze(file: String, bytecode: ByteArray) {
                val cr = ClassReader(bytecode)
                val cw = object: ClassWriter(cr, COMPUTE_FRAMES or COMPUTE_MAXS) {
                    override fun getClassLoader(): ClassLoader {
                        return classloader
                    }
                }
                // Failures are logged and not rethrown, so one unreadable class does not stop the
                // run. NoClassDefFoundError is caught first because the Throwable clause would
                // otherwise absorb it.
                try {
                    // visitor that records usages into the usage index
                    val cv = CollectUsagesClassVisitor(cw, usageIndex)
                    cr.accept(cv, ClassReader.SKIP_FRAMES)
                } catch (e: NoClassDefFoundError) {
                    logger.error("PSLogs NoClassDefFoundError: ${e.message}")
                } catch(e: Throwable) {
                    logger.error("Can't analyze $file: ${e.message}")
                }
            }
        }
    }
}
