package com.telsavex

import java.io.File
import java.net.ServerSocket

/**
 * Starts the PSTool server stand-in (stubs/ps-server) as a process. All servers of a test run share
 * one free port, since the clients read the server's address once.
 */
class PSServerProcess(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/ps-server/PSServer.java",
        "--port", PORT.toString(), "--token", TOKEN, *args
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

    init {
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "PSServer listening on $PORT") { "PSServer did not start: $line" }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        const val TOKEN = "sample-token"
        val PORT = ServerSocket(0).use { it.localPort }
        val URL = "http://127.0.0.1:$PORT"

        init {
            System.setProperty("telsavex.url", URL)
            System.setProperty("telsavex.github.url", URL)
        }
    }
}
