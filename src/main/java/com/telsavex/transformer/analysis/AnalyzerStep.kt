package com.telsavex.transformer.analysis

abstract class AnalyzerStep() {
    /**
     * Receives each class file's raw bytes; file is a label used in logs.
     */
    abstract fun analyze(file: String, bytecode: ByteArray)

    // Optional metrics collected during analysis
    open fun getMetrics(): Map<String, Int> = emptyMap()
}
