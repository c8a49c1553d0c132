/*
 * Runs sample classes through an InjectorChain holding all five injectors and checks both the
 * rewritten bytecode and what it does when run. The ClassAnalyzer first reads IcBase, IcSub and
 * IcSubject from the classpath; the special loggers name methods on IcBase, while run calls them
 * through IcSub. Listings reduce a method to its calls and constants. One test loads the output
 * beside a generated PSTrace that records each call in IcRecorder, and another checks the Systrace
 * class.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.ClassAnalyzer
import com.telsavex.transformer.analysis.storage.InMemoryStorage
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.injectors.*
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.instrumentation.visitors.MethodTraceClassVisitor
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.tree.*
import java.io.File
import java.util.Collections

open class IcBase { open fun onCreate() {}; open fun put(k: String, v: Int) {}; open fun size(): Int = 2 }
class IcSub : IcBase()
class IcSubject {
    /**
     * With IcSub, 3 and "ab" this returns size() 2 plus 3, that is 5, the value checked when the
     * instrumented copy runs.
     */
    fun run(sub: IcSub, n: Int, s: String): Int { sub.onCreate(); sub.put(s, n); return sub.size() + n }
    /**
     * skip lies outside the filter, which names only run, so it must come out unchanged.
     */
    fun skip(): Int = 1
}
object IcRecorder { val calls = mutableListOf<String>(); @JvmStatic fun record(name: String) { calls += name } }

class InjectorChainTest {
    private val pkg = "com/telsavex/transformer/instrumentation"
    private val subject = "$pkg/IcSubject"
    private val runDesc = "(L$pkg/IcSub;ILjava/lang/String;)I"
    /**
     * The same id the chain pushes as a constant before the enter, exit and logArg calls in run.
     */
    private val id = calculateHashLong(subject, runDesc)
    /**
     * logPut gets the receiver and then put's arguments in the order 1, 0, so the Int comes before
     * the String; logSize gets size's result.
     */
    private val logMethods = listOf("logBase(Ljava/lang/Object;)V", "logPut(Ljava/lang/Object;ILjava/lang/String;)V", "logSize(I)V")
    /**
     * Warnings and errors fail the test, so the chain must run without either.
     */
    private val logger = object : Logger {
        override fun info(message: String) {}; override fun debug(message: String) {}; override fun quiet(message: String) {}
        override fun warn(message: String) = fail<Unit>(message); override fun error(message: String) = fail<Unit>(message)
    }

    private fun bytes(name: String) = javaClass.classLoader.getResourceAsStream("$name.class")!!.readBytes()

