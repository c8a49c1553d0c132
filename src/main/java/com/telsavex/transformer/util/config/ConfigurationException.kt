/*
 * Wraps another throwable, taking over its message and keeping it as the cause.
 */
package com.telsavex.transformer.util.config

class ConfigurationException(cause: Throwable) : Exception(cause.message, cause)
