package com.telsavex.transformer.instrumentation

import java.util.concurrent.ConcurrentHashMap

// caches computed string hashes
private val hashCache = ConcurrentHashMap<String, Int>()

/**
 * True only if the full "Lkotlin/Metadata;" byte sequence appears somewhere in the array. Empty
 * input or a match cut off at the end gives false.
 */
fun ByteArray.isKotlinBytecode(): Boolean {
    val magic = "Lkotlin/Metadata;".toByteArray()
    var i = 0
    var found = false
    while (i < this.size) {
        if (this[i] == magic[0]) {
            found = true
            for (j in 1 until magic.size) {
                if ((i + j >= this.size) || (this[i + j] != magic[j])) {
                    found = false
                    break
                }
            }
        }
        i++
        if (found) break
    }
    return found
}

fun simpleClassName(slashQualifiedClassName: String) = slashQualifiedClassName.split("/").last()

/**
 * For example, "a/b/C:CALL" hashes the same as "a.b.C". ":CALL" is stripped before ":RUN", so
 * "X:RUN:CALL" also reduces to "X".
 */
fun calculateFqnHash(className: String): Int {
    // the :CALL and :RUN suffixes are stripped before hashing
    return className
        .replace("/", ".")
        .removeSuffix(":CALL")
        .removeSuffix(":RUN")
        .let { calculateHash(it) }
}
/**
 * A negative class hash is sign-extended, so it subtracts one from the upper half instead of
 * staying in the low 32 bits alone.
 */
fun calculateHashLong(className: String, functionDesc: String): Long {
    // combines the class hash with the descriptor hash shifted into the upper 32 bits
    return calculateFqnHash(className).toLong() + (calculateHash(functionDesc).toLong() shl 32)
}
fun calculateHash(string: String): Int {
    // Entries are never evicted.
    return hashCache.getOrPut(string) {
        // Bytes are UTF-8, so the result equals String.hashCode() only for ASCII strings.
        hashCodeLatin1(string.toByteArray())
    }
}

/** same as java.lang.String.hashCode() for Latin-1 bytes, but without the allocation of a char[] array */
fun hashCodeLatin1(value: ByteArray): Int {
    var h = 0
    // Masking with 255 reads bytes as unsigned, so byte -1 counts as 255. Overflow wraps as in
    // Java.
    for (v in value) { h = 31 * h + (v.toInt() and 255) }
    return h
}
