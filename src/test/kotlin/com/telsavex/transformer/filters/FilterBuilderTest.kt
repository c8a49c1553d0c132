/*
 * Checks that FilterBuilder turns a YAML configuration into one include/exclude class filter built
 * from patterns, an unfilter file of method ids and a local glob file, and checks which errors it
 * raises. Each test writes its source files into the temporary root that every builder is given.
 */
package com.telsavex.transformer.filters

import com.telsavex.TestLogger
import com.telsavex.transformer.instrumentation.calculateHashLong
import com.telsavex.transformer.util.BuildException
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.config.ConfigurationException
import com.telsavex.transformer.util.filters.FilterBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FilterBuilderTest {
    @TempDir
    lateinit var root: File

    private fun builder() = FilterBuilder(TestLogger(), null, root, {})

    @Test
    fun `pattern, unfilter file and local globs each take their classes`() {
        // Each unfilter line begins with this id, computed from the internal class name and the
        // method descriptor.
        val id = calculateHashLong("com/app/Repo", "(I)Ljava/lang/String;")
        // A comment line and a malformed line sit around the entry, and neither makes the build
        // fail.
        root.resolve("methods.unfilter").writeText("# traced\n$id|com.app.Repo|load|x|y|z|w\nnot a line\n")
        root.resolve("globs.yaml").writeText("patterns:\n  - com.lib.*\n")
        val config = Configuration.fromYaml(
            """
            filter:
              include:
                - pattern: com.app.ui.*
                  extends: [android.app.Activity]
                - filename: methods.unfilter
                - local: globs.yaml
                - local: missing.yaml
              exclude:
                - pattern: com.lib.Gen*
            """.trimIndent()
        )
        val filter = builder().doBuildFilters(config)
        // Four include entries give three filters: the missing local file adds none and raises
        // nothing, unlike the missing filename file in the next test.
        assertEquals(3, filter.include.size)

        assertNotNull(filter.accept("com/app/ui/Main", listOf("android/app/Activity"), emptyList()))
        assertNull(filter.accept("com/app/ui/Plain", listOf("java/lang/Object"), emptyList()))
        assertNotNull(filter.accept("com/lib/Util", emptyList(), emptyList()))
        assertNull(filter.accept("com/lib/Generated", emptyList(), emptyList()))
        // No entry names PSTrace, yet the built filter takes it.
        assertNotNull(filter.accept("com/telsavex/transformer/module/PSTrace", emptyList(), emptyList()))

        val repoOnly = builder().doBuildFilters(Configuration.fromYaml("filter:\n  include:\n    - filename: methods.unfilter\n"))
        val methods = repoOnly.accept("com/app/Repo", emptyList(), emptyList())!!
        // Only the listed name with the listed descriptor is taken; the same descriptor under
        // another name is refused.
        assertEquals(listOf(true, false, false), listOf(
            methods.accept("load", "(I)Ljava/lang/String;"),
            methods.accept("load", "()V"),
            methods.accept("save", "(I)Ljava/lang/String;")
        ))
        // A null here would fail against false, so the class is taken but the method is refused,
        // since the listed id belongs to com/app/Repo.
        assertEquals(false, repoOnly.accept("com/other/Repo", emptyList(), emptyList())?.accept("load", "(I)Ljava/lang/String;"))
    }

    @Test
    fun `a broken filter source is a configuration error, and no configuration at all a build error`() {
        assertThrows<ConfigurationException> {
            builder().doBuildFilters(Configuration.fromYaml("filter:\n  include:\n    - filename: absent.unfilter\n"))
        }
        assertThrows<BuildException> { builder().retrieveConfiguration(null, javaClass.classLoader) }
    }
}
