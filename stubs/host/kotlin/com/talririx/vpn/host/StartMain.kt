package com.talririx.vpn.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** The start: `mvn -q test-compile exec:exec@start` runs AppStart (the app under Robolectric). */
object StartMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppStart::class.java)
        result.failures.forEach { println("START FAILED: ${it.trace}") }
        println("start: ${result.runCount} run, ${result.failureCount} failed")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
