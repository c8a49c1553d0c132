/*
 * Decides which classes, and optionally which of their methods, are accepted by turning a glob
 * pattern into regexes over slash-separated class names. The constructor converts the pattern
 * once. accept then checks the class name, then the extend and do-not-extend prefixes against the
 * given superclasses and interfaces. It returns a method filter, or null on rejection.
 */
package com.telsavex.transformer.instrumentation.filters

/*
    A ClassFilter built from a glob pattern, with optional lists of class name prefixes to extend and not to extend.
 */
class GlobFilter(
    private val pattern: String,
    extend: List<String> = emptyList(),
    doNotExtend: List<String> = emptyList(),
) : ClassFilter {
    /**
     * Prefixes are converted to slash form so they compare against parent names written the same
     * way.
     */
    private val excludePaths = doNotExtend.map { it.replace('.', '/') }
    private val extendPaths = extend.map { it.replace('.', '/') }

    /**
     * Dots become slashes before any other step, so the dots added for * and ? stay regex
     * wildcards. Example: com.foo.Bar~::get* becomes com/foo/Bar(|\$.*)::get.*, which matches
     * com/foo/Bar and com/foo/Bar$Inner, with methods whose names start with get.
     */
    private val globRegex =
        pattern
            .replace(".", "/")
            .replace("(", "\\(")
            .replace(")", "\\)")
            .replace("$", "\\$")
            .replace("*", ".*")
            .replace("?", ".")
            .replace("-", "\\-")
            .replace("~", "(|\\$.*)") // the class itself or any of its nested classes

    // the pattern's first part and optional second part, separated by "::"
    private val matcher = globRegex
        .split("::")
        .map {
            Regex(it)
        }
        .let {
            // Any text after a second :: is dropped.
            it[0] to it.getOrNull(1)
        }

    val classRegex: Regex get() = matcher.first

    /**
     * The class name must match the class part whole; a method part, when given, matches method
     * names whole.
     */
    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? {
        if (!matcher.first.matches(className)) return null
        val parents = superClasses + interfaces
        // When extend prefixes are set, at least one parent must start with one of them; prefixes
        // match by startsWith, not by whole name.
        if (extendPaths.isNotEmpty() && parents.none { p -> extendPaths.any { p.startsWith(it) } }) return null
        if (parents.any { p -> excludePaths.any { p.startsWith(it) } }) return null
        val methodRegex = matcher.second ?: return MethodFilter.ALL
        return object : MethodFilter {
            override fun acceptAll() = false

            override fun accept(methodName: String, methodDesc: String) = methodRegex.matches(methodName)
        }
    }

    override fun toString() =
        buildString {
            append(pattern)
            val anyExtendDirectives = extendPaths.isNotEmpty()
            val anyExclusionDirectives = excludePaths.isNotEmpty()
            if (anyExtendDirectives || anyExclusionDirectives) {
                append(';')
                appendPrefixed(extendPaths, '+')
                if (anyExclusionDirectives) {
                    append(',')
                    appendPrefixed(excludePaths, '-')
                }
            }
        }

    private fun StringBuilder.appendPrefixed(
        list: List<String>,
        prefix: Char
    ) {
        list.forEachIndexed { i, s ->
            append(prefix)
            append(s)
            if (i < list.size - 1) append(',')
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GlobFilter

        if (excludePaths != other.excludePaths) return false
        if (extendPaths != other.extendPaths) return false
        // Compares the converted regex text rather than the raw pattern, so patterns a.B and a/B
        // are equal.
        if (globRegex != other.globRegex) return false

        return true
    }

    override fun hashCode(): Int {
        var result = excludePaths.hashCode()
        result = 31 * result + extendPaths.hashCode()
        result = 31 * result + globRegex.hashCode()
        return result
    }
}
