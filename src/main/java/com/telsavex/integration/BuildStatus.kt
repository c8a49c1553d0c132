/*
 * Names three build outcomes: SUCCESS, ERROR and UNK.
 */
package com.telsavex.integration

enum class BuildStatus {
    SUCCESS, ERROR, UNK
}
