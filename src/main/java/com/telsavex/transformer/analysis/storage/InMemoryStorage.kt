package com.telsavex.transformer.analysis.storage

import com.telsavex.transformer.analysis.ClassAttributes

/**
 * Simple implementation of the [Storage] that keeps all saved classes in a [LinkedHashMap] for
 * easy querying.
 * Classes are indexed by class name.
 */
class InMemoryStorage : Storage {
    /**
     * Entries keep first-save order. Saving an existing name replaces its value but keeps its
     * position.
     */
    private val entries = linkedMapOf<String, ClassAttributes>()

    override fun iterator() = entries.values.iterator()

    override fun save(attributes: ClassAttributes) {
        entries[attributes.className] = attributes
    }

    override fun remove(className: String) {
        // Removing a name that was never saved does nothing.
        entries.remove(className)
    }
}
