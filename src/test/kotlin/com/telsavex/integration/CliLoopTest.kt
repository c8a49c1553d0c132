package com.telsavex.integration

import com.telsavex.PSServerProcess
import com.telsavex.transformer.util.location.PSLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties
import java.util.logging.Logger

class CliLoopTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a rejected class goes into the ignore list and the second build passes`() {
        val app = dir.resolve("sample")
        File("stubs/gradle/sample").copyRecursively(app)
        // The server starts with the sample's config.yaml under project sample and tag debug, the
        // same tag that is read back below.
        PSServerProcess("--seed", "sample:debug=${app.resolve("config.yaml")}").use {
            val location = PSLocation.fromTag("sample:debug")
            // This is read before the run so the later read can be compared with it.
            val firstConfig = location.loadConfigRaw(PSServerProcess.TOKEN)
            // The server address and this JVM's classpath reach the stub gradlew through env.
            val command = "env PS_URL=${PSServerProcess.URL} TELSAVEX_CLASSPATH=${System.getProperty("java.class.path")} " +
                File("stubs/gradle/gradlew").absolutePath
            Runner(command, app).run()

            val config = location.loadConfigRaw(PSServerProcess.TOKEN)!!
            // The loop must have written the config back, so its text now differs.
            assertNotEquals(firstConfig, config)
            // Both rejected classes must appear under the key, quoted and indented by two spaces.
            assertTrue("ignoreClassesList:\n  - \"*com/example/sample/Legacy*\"\n  - \"*com/example/sample/Generated*\"" in config, config)
        }
        // These files are checked after the server has closed, so they must already be on disk.
        assertTrue(app.resolve("ps-output/success/apks/0/app-debug.apk").isFile)
        assertTrue(app.resolve("ps-output/success/1/Legacy.class").isFile)
    }

    @Test
    fun `a failed build without token or tag stops`() {
        // The command only prints one origin and BUILD FAILED to stderr. With no token or tag set,
        // the config cannot be written, so Runner throws.
        val failing = "sh -c \"echo origin: $dir/build/0/a/B.class 1>&2; echo BUILD FAILED 1>&2\""
        assertEquals("Can't update config!", assertThrows<Exception> { Runner(failing, dir).run() }.message)
    }

    @Test
    @Timeout(60)
    fun `the ignore key on the last line gets the entries, and a config that can't parse stops the loop`() {
        val last = dir.resolve("last.yaml").apply { writeText("pluginVersion: \"1\"\nignoreClassesList:") }
        // zeroShot holds a word that is not a Boolean, so this config cannot be decoded.
        val bad = dir.resolve("bad.yaml").apply { writeText("filter:\n  zeroShot: maybe\nignoreClassesList:\n") }
        PSServerProcess("--seed", "app:last=$last", "--seed", "app:bad=$bad").use {
            val properties = Properties().apply {
                setProperty("telsavex.token", PSServerProcess.TOKEN)
                setProperty("telsavex.config.tag", "app:last")
            }
            RawConfig.fromPSTool(properties, Logger.getLogger("CliLoopTest"))!!.updateConfig(listOf("*a/B*"))
            assertEquals("pluginVersion: \"1\"\nignoreClassesList:\n  - \"*a/B*\"", PSLocation.fromTag("app:last").loadConfigRaw(PSServerProcess.TOKEN))

            // Runner reads this properties file from the project dir, which points it at the bad
            // config, and that config's parse failure ends the loop with the same message.
            dir.resolve("telsavex.properties").writeText("telsavex.token=${PSServerProcess.TOKEN}\ntelsavex.config.tag=app:bad\n")
            val failing = "sh -c \"echo origin: $dir/build/0/a/B.class 1>&2; echo BUILD FAILED 1>&2\""
            assertEquals("Can't update config!", assertThrows<Exception> { Runner(failing, dir).run() }.message)
        }
    }
}
