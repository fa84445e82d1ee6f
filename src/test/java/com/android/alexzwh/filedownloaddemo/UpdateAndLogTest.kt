/*
 * Tests log upload and the self-update flow. A local store under filesDir/bmob holds Version.json
 * and receives uploaded logs. Before each test the package manager gets activities for installing
 * an apk and for the unknown-sources setting, so the intents the app starts can resolve. On launch
 * an update is offered from Version.json in a dialog; accepting it downloads the apk from the
 * local server and opens the install screen.
 */
package com.android.alexzwh.filedownloaddemo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.alexzwh.filedownloaddemo.utils.VersionUtils
import com.blankj.utilcode.util.LogUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class UpdateAndLogTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val store = File(app.filesDir, "bmob")
    private val packages = shadowOf(app.packageManager)

    /** The device's install screen and its unknown-sources setting. */
    @Before
    fun installScreens() {
        // FileProvider keeps the roots of an earlier test's storage, taken before it was mounted.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        mapOf(
            "Install" to IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/vnd.android.package-archive") },
            "UnknownSources" to IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { addDataScheme("package") }
        ).forEach { (name, filter) ->
            val screen = ComponentName("com.android.packageinstaller", name)
            // Implicit intents resolve only to activities whose filters have the DEFAULT category.
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            packages.addActivityIfNotPresent(screen)
            packages.addIntentFilterForActivity(screen, filter)
        }
    }

    /**
     * Peeks at the next activity the screen started, without removing it, and compares its action.
     */
    private fun Activity.started(action: String) = shadowOf(this).peekNextStartedActivity()?.action == action

    @Test
    fun uploadLogPutsTheLogFileIntoTheStore() {
        val screen = launch()
        LogUtils.i("test", "日志")
        // The upload needs a .txt log file on disk, so the test first waits for LogUtils to write
        // one.
        waitFor("the log file") { File(LogUtils.getConfig().dir).listFiles()?.any { it.extension == "txt" } == true }
        screen.click(R.id.uploadLogBtn)
        // Confirming the dialog uploads the log, which then appears under the store's files
        // folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the stored log") { File(store, "files").listFiles()?.any { it.extension == "txt" } == true }
    }

    @Test
    fun aNewerVersionIsDownloadedAndInstalled() {
        val apk = ByteArray(100_000) { it.toByte() }
        store.mkdirs()
        // versionCode 2 makes the launch offer an update whose dialog message is versionInfo.
        File(store, "Version.json").writeText(
            """[{"versionCode": 2, "versionName": "2.0", "versionInfo": "修复问题", "versionUrl": "${server.url("/app.apk")}"}]"""
        )
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Installs are allowed, so no unknown-sources request comes before the install screen.
        packages.setCanRequestPackageInstalls(true)
        fun acceptUpdate() = launch().also {
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("修复问题", shadowOf(dialog).message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        // An error page is reported and neither kept nor installed.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            // A 404 response, even with a body, must count as a failure.
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = okhttp3.mockwebserver.MockResponse().setResponseCode(404).setBody("none")
        }
        val failed = acceptUpdate()
        waitFor("the failure") { toast() == "连接失败！" }
        assertFalse(failed.started(Intent.ACTION_VIEW) || VersionUtils.localApkFile.exists())
        assertTrue(failed.enabled(R.id.startBtn))

        serve(apk)
        val screen = acceptUpdate()

        waitFor("the install screen") { screen.started(Intent.ACTION_VIEW) }
        assertEquals("application/vnd.android.package-archive", shadowOf(screen).nextStartedActivity.type)
        // The apk is kept as traffic_killer.apk and holds exactly the bytes that were served.
        assertEquals("traffic_killer.apk", VersionUtils.localApkFile.name)
        assertArrayEquals(apk, VersionUtils.localApkFile.readBytes())
    }

    @Test
    fun anOlderLocalApkIsDeletedAndInstallAsksForUnknownSourcesFirst() {
        // An apk left on disk that is not newer is deleted at launch.
        VersionUtils.localApkFile.apply { parentFile!!.mkdirs() }.writeText("not a newer apk")
        val screen = launch()
        assertFalse(VersionUtils.localApkFile.exists())

        packages.setCanRequestPackageInstalls(false)
        VersionUtils.installApk(screen)
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        // A cancelled result from the settings screen shows a toast asking for permission.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("请允许安装未知应用", toast())

        packages.setCanRequestPackageInstalls(true)
        // Once installs are allowed, installApk opens the install screen directly.
        VersionUtils.installApk(screen)
        assertTrue(screen.started(Intent.ACTION_VIEW))
    }
}
