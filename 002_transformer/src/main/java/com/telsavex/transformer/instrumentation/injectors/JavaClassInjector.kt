package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.InstrumentationContext

class JavaClassInjector(context: InstrumentationContext): Injector {
}
