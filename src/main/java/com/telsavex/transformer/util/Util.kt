/*
 * Resolves the tool's settings and supplies small helpers for paths, keys and hashes.
 * loadPSProperties reads telsavex.properties from the project root or, when that file is absent,
 * builds the same keys from environment variables. Each getConfig lookup then reads one key from
 * that result and falls back to a JVM system property. The remaining functions join paths with the
 * / operator, reorder the bytes of a Base64 key, and split or compute 32-bit hashes.
 */
package com.telsavex.transformer.util

import java.io.File
import java.io.FileInputStream
import java.util.Base64
import java.util.Properties

/**
 * Decodes from Base64, swaps the nibbles and re-encodes, so decoded bytes 0x1A 0x2B come back
 * encoded as 0xA1 0xB2; input that is not valid Base64 makes the decoder throw
 * IllegalArgumentException.
 */
fun String.unHash(): String {
    val encoder = Base64.getEncoder()
    val cypherBytes = Base64.getDecoder().decode(this)
    val hashedKey = hashPrivateKey(cypherBytes)
    val enc = encoder.encodeToString(hashedKey).trim()
    return enc
}

/**
 * The properties file wins over a system property of the same name, a null properties argument
 * goes straight to System.getProperty, and null means neither source set the key; the four lookups
 * below use the same order.
 */
fun getConfigPSTagLocation(properties: Properties?, log: (String) -> Unit): String? {
    val propertiesTag = properties?.getProperty("telsavex.config.tag")
    if (propertiesTag != null) {
        log("PSTool config tag found in telsavex.properties file")
        return propertiesTag
    }
    val systemTag = System.getProperty("telsavex.config.tag")
    if (systemTag != null) {
        log("PSTool config tag found in system properties")
        return systemTag
    }
    return null
}

fun getConfigPSIDLocation(properties: Properties?, log: (String) -> Unit): String? {
    val propertiesID = properties?.getProperty("telsavex.config.id")
    if (propertiesID != null) {
        log("PSTool config id found in telsavex.properties file")
        return propertiesID
    }
    val systemId = System.getProperty("telsavex.config.id")
    if (systemId != null) {
        log("PSTool config id found in system properties")
        return systemId
    }
    return null
}

fun getConfigPSToken(properties: Properties?, log: (String) -> Unit): String? {
    val propertiesToken = properties?.getProperty("telsavex.token")
    if (propertiesToken != null) {
        log("PSTool token found in telsavex.properties")
        return propertiesToken
    }
    val systemToken = System.getProperty("telsavex.token")
    if (systemToken != null) {
        log("PSTool token found in system properties")
        return systemToken
    }
    return null
}

/**
 * loadPSPropertiesFromEnv never fills the GitHub keys, so only the properties file or system
 * properties can supply this value and the token below.
 */
fun getConfigGitHubLocation(properties: Properties?, log: (String) -> Unit): String? {
    val propertiesConfig = properties?.getProperty("telsavex.github.config")
    if (propertiesConfig != null) {
        log("Github config found in telsavex.properties file")
        return propertiesConfig
    }
    val systemConfig = System.getProperty("telsavex.github.config")
    if (systemConfig != null) {
        log("Github config found in system properties")
        return systemConfig
    }
    return null
}

fun getConfigGitHubToken(properties: Properties?, log: (String) -> Unit): String? {
    val propertiesToken = properties?.getProperty("telsavex.github.token")
    if (propertiesToken != null) {
        log("Github token found in telsavex.properties file")
        return propertiesToken
    }
    val systemToken = System.getProperty("telsavex.github.token")
    if (systemToken != null) {
        log("Github token found in system properties")
        return systemToken
    }
    return null
}

fun loadPSProperties(projectRoot: File, log: (String) -> Unit): Properties? {
    // Environment variables are used only when telsavex.properties is absent, never merged
    // with the file.
    return loadPSPropertiesFromFile(projectRoot, log) ?: loadPSPropertiesFromEnv(log)
}

