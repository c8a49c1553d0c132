/*
 * Holds the facts one analysis pass records about a class: its hierarchy, member signatures,
 * abstract and interface flags, and detected source language.
 */
package com.telsavex.transformer.analysis

import com.telsavex.transformer.instrumentation.FieldInfo
import com.telsavex.transformer.instrumentation.MethodInfo

data class ClassAttributes(
        val className: String,
        val superName: String?,
        val interfaces: List<String>,
        val methods: List<MethodInfo>,
        val fields: List<FieldInfo>,
        val isAbstract: Boolean,
        val isInterface: Boolean,
        val isPlatformClass: Boolean = false,
        val language: SourceLanguage
)
