/*
 * Copies the id from a parsed response into the inherited id.
 */
package com.telsavex.integration

class Config(path: String) : PSFile(path) {
    override fun parseDataFromResponse(response: String?) {
        val r = parseResponse(response)
        id = r.id
    }
}
