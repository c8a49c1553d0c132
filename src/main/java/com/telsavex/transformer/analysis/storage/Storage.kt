package com.telsavex.transformer.analysis.storage

import com.telsavex.transformer.analysis.ClassAttributes

/**
 * Store of information about all the analyzed sources.
 */
interface Storage : Iterable<ClassAttributes> {
    /**
     * ClassAnalyzer calls this once per class whose bytecode it could read.
     */
    fun save(attributes: ClassAttributes)

    fun remove(className: String)
}
