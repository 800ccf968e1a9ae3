/*
 * Tests CustomerDeviceIdProvider against the in-process IdServer. Each request posts a desired id
 * and some tokens, and the handler's outcome is queued as text for the next assertion to read. The
 * server links every token of a successful request to the uid it returned, so later requests that
 * share a token get that uid.
 */
package com.evrito.deviceid

import idserver.IdServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CustomerDeviceIdProviderTest {
    private val server = IdServer().start()
    private val results = ArrayBlockingQueue<String>(8)
    private val handler = object : IAsyncTaskHandler<String> {
        override fun onSuccess(result: String) {
            results.add("success $result")
        }
        override fun onFailed(errorMessage: String) {
            results.add("failed $errorMessage")
        }
    }

    @After
    fun stopServer() = server.stop()

    private fun request(url: String, desiredId: String, vararg tokens: String): String? {
        // The URL is given with a trailing '//', and the successes below show that requests still
        // reach the server.
        CustomerDeviceIdProvider("$url//", 1000, 2).getCustomerDeviceIdServer(desiredId, JSONArray(tokens), handler)
        return results.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun callsSharingATokenGetTheSameDeviceUid() {
        assertEquals("success device-1", request(server.url, "device-1", "token-a", "token-b"))
        // device-2 is ignored because the first call linked token-b to device-1, and this call
        // links token-c to device-1 as well.
        assertEquals("success device-1", request(server.url, "device-2", "token-b", "token-c"))
        // Only token-c is sent, and it maps to device-1 through the previous call.
        assertEquals("success device-1", request(server.url, "device-3", "token-c"))
    }

    @Test
    fun refusedRequestAndMissingServerFail() {
        // An empty desired id with an unlinked token makes the server answer rc 2, which reaches
        // the handler as this message; the null poll after it shows that there is only one
        // callback.
        assertEquals("failed Server request error", request(server.url, "", "unknown-token"))
        assertNull(results.poll(1, TimeUnit.SECONDS))

        server.stop()
        // With the server stopped the connection fails, and the handler gets the error twice, so
        // two results are read.
        assertTrue(request(server.url, "device-1", "token-a")!!.startsWith("failed Server request error: "))
        assertTrue(results.poll(10, TimeUnit.SECONDS)!!.startsWith("failed Server request error: "))
    }

    @Test
    fun serverUrlValidity() {
        assertTrue(CustomerDeviceIdProvider("https://ids.example.com/", 1000, 1).isServerUrlValid())
        assertFalse(CustomerDeviceIdProvider("ids.example.com", 1000, 1).isServerUrlValid())
    }
}
