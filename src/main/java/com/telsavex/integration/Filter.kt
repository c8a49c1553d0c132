/*
 * Keeps an id and a file name, both read from a parsed response.
 */
package com.telsavex.integration

class Filter(path: String, filterId: String? = null) : PSFile(path) {
    var fileName: String? = null

    init {
        // A null filterId leaves the inherited id as it was.
        if (filterId != null) {
            id = filterId
        }
    }

    override fun parseDataFromResponse(response: String?) {
        val r = parseResponse(response)
        id = r.id
        fileName = r.fileName
    }
}
