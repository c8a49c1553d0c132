package com.telsavex.transformer.instrumentation.filters

class InverseFilter(classFilter: ClassFilter): ClassFilter {
}
