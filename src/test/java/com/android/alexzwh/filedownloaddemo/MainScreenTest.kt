/*
 * Drives the MainActivity screen under activity end to end against AppTest's MockWebServer. It
 * covers Start and Stop, the traffic counters and cap, the reconnect-speed rule, the URL history
 * popup, call-state handling and window behaviour. Each test launches a fresh screen and acts
 * through view ids. It waits with waitFor or settle for work done on other threads to reach the
 * main looper. Saved preferences (traffic total, reconnect speed, custom URL set) are checked
 * through SPUtils or a relaunch, since AppTest clears them before each test.
 */
package com.android.alexzwh.filedownloaddemo

import android.content.Context
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.android.alexzwh.filedownloaddemo.activity.MainActivity
import com.blankj.utilcode.util.SPUtils
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {

    /**
     * click also idles the main looper, so the screen's immediate reaction is visible when this
     * returns.
     */
    private fun MainActivity.startUrl(url: String = server.url("/file").toString()) {
        type(R.id.connectUrlEt, url)
        click(R.id.startBtn)
    }

    @Test
    fun startShowsVersionTotalTrafficReconnectSpeedAndMode() {
        // A saved total of 3 × 1024 × 1024 bytes is shown as 3.00MB.
        SPUtils.getInstance().put("traffic", 3L * 1024 * 1024)
        val screen = launch()
        assertEquals("版本：1.0", screen.text(R.id.versionTv))
        assertEquals("总流量：3.00MB", screen.text(R.id.totalTrafficTv))
        // With nothing saved, the reconnect threshold is 100.0 KB/s.
        assertEquals("100.0", screen.text(R.id.reconnectSpeedEt))
        assertEquals("KB/s", screen.text(R.id.reconnectSpeedBtn))
        assertTrue(screen.findViewById<android.widget.RadioButton>(R.id.customUrlRadioBtn).isChecked)
    }

    @Test
    fun customUrlIsDownloadedAgainAndAgainAndKeptWithItsReconnectSpeed() {
        serve()
        val screen = launch()
        // The threshold 7, with the unit toggled once from KB/s to MB/s, is what the relaunch
        // below shows as 7.0 MB/s.
        screen.type(R.id.reconnectSpeedEt, "7")
        screen.click(R.id.reconnectSpeedBtn)
        screen.startUrl()
        // Three requests prove the download starts again after each finish rather than running
        // once.
        waitFor("repeated downloads") { server.requestCount >= 3 }
        assertTrue(screen.text(R.id.beginTimeTv).startsWith("开始时间："))
        // While connecting, Start, the URL field and both mode buttons are disabled.
        listOf(R.id.startBtn, R.id.connectUrlEt, R.id.customUrlRadioBtn, R.id.speedtestDownloadRadioBtn)
            .forEach { assertFalse(screen.enabled(it)) }

        screen.finish()
        val again = launch()
        assertEquals("7.0", again.text(R.id.reconnectSpeedEt))
        assertEquals("MB/s", again.text(R.id.reconnectSpeedBtn))
        // Only the URL that was started is kept in the history set.
        assertEquals(setOf(server.url("/file").toString()), SPUtils.getInstance().getStringSet("custom_urls"))
    }

    @Test
    fun startRefusesAnEmptyOrInvalidUrlAndReportsAFailedOne() {
        val screen = launch()
        // With an empty field, Start only shows a toast and starts nothing.
        screen.click(R.id.startBtn)
        assertEquals("请输入连接地址！", toast())
        screen.startUrl("not a url")
        assertEquals("请输入合法的连接地址！", toast())
        assertTrue(screen.enabled(R.id.startBtn))

        // Starting and then shutting down the server gives a local URL whose port refuses
        // connections, so the request fails quickly.
        server.start()
        val refused = server.url("/file").toString()
        server.shutdown()
        screen.startUrl(refused)
        waitFor("the failure") { toast() == "连接失败！" }
        assertTrue(screen.enabled(R.id.startBtn))
        assertFalse(screen.isConnecting)
        // Clearing toasts lets the next assertion see only the toast from the ftp attempt.
        ShadowToast.reset()

        // A non-HTTP scheme fails at once on the main thread: the toast is there without waiting,
        // and the downloader holds no call.
        screen.startUrl("ftp://localhost/file")
        assertEquals("连接失败！", toast())
        assertTrue(screen.enabled(R.id.startBtn))
        assertEquals(null, screen.okHttpDownloader.call)
    }

    @Test
    fun stopEndsTheDownloadAndGivesTheControlsBack() {
        // A stop while the server has not answered yet.
        server.dispatcher = object : Dispatcher() {
            // Headers come only after 300 ms, so the Stop below lands before the response starts.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
        }
        val screen = launch()
        screen.startUrl()
        waitFor("the request") { server.requestCount == 1 }
        screen.click(R.id.stopBtn)
        assertEquals("当前速度：不在连接中", screen.text(R.id.currentSpeedTv))
        assertTrue(screen.enabled(R.id.startBtn) && screen.enabled(R.id.connectUrlEt) && screen.enabled(R.id.customUrlRadioBtn))
        // Waiting after the Stop shows that no new request follows, so no restart was scheduled.
        settle()
        assertEquals(1, server.requestCount)

        // A stop while a finished download's message waits for the main looper.
        serve()
        screen.findViewById<Button>(R.id.startBtn).performClick()
        // The looper is not run here, so the finish message stays queued in the downloader's
        // handler; the Stop must then keep it from starting another download, as the count of 2
        // checks.
        waitFor("the queued finish", runLooper = false) {
            screen.okHttpDownloader.handler.hasMessages(OkHttpDownloader.MSG_OKHTTP_FINISH)
        }
        screen.click(R.id.stopBtn)
        settle()
        assertEquals(2, server.requestCount)
    }

    @Test
    @Config(shadows = [DeviceTraffic::class])
    fun speedAndTrafficComeFromTheCountersAndTheTotalIsKept() {
        serve()
        // The fake counter starts at 1000 bytes; raising it by 3 MiB shows 3.00MB of session
        // traffic, so the value read at start is subtracted.
        DeviceTraffic.bytes = 1000
        val screen = launch()
        screen.startUrl()
        DeviceTraffic.bytes = 1000 + 3L * 1024 * 1024
        waitFor("the traffic") { screen.text(R.id.currentTrafficTv) == "本次流量：3.00MB" }
        assertTrue(screen.text(R.id.currentSpeedTv).matches(Regex("当前速度：\\d+\\.\\d\\d(B|KB|MB)/s")))

        screen.finish()
        // The session traffic is added to the saved total, which a relaunch shows.
        assertEquals("总流量：3.00MB", launch().text(R.id.totalTrafficTv))
    }

    @Test
    @Config(shadows = [DeviceTraffic::class])
    fun theTrafficCapStopsTheConnectionAndClearsItsField() {
        serve()
        DeviceTraffic.bytes = 0
        val screen = launch()
        // A lone dot is typed first to check that the cap field takes it without failing; then the
        // value 1 is typed, and the 2 GiB counter value below is past that cap.
        screen.type(R.id.maxTrafficEt, ".")
        screen.type(R.id.maxTrafficEt, "1")
        screen.startUrl()
        DeviceTraffic.bytes = 2L * 1024 * 1024 * 1024
        waitFor("the cap") { screen.text(R.id.maxTrafficEt).isEmpty() }
        // Reaching the cap clears the field, resets maxTraffic to 0.0 and gives the controls back.
        assertEquals(0.0, screen.maxTraffic, 0.0)
        assertTrue(screen.enabled(R.id.startBtn))
        assertFalse(screen.isConnecting)
    }

    @Test
    fun aSpeedUnderTheThresholdRestartsTheDownloadAndTheUnitToggles() {
        // 256 KB sent in 16 KB steps 50 ms apart keeps one download running for about 800 ms, long
        // enough for a speed to be shown.
        serve(ByteArray(1 shl 18), chunkMillis = 50)
        val screen = launch()
        screen.click(R.id.reconnectSpeedBtn)
        assertEquals("MB/s", screen.text(R.id.reconnectSpeedBtn))
        screen.click(R.id.reconnectSpeedBtn)
        assertEquals("KB/s", screen.text(R.id.reconnectSpeedBtn))
        // An empty field keeps the saved threshold.
        screen.type(R.id.reconnectSpeedEt, "")
        screen.startUrl()
        waitFor("the speed") { screen.text(R.id.currentSpeedTv).endsWith("/s") }
        val before = server.requestCount

        // Runs the speed check once by hand rather than waiting for its timer; the reconnect count
        // and a new request show that it restarted the download.
        screen.CheckSpeedTimerTask().run()
        waitFor("the reconnect") { screen.text(R.id.reconnectTimesTv) == "重连次数：1" }
        waitFor("a new download") { server.requestCount > before }
        assertTrue(screen.isConnecting)
    }

    /**
     * The most recent popup window the app showed.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun theHistoryPopupPicksDeletesAndOffersANewUrl() {
        val urls = listOf("http://localhost/a", "http://localhost/b")
        SPUtils.getInstance().put("custom_urls", urls.toSet())
        val screen = launch()
        // Moving focus off the URL field and back opens the history popup; the list is measured
        // and laid out by hand so its rows exist as children.
        fun rows(): RecyclerView {
            screen.findViewById<EditText>(R.id.connectUrlEt).apply { clearFocus(); requestFocus() }
            idle()
            val popup = popup()
            assertTrue(popup.isShowing)
            return popup.contentView.findViewById<RecyclerView>(R.id.popup_window_rv).apply {
                measure(1000, 1000)
                layout(0, 0, 1000, 1000)
            }
        }
        val picked = rows().getChildAt(0)
        val pickedUrl = picked.findViewById<android.widget.TextView>(R.id.item_rv_url_tv).text.toString()
        // Picking a row copies its URL into the field and closes the popup.
        picked.performClick()
        assertEquals(pickedUrl, screen.text(R.id.connectUrlEt))
        assertFalse(popup().isShowing)

        rows().getChildAt(0).findViewById<Button>(R.id.item_rv_delete_btn).performClick()
        // The first row is the picked URL, so deleting it leaves only the other URL in the saved
        // set.
        assertEquals(urls.toSet() - pickedUrl, SPUtils.getInstance().getStringSet("custom_urls"))

        rows()
        popup().contentView
            .findViewById<Button>(R.id.popup_window_new_url_btn).performClick()
        // The new-URL button empties the field and enables it.
        assertEquals("", screen.text(R.id.connectUrlEt))
        assertTrue(screen.enabled(R.id.connectUrlEt))

        screen.finish()
        launch()
        // The deletion survives a relaunch.
        assertEquals(urls.toSet() - pickedUrl, SPUtils.getInstance().getStringSet("custom_urls"))
    }

    @Test
    fun ringingIsHandledAndTheEndOfACallRestartsARunningConnection() {
        serve(ByteArray(1 shl 18), chunkMillis = 50)
        val screen = launch()
        screen.startUrl()
        val phone = shadowOf(screen.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Ringing alone changes nothing: the connection keeps running and no reconnect is counted.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086")
        idle()
        assertTrue(screen.isConnecting)
        assertEquals("", screen.text(R.id.reconnectTimesTv))

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        // A return to idle restarts the running connection, counted as reconnect 1.
        waitFor("the restart") { screen.text(R.id.reconnectTimesTv) == "重连次数：1" }
        assertTrue(screen.isConnecting)
    }

    @Test
    fun keepsAwakeMovesBackOnBackAndHidesTheKeyboardOnATouchOutside() {
        val controller = launchController(MainActivity::class.java)
        val screen = controller.get()
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        val field = screen.findViewById<EditText>(R.id.connectUrlEt)
        field.requestFocus()
        shadowOf(screen).setCurrentFocus(field)
        val keyboard = screen.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(field, 0)
        // A touch at (-5, -5), outside the focused field, hides the soft keyboard.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -5f, -5f, 0))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        // Back moves the task to the background instead of finishing the activity.
        screen.onBackPressed()
        assertTrue(shadowOf(screen).isTaskMovedToBack)
        assertFalse(screen.isFinishing)
        // Destroying the activity releases its wake lock.
        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }
}
