/*
 * Rewrites the bytecode of every method in a visited class using ASM, wrapping each downstream
 * method visitor in PSTraceMethodVisitor, which intercepts method calls, type instructions and
 * static field reads before passing them on. Static calls on the listed Trace owners are sent to
 * android/os/Trace. FrameCounter and UserSession from the transformer module are renamed to their
 * androidutil classes in both calls and type instructions, so that object creation and constructor
 * calls name the same class. GETSTATIC reads of known field names become constant pushes taken
 * from the config, which is read once from the context and shared by all method visitors.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

/**
 * Class visitor that replaces reads of known static configuration fields with
 * values from the instrumentation config, and redirects calls on the following
 * Trace classes to android/os/Trace:
 * - com/telsavex/transformer/module/Trace
 * - com/telsavex/androidutil/framecounter/Trace
 * - com/telsavex/androidutil/usersession/Trace
 *
 * FrameCounter and UserSession references from the transformer module are
 * redirected to their androidutil counterparts.
 */
class PSTraceClassVisitor(
    classVisitor: ClassVisitor,
    context: Context
) : ClassVisitor(Opcodes.ASM9, classVisitor) {

    companion object {
        /**
         * Internal names (slash-separated) compared exactly against the owner of INVOKESTATIC
         * instructions; the method name and descriptor are kept, so each redirected call needs a
         * matching static method on android/os/Trace.
         */
        val TRACE_CLASSES = listOf(
            "com/telsavex/transformer/module/Trace",
            "com/telsavex/androidutil/framecounter/Trace",
            "com/telsavex/androidutil/usersession/Trace"
        )
    }

    private val config = context.config

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // The parent's visitor for the same method becomes the delegate, so every rewritten
        // instruction still reaches the rest of the visitor chain.
        return PSTraceMethodVisitor(
            api,
            super.visitMethod(access, methodName, methodDesc, signature, exceptions),
            access,
            methodName,
            methodDesc,
            config
        )
    }

    private class PSTraceMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        methodDesc: String,
        private val config: InstrumentationConfig
    ) : AdviceAdapter(api, mv, access, methodName, methodDesc) {

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {
            // Only the owner changes; for example, a call to beginSection with descriptor
            // (Ljava/lang/String;)V stays beginSection with that descriptor.
            if (opcode == Opcodes.INVOKESTATIC && TRACE_CLASSES.contains(owner)) {
                super.visitMethodInsn(opcode, "android/os/Trace", name, descriptor, isInterface)
            } else if (opcode == Opcodes.INVOKESPECIAL && owner == "com/telsavex/transformer/module/FrameCounter") {
                // INVOKESPECIAL covers constructor, private and super calls; UserSession types in
                // the descriptor are renamed too, so
                // (Lcom/telsavex/transformer/module/UserSession;)V becomes
                // (Lcom/telsavex/androidutil/usersession/UserSession;)V.
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/framecounter/FrameCounter",
                    name,
                    descriptor.replace(
                        "com/telsavex/transformer/module/UserSession",
                        "com/telsavex/androidutil/usersession/UserSession"
                    ),
                    isInterface
                )
            } else if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKESPECIAL) && owner == "com/telsavex/transformer/module/UserSession") {
                // The descriptor is left unchanged here, unlike the FrameCounter branch above.
                super.visitMethodInsn(
                    opcode,
                    "com/telsavex/androidutil/usersession/UserSession",
                    name,
                    descriptor,
                    isInterface
                )
            } else {
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }

        /**
         * Covers NEW, CHECKCAST, INSTANCEOF and ANEWARRAY; renaming NEW here keeps it consistent
         * with the constructor owner rewritten in visitMethodInsn.
         */
        override fun visitTypeInsn(opcode: Int, type: String?) {
            if (type == "com/telsavex/transformer/module/FrameCounter") {
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/framecounter/FrameCounter")
            } else if (type == "com/telsavex/transformer/module/UserSession") {
                super.visitTypeInsn(opcode, "com/telsavex/androidutil/usersession/UserSession")
            } else {
                super.visitTypeInsn(opcode, type)
            }
        }

        // Static reads of known config fields are replaced by constants from the config
        override fun visitFieldInsn(opcode: Int, owner: String?, name: String?, descriptor: String?) {
            if (opcode == Opcodes.GETSTATIC) {
                // Fields are matched by name alone, whatever their owner or descriptor, so any
                // static field with one of these names is replaced.
                when (name) {
                    "USER_SESSION_CLEAR_PICTURE_ENABLED" -> changeBoolean(config.userSessionClearPictureEnabled)
                    "FRAME_RENDERING_DELAY_SAMPLING_THRESHOLD" -> changeNumber(config.frameRenderingDelaySamplingThreshold)
                    "FRAME_COUNTER_ENABLED" -> changeBoolean(config.frameCounterEnabled)
                    "SAVING_ENABLED" -> changeBoolean(config.savingEnabled)
                    "FRAME_SAMPLE_RATE" -> changeNumber(config.frameSampleRate)
                    "FRAME_SAMPLE_FLUSH_RATE" -> changeNumber(config.frameSampleFlushRate)
                    "FRAME_SAMPLE_SCALING" -> changeNumber(config.frameSampleScaling)
                    "SAVING_SLICES_ENABLED" -> changeBoolean(config.savingSlicesEnabled)
                    "FRAME_CAPTURING_OFF_MAIN" -> changeBoolean(config.frameCapturingOffMainEnabled)
                    "FRAME_SAMPLE_PRE_COMPRESS_ENABLED" -> changeBoolean(config.frameSamplePreCompressEnabled)
                    "USER_SESSION_REMOTE_LOGGING_ENABLED" -> changeBoolean(config.userSessionRemoteLoggingEnabled)
                    "SAVING_CLASSES_ENABLED" -> changeBoolean(config.savingClassesEnabled)
                    "APPLICATION_TOKEN" -> {
                        val applicationToken = config.applicationToken
                        // With no token configured, the original field read is emitted and its
                        // runtime value is used.
                        if (applicationToken != null) changeString(applicationToken)
                        else super.visitFieldInsn(opcode, owner, name, descriptor)
                    }
                    "APP_BUILD_DATA" -> changeString(config.buildID)
                    "TRACE_FORMAT" -> {
                        val lms = config.locationMapSettings
                        // Without location map settings, the field keeps its compiled value.
                        if (lms != null) changeString(lms.traceFormat())
                        else super.visitFieldInsn(opcode, owner, name, descriptor)
                    }
                    "BUILD_ID" -> {
                        val buildId = config.locationMapSettings?.buildId
                        // The build id is taken only from the location map settings, not from
                        // config.buildID, which feeds APP_BUILD_DATA.
                        if (buildId != null) changeString(buildId)
                        else super.visitFieldInsn(opcode, owner, name, descriptor)
                    }
                    "VERSION" -> changeString(config.version)
                    else -> super.visitFieldInsn(opcode, owner, name, descriptor)
                }
            } else {
                // Field writes and instance reads pass through untouched.
                super.visitFieldInsn(opcode, owner, name, descriptor)
            }
        }

        /**
         * Emits straight to the delegate rather than through super, so the replacement is not
         * handled again by this adapter's overrides.
         */
        private fun changeBoolean(flag: Boolean) {
            // The JVM has no boolean stack type, so true and false are pushed as int 1 and 0.
            mv.visitInsn(if (flag) Opcodes.ICONST_1 else Opcodes.ICONST_0)
        }

        private fun changeNumber(number: Number) {
            // The constant's JVM type follows the boxed value, for example Integer gives int and
            // Long gives long, so it must match the replaced field's descriptor for the stack to
            // stay consistent.
            mv.visitLdcInsn(number)
        }

        private fun changeString(string: String) {
            // Pushes the string as an LDC constant in place of the field read, so the config value
            // is fixed into the class.
            mv.visitLdcInsn(string)
        }
    }
}
