/*
 * Builds a class filter from text lines that name methods. The constructor parses the lines once
 * and groups them by simple class name. accept returns null for a class with no entries. Otherwise
 * it returns a method filter that matches on method name, and also on a class-name hash and a
 * descriptor hash where an entry holds them.
 */
package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.calculateFqnHash
import com.telsavex.transformer.instrumentation.simpleClassName
import com.telsavex.transformer.util.calculateHash

internal class SimpleFilter(methods: Set<String>, private val logger: Logger) : ClassFilter {

    private data class MethodData(
        val className: String,
        val methodName: String,
        val signatureHashCode: Int?,
        val fqnHashCode: Int?
    )

    /**
     * Keyed by simple class name, so same-named classes in different packages share one set; each
     * entry's fqn hash tells them apart.
     */
    private val data: MutableMap<String, MutableSet<MethodData>> = mutableMapOf()

    init {
        for (methodString in methods) {
            try {
                val m = methodDataFromString(methodString)

                data.getOrPut(m.className) {
                    mutableSetOf()
                }.add(m)

                logger.debug("PSLogs >> unfilter: ${m.className} ${m.methodName} fqnHash=${m.fqnHashCode} signatureHash=${m.signatureHashCode}")
            } catch (e: Exception) {
                logger.quiet("PSLogs >> parse error in line: $methodString")
            }
        }
    }

    // Line format: "<className> <methodName> [<fqnHash> <signatureHash>]"
    private fun methodDataFromString(methodString: String): MethodData {
        val split = methodString.split(" ")
        val className = split[0]
        val methodName = split[1]
        val simpleClassName = simpleClassName(className)

        // A three-field line also takes this branch, so its third field is ignored; the entry gets
        // its class name's hash and no signature hash.
        return when {
            (split.size < 4) -> MethodData(simpleClassName, methodName, null, calculateFqnHash(className))
            else -> {
                val fqnHash = split[2].toInt()
                val signatureHash = split[3].toInt()
                return MethodData(simpleClassName, methodName, signatureHash, fqnHash)
            }
        }
    }

    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? {
        val methods = data[simpleClassName(className)] ?: return null
        return object : MethodFilter {

            override fun acceptAll(): Boolean = false

            /**
             * A null hash in an entry matches anything, so an entry without a signature hash
             * accepts every overload of that name.
             */
            override fun accept(methodName: String, methodDesc: String): Boolean {
                val fqnHashCode = calculateFqnHash(className)
                val signatureHashCode = calculateHash(methodDesc)
                return methods.any {
                    it.methodName == methodName
                        && (it.fqnHashCode == null || it.fqnHashCode == fqnHashCode)
                        && (it.signatureHashCode == null || it.signatureHashCode == signatureHashCode)
                }
            }
        }
    }
}
