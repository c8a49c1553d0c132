package com.telsavex.transformer.util.location

import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL

/**
 * A config on the PSTool server, named by a tag or an id within a project.
 */
class PSLocation(val project: String, val tag: String? = null, val id: String? = null) {
    /**
     * The filters that the tag points at; set when the config is loaded by tag.
     */
    var filtersId: List<String> = emptyList()

    /**
     * The config's YAML, or null on any failure.
     */
    fun loadConfigRaw(token: String): String? = runCatching {
        val configId = id ?: JsonParser.parseString(get("configs/tag/$tag", token)).asJsonObject.let { tagged ->
            filtersId = tagged.getAsJsonArray("filterIds")?.map { it.asString } ?: emptyList()
            tagged.get("configId").asString
        }
        get("configs/$configId", token)
    }.getOrNull()

    fun loadFilter(token: String, fileId: String?, fileName: String?): String =
        get(if (fileId != null) "configs/filter/$fileId" else "configs/filter?fileName=$fileName", token)

    private fun get(path: String, token: String): String {
        val conn = URL("$BASE_URL/api/v1/projects/$project/$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (conn.responseCode !in 200..299) throw IllegalStateException("PSTool answered ${conn.responseCode} for $path")
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    override fun toString() = "$project:${tag ?: id}"

    companion object {
        val BASE_URL: String get() = System.getProperty("telsavex.url") ?: System.getenv("PS_URL") ?: "https://pstool.telsavex.com"

        fun fromTag(location: String) = location.split(":", limit = 2).let { PSLocation(it[0], tag = it[1]) }

        fun fromId(location: String) = location.split(":", limit = 2).let { PSLocation(it[0], id = it[1]) }
    }
}
