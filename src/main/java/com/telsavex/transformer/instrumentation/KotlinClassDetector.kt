/*
 * Reports whether the class bytes contain the kotlin.Metadata annotation descriptor, by a naive
 * scan that compares it at every byte offset.
 */
package com.telsavex.transformer.instrumentation

fun ByteArray.isKotlinClass(): Boolean {
    val metadataAnnotation = "Lkotlin/Metadata;".toByteArray()

    // Simple byte array search for the annotation
    for (i in indices) {
        var match = true
        if (this[i] == metadataAnnotation[0]) {
            for (j in 1 until metadataAnnotation.size) {
                // A candidate near the end of the array fails here instead of reading past it.
                if (i + j >= this.size || this[i + j] != metadataAnnotation[j]) {
                    match = false
                    break
                }
            }
            if (match) {
                return true
            }
        }
    }

    return false
}
