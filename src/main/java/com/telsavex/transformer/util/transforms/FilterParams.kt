package com.telsavex.transformer.util.transforms

import com.telsavex.transformer.util.extractFqnHash
import com.telsavex.transformer.util.extractSignatureHash

/**
 * One unfilter line of 7 `|` fields: 0 the packed id of calculateHashLong, 1 the class (dots or
 * slashes), 2 the method. name is the form SimpleFilter parses, with a slash class name.
 */
class FilterParams(line: String) {
    val name: String

    init {
        val fields = line.split("|")
        val packed = fields[0].trim().toLong()
        val fqnHash = extractFqnHash(packed)
        name = "${fields[1].trim().replace('.', '/')} ${fields[2].trim()} $fqnHash ${extractSignatureHash(packed, fqnHash)}"
    }
}