private fun loadPSPropertiesFromFile(projectRoot: File, log: (String) -> Unit): Properties? {
    // The / operator defined below builds an absolute path, so a relative projectRoot is resolved
    // against the working directory.
    val propertyFile = projectRoot / "telsavex.properties"
    log("Loading PSProperties from " + propertyFile)
    if (!propertyFile.exists()) {
        log("PSProperties file $propertyFile does not exist")
        return null
    }
    val properties = Properties()
    // reader() decodes as UTF-8, and use closes the stream even when load throws; read errors
    // propagate to the caller instead of yielding null.
    FileInputStream(propertyFile).reader().use { properties.load(it) }
    return properties
}

private fun loadEnvVar(
    log: (String) -> Unit, properties: Properties, envVarName: String,
    propertyName: String
) {
    // An unset variable leaves its key absent, and the completeness check in
    // loadPSPropertiesFromEnv relies on that.
    System.getenv(envVarName)?.let {
        log("Found $envVarName in environment variables")
        properties.put(propertyName, it)
    }
}

private fun loadPSPropertiesFromEnv(log: (String) -> Unit): Properties? {
    val properties = Properties()
    loadEnvVar(log, properties, "PS_CONFIG_ID", "telsavex.config.id")
    loadEnvVar(log, properties, "PS_CONFIG_TAG", "telsavex.config.tag")
    loadEnvVar(log, properties, "PS_TOKEN", "telsavex.token")
    // Needs the token plus an id or a tag: with PS_CONFIG_TAG and PS_TOKEN set the properties are
    // returned, and with only PS_TOKEN the result is null.
    return if ((properties.containsKey("telsavex.config.id") || properties.containsKey("telsavex.config.tag"))
        && properties.containsKey(
            "telsavex.token"
        )
    ) {
        log("Loaded PSProperties from environment variables")
        properties
    } else {
        null
    }
}

infix operator fun File.div(other: String): File {
    // Concatenates instead of resolving, so other is appended as given; File("/a") / "b" gives
    // /a/b.
    return File(this.absolutePath + File.separator + other)
}

infix operator fun String.div(other: String): File {
    return File(this) / other
}

/**
 * Keeps the low 32 bits, so 0x4_FFFFFFFF yields -1.
 */
fun extractFqnHash(packedHashcode: Long): Int =
    (packedHashcode and 0xFFFFFFFFL).toInt()

/**
 * Takes the high 32 bits and adds 1 when the low half is negative: a long built as (5 shl 32) +
 * (-1) reads 0x4_FFFFFFFF, whose high half is 4, and the +1 restores 5.
 */
fun extractSignatureHash(packedHashcode: Long, fqnHash: Int): Int =
    ((packedHashcode ushr 32) and 0xFFFFFFFFL).toInt() + if (fqnHash < 0) 1 else 0

/**
 * Calls hashCodeLatin1 in the instrumentation package, not the function of that name in this file.
 */
fun calculateHash(string: String): Int {
    // UTF-8 bytes of the input
    return com.telsavex.transformer.instrumentation.hashCodeLatin1(string.toByteArray())
}

/**
 * Calculates the hash the same way the JDK does for Latin-1 strings.
 */
fun hashCodeLatin1(value: ByteArray): Int {
    var result = 0
    for (v in value) {
        // Masking with 0xff reads each byte as 0..255, so byte -1 adds 255; the bytes of "Ab" give
        // 31*65+98 = 2113. An empty array returns 0, and overflow wraps.
        result = 31 * result + (v.toInt() and 0xff)
    }
    return result
}

// Swaps the high and low nibble of every byte
private fun hashPrivateKey(hashedKey: ByteArray) = hashedKey.map {
    (it.toInt() and 0xf shl 4) + (it.toInt() and 0xf0 shr 4)
}.map { it.toByte() }.toByteArray()
