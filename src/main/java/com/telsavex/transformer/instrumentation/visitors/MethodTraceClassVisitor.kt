package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.MethodInfo
import com.telsavex.transformer.instrumentation.calculateHashLong
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.injectors.PSTraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.RNSystraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.TraceClassInjector
import com.telsavex.transformer.instrumentation.isKotlinClass
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeEvent
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.AdviceAdapter
import org.objectweb.asm.commons.Method

/**
 * The packages of the runtime library, whose classes are never traced: those of the classes that
 * PSTraceClassInjector and TraceClassInjector accept.
 */
private val RUNTIME_PACKAGES = (PSTraceClassInjector.ACCEPT_CLASSES_PREFIX + TraceClassInjector.ACCEPT_CLASSES_PREFIX)
    .map { it.substringBeforeLast('/') + "/" }

/**
 * Whether the Kotlin (kotlin = true) or Java injector traces this class: its language matches and
 * no other injector of the chain accepts it.
 */
fun acceptsForMethodTrace(className: String, bytecode: ByteArray, kotlin: Boolean): Boolean =
    bytecode.isKotlinClass() == kotlin &&
        className != RNSystraceClassInjector.ACCEPT_CLASS &&
        RUNTIME_PACKAGES.none { className.startsWith(it) }

/**
 * Class visitor that calls PSTrace at the entry and every exit of the methods the MethodFilter
 * takes, logs the arguments of args loggers' locations and the calls of special loggers' locations
 * there, and, with classVisitsOnLoad, reports the class load from its static initializer. One
 * ChangeEvent is logged per changed method.
 */
class MethodTraceClassVisitor(
    cv: ClassVisitor,
    private val context: Context,
    private val methodFilter: MethodFilter
) : ClassVisitor(Opcodes.ASM9, cv) {

    companion object {
        const val PSTRACE = "com/telsavex/transformer/module/PSTrace"
        private val PSTRACE_TYPE = Type.getObjectType(PSTRACE)
        private val ON_METHOD_ENTER = Method("onMethodEnter", "(J)V")
        private val ON_METHOD_EXIT = Method("onMethodExit", "(J)V")
        private val ON_CLASS_LOAD = Method("onClassLoad", "(Ljava/lang/String;)V")
        private val LOG_ARG = Method("logArg", "(JLjava/lang/String;Ljava/lang/Object;)V")
        private const val NOT_TRACED = Opcodes.ACC_ABSTRACT or Opcodes.ACC_NATIVE or Opcodes.ACC_SYNTHETIC or Opcodes.ACC_BRIDGE

        /**
         * A logMethod reads "name(desc)ret", for example "logApplication(Landroid/app/Application;)V".
         */
        private fun logMethod(logger: SpecialLogger) =
            Method(logger.logMethod.substringBefore('('), "(" + logger.logMethod.substringAfter('('))
    }

    private val config = context.config
    private lateinit var className: String
    private var hasClassInit = false

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val mv = super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        // Constructors are traced too; AdviceAdapter enters them after the super() or this() call.
        val traced = access and NOT_TRACED == 0 && methodFilter.accept(methodName, methodDesc)
        val classLoad = config.classVisitsOnLoad && methodName == "<clinit>"
        if (methodName == "<clinit>") hasClassInit = true
        return if (mv != null && (traced || classLoad)) {
            MethodTraceAdapter(mv, access, methodName, methodDesc, traced, classLoad)
        } else mv
    }

    override fun visitEnd() {
        // Without a static initializer, one is created that only reports the class load.
        if (config.classVisitsOnLoad && !hasClassInit) {
            super.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null)?.let {
                MethodTraceAdapter(it, Opcodes.ACC_STATIC, "<clinit>", "()V", traced = false, classLoad = true).apply {
                    visitCode()
                    visitInsn(Opcodes.RETURN)
                    visitMaxs(0, 0)
                    visitEnd()
                }
            }
        }
        super.visitEnd()
    }

    /**
     * Inserted code goes through GeneratorAdapter's helpers, which write to the next visitor
     * directly, so AdviceAdapter's stack model of a constructor before its super() call stays
     * right: each insertion leaves the stack as it found it.
     */
    private inner class MethodTraceAdapter(
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        methodDesc: String,
        private val traced: Boolean,
        private val classLoad: Boolean
    ) : AdviceAdapter(Opcodes.ASM9, mv, access, methodName, methodDesc) {

        // The descriptor alone, as SimpleFilter's signature hash reads it.
        private val id = calculateHashLong(className, methodDesc)
        private val changes = linkedSetOf<String>()

        override fun onMethodEnter() {
            if (classLoad) {
                push(className)
                invokeStatic(PSTRACE_TYPE, ON_CLASS_LOAD)
                changes += "onClassLoad"
            }
            if (!traced) return
            push(id)
            invokeStatic(PSTRACE_TYPE, ON_METHOD_ENTER)
            changes += "trace $id"
            val location = MethodInfo(className, name, methodDesc)
            config.argsLogger.filter { it.location == location }.forEach { logger ->
                logger.expansion.forEach { (n, label) ->
                    push(id)
                    push(label ?: "arg$n")
                    loadArg(n)
                    valueOf(argumentTypes[n])
                    invokeStatic(PSTRACE_TYPE, LOG_ARG)
                }
                changes += "logArg ${logger.expansion.keys}"
            }
        }

        override fun onMethodExit(opcode: Int) {
            if (!traced) return
            push(id)
            invokeStatic(PSTRACE_TYPE, ON_METHOD_EXIT)
        }

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            val loggers = if (traced) config.specialLogger.filter {
                it.location.methodName == name && it.location.methodDesc == descriptor &&
                    (it.location.className == owner ||
                        it.location.className in context.analyzer.getSuperClassesRecursively(owner))
            } else emptyList()
            val (after, before) = loggers.partition { it.logResult }
            if (before.isNotEmpty()) {
                // The receiver and arguments are moved into new locals, logged, and put back.
                val args = Type.getArgumentTypes(descriptor).map { newLocal(it) }
                args.asReversed().forEach { storeLocal(it) }
                val receiver = if (opcode != Opcodes.INVOKESTATIC) newLocal(Type.getObjectType(owner)) else -1
                if (receiver >= 0) storeLocal(receiver)
                before.forEach { logger ->
                    if (logger.logObj && !logger.static) loadLocal(receiver)
                    logger.multiplePositions.forEach { loadLocal(args[it]) }
                    invokeStatic(PSTRACE_TYPE, logMethod(logger))
                }
                if (receiver >= 0) loadLocal(receiver)
                args.forEach { loadLocal(it) }
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            after.forEach { logger ->
                if (Type.getReturnType(descriptor).size == 2) dup2() else dup()
                invokeStatic(PSTRACE_TYPE, logMethod(logger))
            }
            loggers.forEach { changes += it.logMethod }
        }

        override fun visitEnd() {
            if (changes.isNotEmpty()) {
                ChangeLog.log(ChangeEvent(className, name, methodDesc, changes.joinToString(", ")), context.variantName)
            }
            super.visitEnd()
        }
    }
}
