package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.InstrumentationContext

class KotlinClassInjector(context: InstrumentationContext): Injector {
}
