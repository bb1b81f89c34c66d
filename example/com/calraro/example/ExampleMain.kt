package com.calraro.example

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: runs a calls file against the app under Robolectric, its Android host. */
object ExampleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("example.calls", args.firstOrNull() ?: "example/sample.calls")
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        DartHost().run(File(System.getProperty("example.calls")).readLines())
    }
}
