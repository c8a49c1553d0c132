/*
 * Sends HTTP POST requests. HttpPostMultipart writes a multipart/form-data body one part at a
 * time, and makePost sends one JSON body with a bearer token. The multipart class opens its
 * connection and output stream when it is constructed, so every field and file must be added
 * before finish(), which closes the body and reads the answer. Both treat any status outside
 * 200..299 as a failure and throw IllegalStateException.
 */
package com.telsavex.integration

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * A multipart/form-data POST; finish() sends it and gives the answer.
 */
class HttpPostMultipart(url: String, headers: Map<String, String>, private val log: (String) -> Unit) {
    private val boundary = UUID.randomUUID().toString()
    private val conn = URL(url).openConnection() as HttpURLConnection
    /**
     * Taking outputStream connects, so the method and every header must be set earlier in this
     * block.
     */
    private val body = conn.run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        headers.forEach { (key, value) -> setRequestProperty(key, value) }
        outputStream
    }

    fun addFormField(name: String, value: String) {
        body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
    }

    fun addFilePart(fieldName: String, file: File) {
        body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
        // The whole file is read into memory before it is written.
        body.write(file.readBytes())
        body.write("\r\n".toByteArray())
    }

    fun finish(): String {
        // The boundary with two trailing dashes ends the body, so no part can follow it.
        body.write("--$boundary--\r\n".toByteArray())
        body.close()
        val status = conn.responseCode
        log("POST ${conn.url} answered $status")
        if (status !in 200..299) throw IllegalStateException("Server answered $status")
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}

/**
 * Posts the JSON data with the token.
 */
fun makePost(conn: HttpURLConnection, token: String, data: String) {
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.outputStream.use { it.write(data.toByteArray()) }
    if (conn.responseCode !in 200..299) throw IllegalStateException("Server answered ${conn.responseCode}")
}
