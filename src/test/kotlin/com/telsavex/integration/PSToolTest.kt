package com.telsavex.integration

import com.telsavex.PSServerProcess
import com.telsavex.TestLogger
import com.telsavex.transformer.instrumentation.calculateHashLong
import com.telsavex.transformer.util.filters.FilterBuilder
import com.telsavex.transformer.util.location.PSLocation
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import java.util.Properties

class PSToolTest {
    private val token = PSServerProcess.TOKEN

    /**
     * Missing parent directories are created, so nested names such as "up/config.yaml" work.
     */
    private fun file(name: String, text: String) = dir.resolve(name).apply { parentFile.mkdirs(); writeText(text) }

    private fun props(vararg pairs: Pair<String, String>) = Properties().apply { pairs.forEach { (k, v) -> setProperty(k, v) } }

    /**
     * No properties are given here, so the config source is chosen from those passed to
     * retrieveConfiguration.
     */
    private fun builder() = FilterBuilder(TestLogger(), null, dir, {})

    @Test
    fun `post uploads a config and two filters under two tags`() {
        val config = file("up/config.yaml", "pluginVersion: \"2.0\"\n")
        // Both filters are posted along with the config under each tag.
        PSUploader("proj", token).post(config.path, listOf(file("up/a.unfilter", "a").path, file("up/b.unfilter", "b").path), listOf("t1", "t2"))
        for (tag in listOf("t1", "t2")) {
            val location = PSLocation.fromTag("proj:$tag")
            assertEquals("pluginVersion: \"2.0\"\n", location.loadConfigRaw(token))
            // filtersId is filled only when the config is loaded by tag, so loadConfigRaw must run
            // first. The filters come back in the order they were posted.
            assertEquals(listOf("a", "b"), location.filtersId.map { location.loadFilter(token, it, null) })
        }
    }

    @Test
    fun `configuration comes from a PSTool tag, else from GitHub`() {
        val config = file("tagged.yaml", "pluginVersion: \"3.0\"\n")
        PSUploader("proj", token).post(config.path, emptyList(), listOf("release"))
        // The server's GitHub root mirrors owner/repo/path, so this file answers the location used
        // below.
        file("github/owner/repo/conf/telsavex.yaml", "pluginVersion: \"4.0\"\n")
        val loader = javaClass.classLoader
        // A token plus a tag selects PSTool. The second call has no PSTool keys, so the config
        // comes from GitHub.
        assertEquals("3.0", builder().retrieveConfiguration(
            props("telsavex.token" to token, "telsavex.config.tag" to "proj:release"), loader).pluginVersion)
        assertEquals("4.0", builder().retrieveConfiguration(
            props("telsavex.github.config" to "owner/repo/conf/telsavex.yaml@dev"), loader).pluginVersion)
    }

    @Test
    fun `a psfileid filter source selects its method`() {
        // This packed id becomes field 0 of the unfilter line; FilterParams splits it back into
        // its two hashes.
        val id = calculateHashLong("com/app/Repo", "()V")
        val filter = Filter(file("f.unfilter", "$id|com/app/Repo|load|a|b|c|d\n").path, "repo-filter")
        PSUploader("proj", token).postFilter(filter)
        // postFilter stores the server's id on the filter, and here that id equals the given name.
        assertEquals("repo-filter", filter.id)
        val config = com.telsavex.transformer.util.config.Configuration.fromYaml("filter:\n  include:\n    - psfileid: repo-filter\n")
        // For a fetch by psfileid only the project part matters; loadFilter never uses the id
        // after the colon.
        val built = FilterBuilder(TestLogger(), null, dir, {}, props("telsavex.token" to token, "telsavex.config.id" to "proj:none"))
            .doBuildFilters(config)
        // The class is accepted, and then its load()V method, which shows that the line's hashes
        // matched.
        assertEquals(true, built.accept("com/app/Repo", emptyList(), emptyList())?.accept("load", "()V"))
    }

    @Test
    fun `a wrong token is refused`() {
        file("seed.yaml", "pluginVersion: \"1\"\n")
        PSUploader("proj", token).post(dir.resolve("seed.yaml").path, emptyList(), listOf("guarded"))
        // The right token reads the config back, so the refusals below come from the token alone.
        assertNotNull(PSLocation.fromTag("proj:guarded").loadConfigRaw(token))
        // loadConfigRaw turns the refusal into null.
        assertNull(PSLocation.fromTag("proj:guarded").loadConfigRaw("wrong"))
        // The uploader throws on the same refusal instead.
        assertThrows<Exception> { PSUploader("proj", "wrong").postConfig(Config(dir.resolve("seed.yaml").path)) }
    }

    companion object {
        private val dir: File = Files.createTempDirectory("pstool").toFile()
        /**
         * The server starts once, when the class loads, and stop() closes it and deletes the
         * directory after all tests.
         */
        private val server = PSServerProcess("--github", dir.resolve("github").path)

        @JvmStatic
        @AfterAll
        fun stop() {
            server.close()
            dir.deleteRecursively()
        }
    }
}
