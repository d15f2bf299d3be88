package com.valnozo

import com.valnozo.stubserver.ContentServer
import java.net.Socket

/** Starts the stand-in content server once per JVM, at the port Constants.server names. */
object TestServer {
    fun ensureStarted() {
        val port = ContentServer.defaultPort()
        val running = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }
        if (!running) ContentServer().start()
    }
}
