/*
 * Stub runs a Java source file as a separate process and blocks until its port accepts
 * connections; close ends the process and waits for it.
 */
package com.evnetor.memodict

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts a stand-in of stubs/ as its own process on a free port of this machine.
 */
class Stub(name: String, vararg args: String) : AutoCloseable {
    /**
     * Binding port 0 makes the system pick a free port, which is released again before the process
     * is told to use it.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /**
     * Output and errors go together into target/<name>.log.
     */
    private val process: Process = ProcessBuilder(listOf("java", "stubs/$name.java", port.toString()) + args)
        .redirectErrorStream(true).redirectOutput(File("target/$name.log")).start()

    init {
        val until = System.currentTimeMillis() + 30000
        // Retries every 100 ms until a connection succeeds, and fails once the process has exited
        // or 30 s have passed.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "$name did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
        // Waits until the process has ended, so it no longer holds its port when close returns.
        process.waitFor()
    }

    companion object {
        /** A port of this machine that nothing listens on. */
        fun closedPort(): String = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    }
}
