/*
 * Signals a failed build setup by message alone, such as a missing config file.
 */
package com.telsavex.transformer.util

class BuildException(message: String) : Exception(message)
