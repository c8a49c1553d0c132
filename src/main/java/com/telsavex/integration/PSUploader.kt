/*
 * Uploads a config file and filter files to the project's configs endpoints, sends a bearer token
 * with each request, and then binds tags to the uploaded items. post runs the steps in a fixed
 * order: the config first, then each filter in list order, then the tags, because setTag needs the
 * ids read from the upload responses. Each step logs a warning and rethrows on failure, so one
 * failed request stops the rest of post.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.location.PSLocation
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Logger

data class PSUploader(val project: String, val token: String) {
    private val logger = Logger.getLogger(this::class.java.name)

    fun post(configPath: String, filterPaths: List<String>, tags: List<String>) {
        val config = Config(configPath)
        postConfig(config)
        val filters = mutableListOf<Filter>()
        filterPaths.forEach {
            val filter = Filter(it)
            postFilter(filter)
            filters.add(filter)
        }

        // The !! on config.id and on each filter id throws a NullPointerException in the first
        // iteration if any id is still null, so no tag is set at all.
        tags.forEach {tag->
            setTag(tag, config.id!!, filters.map { it.id!! })
        }
    }

    fun postConfig(config: Config) {
        val uploadUrl = "$BASE_URL/projects/$project/configs"

        val multipart = HttpPostMultipart(uploadUrl, mapOf("Authorization" to "Bearer $token"), logger::info)
        try {
            multipart.addFilePart("config", config.file)
            val r = multipart.finish()
            config.parseDataFromResponse(r)
            logger.info("Config ${config.path} uploaded.\n")
        } catch ( e: Exception ) {
            logger.warning("Can't upload config")
            throw e
        }
    }

    fun postFilter(filter: Filter ) {
        val uploadUrl = "$BASE_URL/projects/$project/configs/filter"

        val multipart = HttpPostMultipart(uploadUrl, mapOf("Authorization" to "Bearer $token"), logger::info)
        try {
            multipart.addFilePart("filter", filter.file)
            // A filter that already has an id sends it as the humanReadableId form field, and a
            // filter without one sends only its file.
            filter.id?.let { multipart.addFormField("humanReadableId", it) }
            val r = multipart.finish()
            filter.parseDataFromResponse(r)
            logger.info("Filter ${filter.path} uploaded.\n$r")
        } catch ( e: Exception ) {
            logger.warning("Can't upload filter")
            throw e
        }
    }

    fun setTag(tag: String, configId: String, filterIds: List<String> = emptyList() ) {
        val url = URL("$BASE_URL/projects/$project/configs/tag/$tag")

        val httpConn = url.openConnection() as HttpURLConnection

        // Example: configId "c1" with filterIds ["a", "b"] gives {"configId": "c1", "filterIds":
        // ["a", "b"]}, and an empty list gives "filterIds": [].
        val data = "{\"configId\": \"$configId\", \"filterIds\": [${filterIds.joinToString(", ") { "\"$it\"" }}]}"
        try {
            makePost(httpConn, token, data)
            logger.info("Tag $tag set to config $configId and filters: ${filterIds.joinToString(", ")}")
        } catch ( e: Exception ) {
            logger.warning("Can't set filter")
            throw e
        }

    }

    companion object {
        val BASE_URL = PSLocation.BASE_URL + "/api/v1"
    }
}
