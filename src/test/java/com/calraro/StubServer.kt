package com.calraro

import java.io.File

/**
 * Starts the stand-in sync server (`stubs/server/server.py`) on a free port of 127.0.0.1 for a
 * test, with the given extra arguments (e.g. `--user`, `--apk`, `--no-gzip`); [close] stops it.
 */
class StubServer(vararg args: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(listOf("python3", "stubs/server/server.py", "--port", "0") + args)
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    /** Base URL of the running server, e.g. `http://127.0.0.1:40123`. */
    val url: String

    init {
        val first = process.inputStream.bufferedReader().readLine()
        if (first == null || !first.startsWith("PORT ")) {
            process.destroy()
            error("stub server did not start: $first")
        }
        url = "http://127.0.0.1:" + first.removePrefix("PORT ").trim()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
