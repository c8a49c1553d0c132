package com.telsavex.transformer.instrumentation.logging.buildlog

import java.io.File

/**
 * Appends one `event: value` line per logged event to the file.
 */
class BuildEventLog(private val file: File) {
    fun log(event: String, value: Any) {
        file.appendText("$event: $value\n")
    }
}
