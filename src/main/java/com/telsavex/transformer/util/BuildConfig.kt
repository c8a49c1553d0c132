/*
 * Holds compile-time constants: a version string, AES key and IV strings, and two boolean flags.
 */
package com.telsavex.transformer.util

object BuildConfig {
    const val PS_CONFIG_RELEASE_ENDPOINT = true
    const val PS_CONFIG_AES_KEY = "AES_KEY_PLACEHOLDER"
    const val PS_CONFIG_AES_IV = "AES_IV_PLACEHOLDER"
    const val PS_CONFIG_AUTH_NEEDED = true
    const val PS_VERSION = "0.18.18"
}
