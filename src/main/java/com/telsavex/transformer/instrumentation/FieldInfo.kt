/*
 * Names one field by owning class, field name and type descriptor.
 */
package com.telsavex.transformer.instrumentation

data class FieldInfo(val className: String, val name: String, val type: String)
