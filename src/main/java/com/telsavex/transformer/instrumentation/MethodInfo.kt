package com.telsavex.transformer.instrumentation

/**
 * Method of an analyzed class.
 */
data class MethodInfo(
    val className: String,
    val methodName: String,
    val methodDesc: String
)
