package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ComposableClassFilterChain
import com.telsavex.transformer.instrumentation.filters.GlobFilter

/**
 * Takes a class with the first of its globs that takes it.
 */
class GlobListFilter(globs: List<GlobFilter>) : ComposableClassFilterChain() {
    init {
        globs.forEach { add(it) }
    }
}
