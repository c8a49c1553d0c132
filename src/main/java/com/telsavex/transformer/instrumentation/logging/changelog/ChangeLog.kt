package com.telsavex.transformer.instrumentation.logging.changelog

import java.io.File

/**
 * Static logging helper that keeps track of different event logs.
 */
@Suppress("MemberVisibilityCanBePrivate")
object ChangeLog {
    /**
     * Log data for events.
     */
    private val eventLogs = mutableMapOf<String?, MutableList<ChangeEvent>>()

    /**
     * Log change event to event log.
     *
     * @param event Change event.
     * @param variant Name of event log.
     */
    fun log(event: ChangeEvent, variant: String?) {
        // A null variant is a valid key with its own log.
        eventLogs.getOrPut(variant) { mutableListOf() }.add(event)
    }


    /**
     * Save event log to file and clear log entries after that.
     *
     * @param path Path to file.
     * @param variant Name of event log.
     */
    fun saveAndClear(path: String, variant: String?) {
        // Write log to file
        val file = File(path)
        // An existing file is appended to, not truncated, and it is created even when the variant
        // has no events.
        file.createNewFile()

        // The sort on "class::method" is stable, so one method's events keep their logging order.
        for (event in eventLogs[variant]?.sortedBy { "${it.className}::${it.methodName}" } ?: listOf()) {
            file.appendText("$event\n")
        }

        // Clear data
        eventLogs[variant]?.clear()
        eventLogs.remove(variant)
    }
}
