/*
 * Drives the app's activity jobs through host.call and checks each reply's value or error code.
 * The jobs covered are backup export and import through the file picker, environment info and time
 * calibration, refusal codes for blocked operations, and the update check, download and install
 * flow. Every test that needs a server starts a StubServer in a use block and logs in to it first.
 * State is wiped between tests by the base class.
 */
package com.calraro.app

import android.content.Context
import android.content.Intent
import com.calraro.AppTest
import com.calraro.StubServer
import com.calraro.data.remote.ServerSync
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivityJobsTest : AppTest() {
    /**
     * Builds the syncLogin arguments for one server URL. Each StubServer listens on a new port, so
     * every server block logs in again.
     */
    private val loginArgs = { url: String -> mapOf("serverUrl" to url, "username" to "demo", "password" to "demo123") }

    /**
     * checkUpdate replies with a JSON string. Gson reads its numbers into a Map as Double, which
     * is why the assertions below compare 7.0 and 1.0.
     */
    private fun json(value: Any?): Map<*, *> = host.activity.gson.fromJson(value as String, Map::class.java)

    @Test
    fun backupExportsZipThroughPickerAndImportsIt() {
        host.call("saveEntry", """{"title":"西湖","location":"30.259, 120.130","happenedOn":"2026-12-01"}""")
        val zip = File.createTempFile("backup", ".zip")
        // Export first answers PICKER_OPEN. host.pick then supplies the chosen file, and its
        // result value is true once the ZIP has been written.
        assertEquals("PICKER_OPEN", host.call("exportBackup").code)
        assertEquals(true, host.pick(zip)?.value)
        ZipFile(zip).use { z -> assertTrue(z.getEntry("backup_data.json") != null) }
        // Deleting entry 1, the one just saved, means the title can only reappear after import if
        // it came from the ZIP.
        host.call("deleteEntry", 1)
        host.call("importBackup")
        assertEquals(true, host.pick(zip)?.value)
        assertTrue((host.call("getEntries").value as String).contains("西湖"))
    }

    @Test
    fun envInfoComesFromServerAndIsEmptyLoggedOut() {
        // While logged out, the reply holds only the two coordinates passed in, with no city or
        // weather keys.
        val loggedOut = host.call("getEnvInfo", mapOf("latitude" to 30.27, "longitude" to 120.15)).value as Map<*, *>
        assertEquals(setOf("latitude", "longitude"), loggedOut.keys)
        StubServer().use { server ->
            host.call("syncLogin", loginArgs(server.url))
            val env = host.call("getEnvInfo", mapOf("latitude" to 30.27, "longitude" to 120.15)).value as Map<*, *>
            assertEquals("杭州市", env["city"])
            assertTrue(env["weather"] is String && env["temperature"] is Double)
        }
    }

    @Test
    fun timeCalibrationNeedsASource() {
        // Without a logged-in server there is no time source, so calibration returns false.
        assertEquals(false, host.call("syncTime", mapOf("timeoutMs" to 1000)).value)
        StubServer().use { server ->
            host.call("syncLogin", loginArgs(server.url))
            assertEquals(true, host.call("syncTime", mapOf("timeoutMs" to 5000)).value)
        }
    }

    @Test
    fun harmlessMistakesAnswerWithTheirCodes() {
        host.call("saveEntry", """{"title":"a","location":"","happenedOn":"2026-12-01","happenedAt":1765000000000}""")
        // commit() writes synchronously, so deleteEntry already sees entry 1 as the footprint of a
        // running recording.
        host.activity.getSharedPreferences("tracking_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_tracking", true).putLong("session_start", 1765000000000).putLong("footprint_entry_id", 1).commit()
        assertEquals("TRACKING_ACTIVE", host.call("deleteEntry", 1).code)
        // Saved while logged out, so the footprint waits in the upload queue.
        assertEquals("PENDING", host.call("clearLocalData", mapOf("all" to true)).code)
        // While a full sync is flagged, clearing local data and a full upload are both refused.
        // endFullSync clears the flag again.
        ServerSync.beginFullSync()
        assertEquals("SYNC_RUNNING", host.call("clearLocalData", mapOf("all" to true)).code)
        assertEquals("SYNC_UPLOAD_FAILED", host.call("syncUploadFull").code)
        ServerSync.endFullSync()
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndInstalled() {
        val apk = buildApk("com.calraro", 7)
        StubServer("--apk", apk.path, "--apk-version-code", "7", "--apk-version-name", "1.7.0").use { server ->
            host.call("syncLogin", loginArgs(server.url))
            val info = json(host.call("checkUpdate").value)
            assertEquals(true, info["available"])
            assertEquals(7.0, info["versionCode"])
            assertEquals(1.0, info["currentVersionCode"])
            // The listener is registered before downloading so the progress events sent during the
            // download are captured.
            val progress = host.listen("com.calraro/update_progress")
            val path = host.call("downloadUpdate").value as String
            assertEquals(apk.length(), File(path).length())
            assertTrue(progress.isNotEmpty())

            // At first the package manager does not allow installs from unknown sources.
            // installUpdate then returns false and opens the settings screen. Once allowed, it
            // returns true and starts a VIEW intent for the APK's content URI.
            assertEquals(false, host.call("installUpdate", mapOf("path" to path)).value)
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(host.activity.application).nextStartedActivity.action)
            shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
            assertEquals(true, host.call("installUpdate", mapOf("path" to path)).value)
            val install = shadowOf(host.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content://com.calraro.fileprovider/apk/" + File(path).name, install.data.toString())
        }
        // Another version, so the APK lands under another name: Robolectric keeps what it parsed per path.
        StubServer("--apk", buildApk("com.other", 8).path, "--apk-version-code", "8", "--apk-version-name", "1.8.0").use { server ->
            host.call("syncLogin", loginArgs(server.url))
            val refused = host.call("downloadUpdate")
            // The APK's package name differs from the app's, so the download is refused and the
            // message names that package.
            assertEquals("UPDATE_DOWNLOAD_FAILED", refused.code)
            assertTrue(refused.message!!.contains("com.other"))
        }
        StubServer().use { server ->
            host.call("syncLogin", loginArgs(server.url))
            // A StubServer started without --apk offers no update, so checking reports unavailable
            // and downloading fails with UPDATE_UNAVAILABLE.
            assertFalse(json(host.call("checkUpdate").value)["available"] as Boolean)
            assertEquals("UPDATE_UNAVAILABLE", host.call("downloadUpdate").code)
        }
    }

    /** An APK as aapt makes it from a manifest of [pkg] with [versionCode]. */
    private fun buildApk(pkg: String, versionCode: Int): File {
        // Each build gets its own temp directory, so the two APKs made in one test never overwrite
        // each other.
        val dir = createTempDirectory()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="$versionCode" android:versionName="x"><application/></manifest>""")
        val apk = File(dir, "app.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        // aapt must be on the PATH and the framework resources must exist at that path. Any
        // non-zero exit fails the test here.
        assertEquals(0, aapt.waitFor())
        return apk
    }

    private fun createTempDirectory(): File = kotlin.io.path.createTempDirectory("apk").toFile()
}
