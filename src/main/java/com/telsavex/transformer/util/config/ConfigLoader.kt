package com.telsavex.transformer.util.config

import com.telsavex.transformer.util.BuildException
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.telsavex.transformer.util.getConfigPSIDLocation
import com.telsavex.transformer.util.getConfigPSTagLocation
import com.telsavex.transformer.util.getConfigPSToken
import com.telsavex.transformer.util.location.GitHubLocation
import com.telsavex.transformer.util.location.PSLocation
import java.io.File
import java.util.Properties

/**
 * Loads the Configuration from each of its sources; a null result means the source is not set.
 */
class ConfigLoader(private val log: (String) -> Unit) {

    /**
     * Needs the token and a tag or an id; null when they are not set or the server gives nothing.
     */
    fun loadConfigPSTool(props: Properties?): Configuration? {
        val location = psLocation(props) ?: return null
        val token = getConfigPSToken(props, log) ?: return null
        log("Loading config from PSTool $location")
        return location.loadConfigRaw(token)?.let { Configuration.fromYaml(it) }
    }

    /**
     * The encrypted config bundle is not decrypted, so this source never gives a configuration.
     */
    fun loadConfigFromEncryptedZip(projectRoot: File): Configuration? = null

    fun loadConfigFromGithub(props: Properties?): Configuration? {
        val location = getConfigGitHubLocation(props, log)?.let { GitHubLocation.fromString(it) } ?: return null
        log("Loading config from GitHub $location")
        return Configuration.fromYaml(location.load(getConfigGitHubToken(props, log)))
    }

    fun loadConfigFromFile(projectRoot: File): Configuration {
        val file = projectRoot / CONFIG_FILE
        if (!file.exists()) throw BuildException("$CONFIG_FILE not found in ${projectRoot.absolutePath}")
        log("Loading config from ${file.absolutePath}")
        return Configuration.fromYaml(file.readText())
    }

    /**
     * The filter's text by psfileid, else by psfilename, from the project of the configured tag or id.
     */
    fun loadFilterPSTool(spec: Configuration.FilterItemSpec, props: Properties?): String {
        val location = psLocation(props) ?: throw BuildException("PSTool config tag or id is not set")
        val token = getConfigPSToken(props, log) ?: throw BuildException("PSTool token is not set")
        return location.loadFilter(token, spec.psfileid, spec.psfilename)
    }

    private fun psLocation(props: Properties?): PSLocation? =
        getConfigPSTagLocation(props, log)?.let { PSLocation.fromTag(it) }
            ?: getConfigPSIDLocation(props, log)?.let { PSLocation.fromId(it) }

    companion object {
        const val CONFIG_FILE = "telsavex.yaml"
    }
}
