/*
 * Reads one file from a GitHub repository through the contents API, asking for the raw body
 * instead of JSON. It also parses the text form of a location, and toString gives that form back.
 */
package com.telsavex.transformer.util.location

import java.net.HttpURLConnection
import java.net.URL

/**
 * A file in a GitHub repository: "owner/repo/path[@ref]".
 */
class GitHubLocation(val owner: String, val repo: String, val path: String, val ref: String) {
    /**
     * Any status outside 200..299 throws. Without a token the request is sent with no
     * Authorization header.
     */
    fun load(token: String?): String {
        val conn = URL("$BASE_URL/repos/$owner/$repo/contents/$path?ref=$ref").openConnection() as HttpURLConnection
        conn.setRequestProperty("Accept", "application/vnd.github.raw")
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (conn.responseCode !in 200..299) throw IllegalStateException("GitHub answered ${conn.responseCode} for $this")
        return conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    override fun toString() = "$owner/$repo/$path@$ref"

    companion object {
        /**
         * This is read again on every use, so a system property set after the class loads still
         * takes effect; the tests rely on this.
         */
        val BASE_URL: String get() = System.getProperty("telsavex.github.url") ?: System.getenv("PS_GITHUB_URL") ?: "https://api.github.com"

        fun fromString(location: String, branch: String = "main"): GitHubLocation {
            // Without an @, the ref falls back to branch. For example, "o/r/conf/a.yaml@dev" gives
            // ref dev, and "o/r/a.yaml" gives ref main; limit 3 keeps any further slashes inside
            // path.
            val ref = location.substringAfter("@", branch)
            val parts = location.substringBefore("@").split("/", limit = 3)
            return GitHubLocation(parts[0], parts[1], parts[2], ref)
        }
    }
}
