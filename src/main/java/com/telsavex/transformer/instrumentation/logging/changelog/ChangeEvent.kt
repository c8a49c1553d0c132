package com.telsavex.transformer.instrumentation.logging.changelog

/**
 * One change to a method; its text is the change log's line.
 */
data class ChangeEvent(val className: String, val methodName: String, val methodDesc: String, val change: String) {
    override fun toString() = "$className::$methodName$methodDesc $change"
}
