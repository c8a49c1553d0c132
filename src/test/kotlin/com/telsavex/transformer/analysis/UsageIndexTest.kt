/*
 * Runs the class, usage and collect-usages analyzer steps over four small classes compiled with
 * the tests. It then checks the UsageIndex they build, which is fetched afterward through
 * ServiceLocator. The classes give one subclass call, one constructor call and one array type. The
 * tests check that method usages follow inheritance, that class usages cover every kind of
 * reference, and that usages-by lookups are transitive only when asked. A last test checks the
 * usage step's metric for pinned methods.
 */
package com.telsavex.transformer.analysis

import com.telsavex.transformer.analysis.factory.ClassAnalyzerStepFactory
import com.telsavex.transformer.analysis.factory.CollectUsagesStepFactory
import com.telsavex.transformer.analysis.factory.UsageAnalyzerStepFactory
import com.telsavex.transformer.analysis.storage.InMemoryStorage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.MethodInfo
import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.util.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/**
 * In these fixtures, UiCaller calls work through UiSub and constructs UiHolder, while UiHolder
 * holds a UiCaller array.
 */
open class UiBase { open fun work(x: Int): Int = x }
class UiSub : UiBase()
class UiCaller { fun run(s: UiSub): Int = s.work(1); fun make(): UiHolder = UiHolder() }
class UiHolder { val items = arrayOfNulls<UiCaller>(1) }

class UsageIndexTest {
    private val pkg = "com/telsavex/transformer/analysis"
    /**
     * Both loggers name this method. Its owner is UiBase, not UiSub, through which UiCaller calls
     * it.
     */
    private val work = MethodInfo("$pkg/UiBase", "work", "(I)I")

    /** Runs every class through the steps in TransformInitializer's order; gives the index and the usage step's metrics. */
    private fun analyze(): Pair<UsageIndex, Map<String, Int>> {
        val logger = object : Logger {
            override fun info(message: String) {}
            override fun warn(message: String) {}
            // Any error a step logs fails the test at once.
            override fun error(message: String) { fail<Unit>(message) }
            override fun debug(message: String) {}
            override fun quiet(message: String) {}
        }
        // The class filter returns null for every class; the args and special loggers both target
        // work.
        val config = InstrumentationConfig(
            "test", emptyList(), ClassFilter { _, _, _ -> null },
            argsLogger = listOf(ArgsLogger(work, mapOf(1 to "x"))),
            specialLogger = listOf(SpecialLogger(work, logMethod = "logInt(I)V"))
        )
        val storage = InMemoryStorage()
        // A step must register the index in ServiceLocator, because it is read from there
        // afterwards.
        val steps = listOf(ClassAnalyzerStepFactory, UsageAnalyzerStepFactory, CollectUsagesStepFactory)
            .map { it.createAnalyzerStep(storage, config, logger) }
        val classes = listOf("UiBase", "UiSub", "UiCaller", "UiHolder")
            .map { javaClass.getResourceAsStream("/$pkg/$it.class")!!.readBytes() }
        // Every step sees all four classes before the next step starts.
        steps.forEach { step -> classes.forEach { step.analyze("test", it) } }
        // ServiceLocator keeps one entry per type, so this returns the most recently registered
        // index. steps[1] is the usage analyzer step.
        return ServiceLocator.get(UsageIndex::class.java) to steps[1].getMetrics()
    }

    @Test
    fun `method usages include calls through a subclass`() {
        val index = analyze().first
        assertEquals(setOf("$pkg/UiCaller"), index.findUsagesOf(work))
        // UiSub only inherits work, yet asking through it still finds the caller.
        assertEquals(setOf("$pkg/UiCaller"), index.findUsagesOf(MethodInfo("$pkg/UiSub", "work", "(I)I")))
        // The same name with another descriptor finds nothing.
        assertEquals(emptySet<String>(), index.findUsagesOf(MethodInfo("$pkg/UiBase", "work", "()I")))
    }

    @Test
    fun `class usages cover calls, constructors and array types`() {
        val index = analyze().first
        assertEquals(setOf("$pkg/UiCaller"), index.findUsagesOf("$pkg/UiSub"))
        // UiHolder uses UiCaller through the element type of its array.
        assertEquals(setOf("$pkg/UiHolder"), index.findUsagesOf("$pkg/UiCaller"))
        // UiSub uses UiBase by extending it, while UiCaller's call through UiSub is not counted
        // here.
        assertEquals(setOf("$pkg/UiSub"), index.findUsagesOf("$pkg/UiBase"))
    }

    @Test
    fun `usages by a class are transitive only when recursive and never include it`() {
        val index = analyze().first
        // UiHolder refers only to UiCaller directly; UiSub and UiBase are reached only through
        // UiCaller.
        val direct = index.findUsagesBy("$pkg/UiHolder", false)
        val all = index.findUsagesBy("$pkg/UiHolder", true)
        assertTrue("$pkg/UiCaller" in direct && "$pkg/UiSub" !in direct)
        assertTrue(all.containsAll(listOf("$pkg/UiCaller", "$pkg/UiSub", "$pkg/UiBase")))
        // UiCaller uses UiHolder by constructing it, yet the recursive set from UiHolder still
        // leaves UiHolder out across that cycle.
        assertTrue("$pkg/UiHolder" !in all && "$pkg/UiHolder" in index.findUsagesBy("$pkg/UiCaller", false))
    }

    @Test
    fun `usage analyzer counts args logger locations and special logger callers`() {
        // The count of 2 matches the single args logger location plus UiCaller, the only caller of
        // work.
        assertEquals(mapOf("numberOfUsagePinnedMethods" to 2), analyze().second)
    }
}
