/*
 * Base for analyzers feeding class bytes into a shared storage; removal is by class name.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage

abstract class Analyzer(val storage: Storage) {
    abstract fun analyze(bytecode: ByteArray)

    fun removeClass(className: String) {

        storage.remove(className)
    }

}
