package com.telsavex.integration

import com.google.gson.Gson
import java.io.File

/**
 * A file uploaded to the PSTool server; the server's answer gives its id.
 */
abstract class PSFile(val path: String) {
    val file = File(path)
    var id: String? = null

    data class Response(val id: String?, val fileName: String?)

    abstract fun parseDataFromResponse(response: String?)

    fun parseResponse(response: String?): Response =
        Gson().fromJson(response, Response::class.java) ?: throw IllegalStateException("Empty response")
}
