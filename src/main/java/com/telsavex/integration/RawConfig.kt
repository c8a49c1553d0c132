/*
 * Inserts class patterns under the ignoreClassesList key of a raw YAML config that is held as
 * text. If the edited text still parses, it is uploaded as a new config and the location's tag is
 * pointed at it. fromPSTool builds an instance from properties and returns null when the token,
 * the tag location or the raw config is missing. updateConfig stores its result in updatedConfig,
 * and push reads it from there.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigPSTagLocation
import com.telsavex.transformer.util.getConfigPSToken
import com.telsavex.transformer.util.location.PSLocation
import java.io.File
import java.util.Properties
import java.util.UUID
import java.util.logging.Logger

class RawConfig(
    private val config: String,
    private val location: PSLocation,
    private val token: String,
    private val logger: Logger,
    private val filterIds: List<String> = emptyList()
) {
    /**
     * Stays null until updateConfig builds the edited text, and push refuses to run while it is
     * null.
     */
    var updatedConfig: String? = null

    /**
     * Each call picks a new directory name under java.io.tmpdir from a random UUID, so separate
     * pushes don't write the same file.
     */
    private fun tempDirectory(): File = File(System.getProperty("java.io.tmpdir")) / UUID.randomUUID().toString()

    private fun push() {
        if (updatedConfig == null) throw Exception("Nothing to update")

        if (filterIds.isEmpty()) {
            logger.warning("filterIDs are empty")
        }

        val uploader = PSUploader(location.project, token)

        //Store updated config as yaml file
        val dir = tempDirectory().also { if (!it.exists()) it.mkdirs() }
        val file = (dir / "config.yaml").also { if (it.exists()) it.delete() }.also { it.writeText(updatedConfig!!) }

        //Post raw config as file
        val config = Config(file.absolutePath)
        // The tag is set only after the upload because it needs config.id, and the !! on that id
        // or on location.tag throws if either is null.
        uploader.postConfig(config)

        //Set tag for config
        uploader.setTag(location.tag!!, config.id!!, filterIds)

        logger.info("Config is updated successfully")
    }

    fun updateConfig(patterns: List<String>): Boolean {
        runCatching {
            // This parse only logs a warning on failure, and editing goes on even when the
            // original text isn't valid YAML.
            Configuration.fromYaml(this.config)
        }.onFailure {
            logger.warning("Can't parse original config")
        }

        val configLines = this.config.lines().toMutableList()
        var indexOfClassList = configLines.indexOfFirst { it.trim() == IGNORE_LIST_CONST }
        val startIndent: String
        if (indexOfClassList < 0) {
            // With no key present, the key becomes the last line and the patterns follow it with
            // the default indent.
            configLines.add(IGNORE_LIST_CONST)
            indexOfClassList = configLines.lastIndex
            startIndent = DEFAULT_START_INDENT

            logger.info("Can't add item to config: ignoreClassesList: not found")
        } else {
            // The indent is copied from the list item after the key: `  - "Foo"` yields `  - `.
            // Without one (the key is the last line, or another key follows) the default is used.
            startIndent = configLines.getOrNull(indexOfClassList + 1)?.let { LIST_ITEM_INDENT.find(it)?.value }
                ?: DEFAULT_START_INDENT
        }

        // Example: lines ["a: 1", "ignoreClassesList:", "    - 'Foo'"] with patterns ["Bar"] put "
        // - \"Bar\"" at index 2, ahead of Foo, and the patterns keep their order.
        configLines.addAll(indexOfClassList + 1, patterns.map { "$startIndent\"$it\"" })

        updatedConfig = configLines.joinToString("\n")

        // Push runs only if the edited text parses; otherwise the failure is logged, nothing is
        // uploaded and false is returned.
        return runCatching {
            logger.info("Parsing android config")
            Configuration.fromYaml(updatedConfig!!)
        }.onSuccess {
            logger.info("Pushing filter")
            push()
        }.onFailure {
            logger.warning("Can't parse transformed config")
        }.isSuccess
    }

    companion object {
        const val IGNORE_LIST_CONST = "ignoreClassesList:"
        const val DEFAULT_START_INDENT = "  - "
        private val LIST_ITEM_INDENT = Regex("^\\s*-\\s+")
        fun fromPSTool(properties: Properties?, logger: Logger ) : RawConfig? {
            val token = getConfigPSToken(properties) { logger.warning(it) }
            if ( token == null || token.trim().isEmpty() ) {
                logger.warning("PSTool token is not specified or empty")
                return null
            }

            val locationTagStr = getConfigPSTagLocation(properties) { logger.warning(it) }
                ?: return null

            val location = PSLocation.fromTag(locationTagStr)
            val config = location.loadConfigRaw(token)

            logger.info("PSTool config tag found. Loading from $locationTagStr...")
            // A raw config that failed to load gives null, even though the "found" message has
            // already been logged.
            return if (config == null) {
                null
            } else {
                // The filter ids come from the location, so a later push tags the same filters
                // again together with the new config.
                RawConfig(config, location, token, logger, location.filtersId)
            }
        }
    }
}
