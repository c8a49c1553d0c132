package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.MethodInfo

/**
 * Logs the arguments at the listed positions when the location method is entered; a position maps
 * to its label, or to null for the default one.
 */
data class ArgsLogger(val location: MethodInfo, val expansion: Map<Int, String?>)
