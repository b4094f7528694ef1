/*
 * Checks that RuntimeConfigClient.fetch passes over a host from the remotecontrol.api.hosts system
 * property that refuses connections and uses the next one. It also checks that a configuration
 * error from the backend surfaces as an IOException carrying the server's message.
 */
package com.ixvelia.remotecontrol.backend

import com.ixvelia.stubs.backend.BackendStandIn
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RuntimeConfigClientTest {
    @Test
    fun fetchSkipsAFailingHostAndReportsTheLastError() = BackendStandIn.start().use { backend ->
        val closedHost = "https://localhost:${ServerSocket(0).use { it.localPort }}"
        // closedHost's port came from a ServerSocket bound to a free port and closed again, so
        // nothing listens there and fetch has to move on to backend.url.
        System.setProperty("remotecontrol.api.hosts", "$closedHost,${backend.url}")
        val config = runBlocking { RuntimeConfigClient.fetch() }
        assertEquals("${backend.url}/api", config.getJSONObject("data").getString("apiBase"))

        backend.runtimeConfigError = "配置维护中"
        val error = assertThrows(IOException::class.java) { runBlocking { RuntimeConfigClient.fetch() } }
        assertEquals("配置维护中", error.message)
    }
}