    /** A class of static methods "name(desc)ret" whose bodies are given. */
    private fun build(name: String, methods: List<String>, body: MethodVisitor.(String) -> Unit) = ClassWriter(ClassWriter.COMPUTE_MAXS).apply {
        visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null)
        methods.forEach { m ->
            visitMethod(ACC_PUBLIC or ACC_STATIC, m.substringBefore('('), "(" + m.substringAfter('('), null, null)
                .apply { visitCode(); body(m); visitMaxs(0, 0); visitEnd() }
        }
    }.toByteArray()

    /** Runs the classes through the chain as TransformInitializer.doInit builds it. */
    private fun instrument(vararg classes: Pair<String, ByteArray>): Map<String, ByteArray> {
        val analyzer = ClassAnalyzer(InMemoryStorage(), logger)
        listOf("$pkg/IcBase", "$pkg/IcSub", subject).forEach { analyzer.analyze(bytes(it)) }
        // IcSubject is limited to run, and every other class is taken by a pattern equal to its
        // own name; argument 1 gets the label count and argument 2 no label, which comes out as
        // arg2.
        val config = InstrumentationConfig(
            "test", emptyList(),
            IncludeExcludeFilter(classes.map { GlobFilter(if (it.first == subject) "$subject::run" else it.first) }.toMutableList(), mutableListOf()),
            classVisitsOnLoad = true,
            argsLogger = listOf(ArgsLogger(MethodInfo(subject, "run", runDesc), mapOf(1 to "count", 2 to null))),
            specialLogger = listOf(
                SpecialLogger(MethodInfo("$pkg/IcBase", "onCreate", "()V"), logMethod = logMethods[0], logObj = true),
                SpecialLogger(MethodInfo("$pkg/IcBase", "put", "(Ljava/lang/String;I)V"), listOf(1, 0), logMethods[1], logObj = true),
                SpecialLogger(MethodInfo("$pkg/IcBase", "size", "()I"), logMethod = logMethods[2], logResult = true),
            )
        )
        // icTest is the build name that the first test passes to ChangeLog.saveAndClear.
        val context = Context(config, analyzer, logger, "icTest")
        val chain = InjectorChain(context).add(PSTraceClassInjector(context)).add(RNSystraceClassInjector())
            .add(TraceClassInjector(context)).add(KotlinClassInjector(context)).add(JavaClassInjector(context))
        return classes.associate { it.first to chain.instrument(it.second) }
    }

    /** Method calls as "Owner.name(desc)" and LDC constants as "ldc value", in order. */
    private fun listing(bytes: ByteArray, method: String) = ClassNode().also { ClassReader(bytes).accept(it, 0) }
        .methods.single { it.name == method }.instructions.mapNotNull {
            if (it is MethodInsnNode) "${it.owner.substringAfterLast('/')}.${it.name}${it.desc}" else (it as? LdcInsnNode)?.let { "ldc ${it.cst}" }
        }

    private fun assertSeq(list: List<String>, vararg seq: String) =
        assertTrue(Collections.indexOfSubList(list, seq.toList()) >= 0, "${seq.toList()} not in $list")

    /**
     * JUnit Jupiter makes a new instance for each test by default, so each test instruments
     * IcSubject afresh on first use.
     */
    private val out by lazy { instrument(subject to bytes(subject)).getValue(subject) }

    @Test
    fun `traces the methods the filter takes and logs the change`(@TempDir dir: File) {
        val run = listing(out, "run")
        // run has a single return, so the exit call is the last call in the method.
        assertEquals(listOf("ldc $id", "PSTrace.onMethodEnter(J)V"), run.take(2))
        assertEquals(listOf("ldc $id", "PSTrace.onMethodExit(J)V"), run.takeLast(2))
        assertTrue(listing(out, "skip").isEmpty())
        val changes = File(dir, "changes").also { ChangeLog.saveAndClear(it.path, "icTest") }
        assertTrue(changes.readLines().any { it.startsWith("$subject::run$runDesc") })
    }

    @Test
    fun `logs the arguments and the special calls`() {
        val run = listing(out, "run")
        // n is argument 1, an int, so it is boxed with Integer.valueOf before logArg; s is
        // argument 2, a String, and is passed as it is under arg2.
        assertSeq(run, "ldc $id", "ldc count", "Integer.valueOf(I)Ljava/lang/Integer;", "PSTrace.logArg(JLjava/lang/String;Ljava/lang/Object;)V")
        assertSeq(run, "ldc $id", "ldc arg2", "PSTrace.logArg(JLjava/lang/String;Ljava/lang/Object;)V")
        // The logs for onCreate and put come before their calls; the log for size follows its call
        // so that it can take the result.
        assertSeq(run, "PSTrace.${logMethods[0]}", "IcSub.onCreate()V")
        assertSeq(run, "PSTrace.${logMethods[1]}", "IcSub.put(Ljava/lang/String;I)V")
        assertSeq(run, "IcSub.size()I", "PSTrace.${logMethods[2]}")
    }

    @Test
    fun `reports the class load and runs`() {
        assertEquals(listOf("ldc $subject", "PSTrace.onClassLoad(Ljava/lang/String;)V"), listing(out, "<clinit>"))
        // PSTrace stand-in: each method records its name.
        val psTraceMethods = logMethods + listOf("onMethodEnter(J)V", "onMethodExit(J)V", "onClassLoad(Ljava/lang/String;)V", "logArg(JLjava/lang/String;Ljava/lang/Object;)V")
        // Arguments are ignored, and a bare return suits every listed method because all of them
        // are void.
        val psTrace = build(MethodTraceClassVisitor.PSTRACE, psTraceMethods) {
            visitLdcInsn(it.substringBefore('(')); visitMethodInsn(INVOKESTATIC, "$pkg/IcRecorder", "record", "(Ljava/lang/String;)V", false); visitInsn(RETURN)
        }
        val defs = mapOf(subject to out, MethodTraceClassVisitor.PSTRACE to psTrace).mapKeys { it.key.replace('/', '.') }
        val loader = object : ClassLoader(javaClass.classLoader) {
            // These two classes are defined from the bytes here before the parent is asked; IcSub
            // and IcRecorder come from the parent, so the argument type matches and calls land in
            // the list the test reads.
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                findLoadedClass(name) ?: defs[name]?.let { defineClass(name, it, 0, it.size) } ?: super.loadClass(name, resolve)
            }
        }
        // loadClass does not initialize the class, so <clinit> and its onClassLoad run only at
        // newInstance, after the list is cleared.
        val cls = loader.loadClass(subject.replace('/', '.')).also { IcRecorder.calls.clear() }
        assertEquals(5, cls.getMethod("run", IcSub::class.java, Int::class.java, String::class.java).invoke(cls.getConstructor().newInstance(), IcSub(), 3, "ab"))
        // Order: class load, entry, the two logArg calls, the three special logs around the IcSub
        // calls, then exit.
        assertEquals(listOf("onClassLoad", "onMethodEnter", "logArg", "logArg", "logBase", "logPut", "logSize", "onMethodExit"), IcRecorder.calls)
    }

    @Test
    fun `makes Systrace trace and leaves it to its injector`() {
        val systrace = RNSystraceClassInjector.ACCEPT_CLASS
        val tracing = { name: String -> name to build(name, listOf("isTracing(J)Z")) { visitInsn(ICONST_0); visitInsn(IRETURN) } }
        val out = instrument(tracing(systrace), tracing("$pkg/IcJava"))
        val insns = ClassNode().also { ClassReader(out.getValue(systrace)).accept(it, 0) }.methods.single().instructions
        // Negative opcodes are labels and line entries; the Systrace class's method now just
        // returns true and holds no trace calls.
        assertEquals(listOf(ICONST_1, IRETURN), insns.map { it.opcode }.filter { it >= 0 })
        // The same method in an ordinary class gets the onMethodEnter call right after the id
        // constant.
        assertEquals("PSTrace.onMethodEnter(J)V", listing(out.getValue("$pkg/IcJava"), "isTracing")[1])
    }
}
