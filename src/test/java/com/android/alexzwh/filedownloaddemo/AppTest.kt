package com.android.alexzwh.filedownloaddemo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The app as the manifest joins it, a local server, and waiting on the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun mountStorageAndClearPreferences() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        SPUtils.getInstance().clear()
    }

    @After
    fun closeScreens() {
        screens.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.shutdown()
    }

    /** Answers every request with [body], sent in [chunkMillis] steps of 16 KB. */
    fun serve(body: ByteArray = ByteArray(4096), chunkMillis: Long = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(okio.Buffer().write(body)).throttleBody(16 * 1024, chunkMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    fun <T : Activity> launchController(screen: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(screen).setup().also { screens += it }

    fun <T : Activity> launch(screen: Class<T>): T = launchController(screen).get()

    fun launch() = launch(com.android.alexzwh.filedownloaddemo.activity.MainActivity::class.java)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Time for a late finish to arrive, be handled, and the request it starts to reach the server. */
    fun settle() = repeat(2) {
        Thread.sleep(400)
        idle()
    }

    fun waitFor(what: String, runLooper: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            if (runLooper) idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The text of the latest toast, which ToastUtils shows in a view of its own. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled
}
