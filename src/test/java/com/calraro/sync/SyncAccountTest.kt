/*
 * Tests the account side of sync against a local StubServer: login checks and token storage,
 * logout with its offline queue, the session status probe, a refused upload that ends the session,
 * and keys the server hands out. The top-level helpers are shared with SyncDataTest; `api` talks
 * to the server directly as a second client, so a test can revoke a token behind the app's back or
 * check what the server accepts. Each test drives the app only through `host.call`, then reads
 * PreferenceManager, files in filesDir and ServerSync counters. Closing a `use` block takes the
 * server away, and a new StubServer on the saved port brings it back.
 */
package com.calraro.sync

import com.calraro.AppTest
import com.calraro.StubServer
import com.calraro.data.local.TrackPointEntity
import com.calraro.data.remote.ServerSync
import com.calraro.utils.ApiKeyManager
import com.calraro.utils.PreferenceManager
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Calls the stub server's own API as a second client would: the status and the JSON answer. */
internal fun api(method: String, url: String, token: String? = null, body: String? = null): Pair<Int, Map<*, *>> {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection throws from inputStream on error statuses, so codes of 400 and above are
    // read from errorStream instead.
    val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    // Gson parses JSON numbers in a raw Map as Double, which is why callers compare against values
    // such as 3.0 or cast with `as Double`.
    return c.responseCode to Gson().fromJson(text, Map::class.java)
}

/** What the server holds for demo (GET /api/sync with a token of its own). */
internal fun serverData(url: String): Map<*, *> =
    api("GET", "$url/api/sync", api("POST", "$url/api/login", body = """{"username":"demo","password":"demo123"}""").second["token"] as String).second

/**
 * Builds the argument map for syncLogin; the defaults are the same demo account that serverData
 * logs in with.
 */
internal fun login(url: String, user: String = "demo", password: String = "demo123") =
    mapOf("serverUrl" to url, "username" to user, "password" to password)

class SyncAccountTest : AppTest() {
    private val prefs get() = PreferenceManager(host.activity)

    // Calls a host method with no arguments and parses its string value as a JSON object.
    private fun json(method: String): Map<*, *> = Gson().fromJson(host.call(method).value as String, Map::class.java)

    @Test
    fun loginRefusesBadCredentialsAndStoresTheToken() {
        StubServer().use { server ->
            val wrong = host.call("syncLogin", login(server.url, password = "nope"))
            assertEquals("SYNC_AUTH_FAILED", wrong.code)
            assertEquals("账号或密码错误", wrong.message)
            // A password of a single space is refused as missing, so the check treats blank input
            // as empty.
            assertEquals("请输入密码", host.call("syncLogin", login(server.url, password = " ")).message)
            assertEquals("请输入账号", host.call("syncLogin", login(server.url, user = "")).message)
            assertEquals("服务器地址需以 http:// 或 https:// 开头", host.call("syncLogin", login("")).message)
            // None of the refused attempts leaves a token behind; an empty string means no token
            // is stored.
            assertEquals("", prefs.serverToken)
            // The URL is given with a trailing slash, yet the answer's serverUrl equals server.url
            // without it.
            val ok = Gson().fromJson(host.call("syncLogin", login(server.url + "/")).value as String, Map::class.java)
            assertEquals(mapOf("username" to "demo", "serverUrl" to server.url), ok)
            // The server accepts the stored token, so the app kept the token the server issued.
            assertEquals(200, api("GET", "${server.url}/api/whoami", prefs.serverToken).first)
        }
    }

    @Test
    fun logoutRevokesTheTokenOrQueuesItUntilAServerAnswers() {
        // `port` is the text after the last colon of the URL; leaving the block closes the server.
        val port = StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            val token = prefs.serverToken
            assertEquals(true, host.call("syncLogout").value)
            assertEquals("", prefs.serverToken)
            assertEquals(401, api("GET", "${server.url}/api/whoami", token).first)
            // Logs in again so that a token exists to be queued once the server is gone.
            host.call("syncLogin", login(server.url))
            server.url.substringAfterLast(':')
        }
        val token = prefs.serverToken
        // Logout still returns true with no server reachable, and the token is cleared locally at
        // once.
        assertEquals(true, host.call("syncLogout").value)
        assertEquals("", prefs.serverToken)
        val queue = File(host.activity.filesDir, "pending_logout.json")
        assertTrue(queue.readText().contains(token))
        ServerSync.flushPendingLogouts()
        // Flushing while nothing answers keeps the queued token on disk.
        assertTrue("kept while no server answers", queue.exists())
        // A server on the same port answers, so the flush revokes the token and deletes the queue
        // file.
        StubServer("--port", port).use {
            ServerSync.flushPendingLogouts()
            assertFalse(queue.exists())
        }
    }

    @Test
    fun sessionStatusIsValidThenInvalidThenUnreachable() {
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            assertEquals("VALID", json("sessionStatus")["session"])
            // Revoked directly on the server, so only the next status probe can find out.
            api("POST", "${server.url}/api/logout", prefs.serverToken, "{}")
            val revoked = json("sessionStatus")
            assertEquals("INVALID", revoked["session"])
            // On INVALID the app drops its token and records a positive sessionExpired value.
            assertEquals(false, revoked["hasToken"])
            assertTrue((revoked["sessionExpired"] as Double) > 0)
            // Logs in again so the app holds a token when the server closes at the end of the
            // block.
            host.call("syncLogin", login(server.url))
        }
        assertEquals("UNREACHABLE", json("sessionStatus")["session"])
    }

    @Test
    fun unauthorizedUploadRaisesTheExpiredSessionNotice() {
        // Saved while logged out, so this entry waits until the login below.
        host.call("saveEntry", """{"title":"a","location":"30.2, 120.1","happenedOn":"2026-12-01"}""")
        StubServer().use { server ->
            host.call("syncLogin", login(server.url))
            // Login sends the pending footprint; the wait ends once nothing is left pending.
            assertTrue(host.pumpUntil(10_000) { ServerSync.pendingFootprintCount() == 0 })
            assertEquals(false, json("noticeStatus")["sessionExpiredNotice"])
            api("POST", "${server.url}/api/logout", prefs.serverToken, "{}")
            // Deleting entry 1 sends a request with the revoked token, which the server refuses
            // with 401.
            host.call("deleteEntry", 1)
            assertTrue(host.pumpUntil(10_000) { json("noticeStatus")["sessionExpiredNotice"] == true })
            assertTrue((json("noticeStatus")["sessionExpired"] as Double) > 0)
            assertEquals("", prefs.serverToken)
            // The refused delete stays queued for the next login.
            assertEquals(1, ServerSync.pendingDeleteCount())
            // Refused points wait for the next login: no retry runs meanwhile.
            runBlocking { ServerSync.uploadTrackPoints(listOf(TrackPointEntity(latitude = 30.2, longitude = 120.1, timestamp = 1L))) }
            assertEquals(listOf(false, 1), listOf(ServerSync.pendingRetryScheduled.get(), ServerSync.pendingCount()))
        }
    }

    @Test
    fun serverKeysLandInApiKeyManagerAfterLogin() {
        // The server is started with its keys so the app can fetch them after login.
        StubServer("--android-key", "ak1", "--web-key", "wk1", "--web-sign-secret", "ws1").use { server ->
            host.call("syncLogin", login(server.url))
            // Keys arrive asynchronously after login, so the test pumps until the web key is
            // stored.
            assertTrue(host.pumpUntil(10_000) { ApiKeyManager.getWebApiKey(host.activity) == "wk1" })
            assertEquals("ws1", ApiKeyManager.getWebSignSecret(host.activity))
        }
    }
}
