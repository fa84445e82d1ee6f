/*
 * Tests rules that need no screen flow: NetworkUtils speed and traffic formatting, the
 * OkHttpDownloader messages for the app's own apk and for other URLs, the gzip interceptor, and
 * the unit-by-unit comparison in MainActivity's speed check. The downloader test keeps a copy of
 * every message its main-looper handler receives and waits on that list.
 */
package com.android.alexzwh.filedownloaddemo

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.android.alexzwh.filedownloaddemo.activity.MainActivity
import com.android.alexzwh.filedownloaddemo.utils.NetworkUtils
import com.android.alexzwh.filedownloaddemo.utils.VersionUtils
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.zip.GZIPInputStream

class RulesTest : AppTest() {

    @Test
    fun speedAndTrafficChangeUnitAtTheirBoundaries() {
        // Speed is bytes over elapsed time, with the unit stepping up at 1024: 2048 bytes in 500
        // ms is 4096 B/s, shown as 4.0 KB/s.
        fun speed(bytes: Long, millis: Long) = NetworkUtils.getMobileSpeed(trafficNow = 5000 + bytes, trafficLast = 5000, timeNow = 9000 + millis, timeLast = 9000)
        assertEquals(1023.0 to "B/s", speed(1023, 1000))
        assertEquals(1.0 to "KB/s", speed(1024, 1000))
        assertEquals(4.0 to "KB/s", speed(2048, 500))
        assertEquals(1.0 to "MB/s", speed(1L shl 20, 1000))
        // Traffic keeps two decimals and steps by 1024 up to TB: 3 × 2^19 bytes is 1.5 MiB, shown
        // as 1.50MB.
        assertEquals(
            listOf("1023.00B", "1.00KB", "1.50MB", "1.00GB", "2.00TB"),
            listOf(1023L, 1024L, 3L shl 19, 1L shl 30, 2L shl 40).map { NetworkUtils.getTrafficString(it) }
        )
    }

    @Test
    fun theDownloaderSavesTheApkWithProgressReadsOtherUrlsReportsMalformedOnesAndStops() {
        val apk = ByteArray(50_000) { (it % 251).toByte() }
        serve(apk)
        val got = mutableListOf<Message>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The message is copied because the looper recycles the original after
                // handleMessage returns.
                got += Message.obtain(msg)
            }
        }
        // Pointing APK_URL at the server makes this download the app's own apk, which is saved to
        // localApkFile and reported with progress.
        VersionUtils.APK_URL = server.url("/app.apk").toString()
        OkHttpDownloader(VersionUtils.APK_URL, handler).startDownload()
        waitFor("the apk") { got.any { it.what == OkHttpDownloader.MSG_OKHTTP_APK_FINISH } }
        assertArrayEquals(apk, VersionUtils.localApkFile.readBytes())
        // Progress messages have what 0 and must rise strictly, ending at exactly 100.
        val progress = got.filter { it.what == 0 }.map { it.data.getDouble("progress") }
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a < b })
        assertEquals(100.0, progress.last(), 0.0)

        got.clear()
        OkHttpDownloader(server.url("/other").toString(), handler).startDownload()
        waitFor("the other file") { got.any { it.what == OkHttpDownloader.MSG_OKHTTP_FINISH } }
        // A URL other than APK_URL gets only a finish message and no progress.
        assertTrue(got.none { it.what == 0 })

        got.clear()
        val malformed = OkHttpDownloader(null, handler)
        // An ftp URL fails before any request: two messages with what -1 arrive, and the request
        // count stays at 2.
        malformed.mDownloadUrl = "ftp://localhost/file"
        malformed.startDownload()
        idle()
        assertEquals(listOf(-1, -1), got.map { it.what })
        assertEquals(2, server.requestCount)

        serve(ByteArray(1 shl 20), chunkMillis = 50)
        got.clear()
        val downloader = OkHttpDownloader(server.url("/big").toString(), handler)
        downloader.startDownload()
        waitFor("the request") { server.requestCount == 3 }
        // Stopping while the 1 MiB body trickles in clears call, and no message arrives
        // afterwards.
        downloader.stopDownload()
        assertNull(downloader.call)
        Thread.sleep(300)
        idle()
        assertTrue(got.isEmpty())
    }

    @Test
    fun theGzipInterceptorCompressesBodiesOnly() {
        serve()
        val client = OkHttpClient.Builder().addInterceptor(GzipRequestInterceptor()).build()
        fun send(request: Request.Builder) = client.newCall(request.url(server.url("/")).build()).execute().close()
        // A POST without Content-Encoding arrives gzip-encoded, and unzipping it restores the
        // text.
        send(Request.Builder().post(RequestBody.create(MediaType.get("text/plain"), "你好")))
        val posted = server.takeRequest()
        assertEquals("gzip", posted.getHeader("Content-Encoding"))
        assertEquals("你好", GZIPInputStream(posted.body.inputStream()).reader().readText())

        // A GET without a body, and a body already marked identity, are both sent as they are.
        send(Request.Builder())
        assertNull(server.takeRequest().getHeader("Content-Encoding"))
        send(Request.Builder().header("Content-Encoding", "identity").post(RequestBody.create(MediaType.get("text/plain"), "你好")))
        assertEquals("你好", server.takeRequest().body.readUtf8())
    }

    @Test
    fun theSpeedCheckComparesUnitByUnit() {
        val screen = launch()
        // Sets the private speed fields by reflection and runs the check once; a changed reconnect
        // count means the download was restarted.
        fun restarts(current: Pair<Double, String>, threshold: Pair<Double, String>): Boolean {
            mapOf("currentSpeed" to current, "reConnectSpeed" to threshold).forEach { (name, value) ->
                MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.set(screen, value)
            }
            val before = screen.text(R.id.reconnectTimesTv)
            screen.CheckSpeedTimerTask().run()
            idle()
            return screen.text(R.id.reconnectTimesTv) != before
        }
        // 500 B/s against 100 KB/s: a smaller unit restarts whatever the numbers.
        assertTrue(restarts(500.0 to "B/s", 100.0 to "KB/s"))
        assertTrue(restarts(50.0 to "KB/s", 100.0 to "KB/s"))
        assertFalse(restarts(150.0 to "KB/s", 100.0 to "KB/s"))
        // 1 MB/s against 100 KB/s: a larger unit does not restart.
        assertFalse(restarts(1.0 to "MB/s", 100.0 to "KB/s"))
        // 900 KB/s is below 2 MB/s even though 900 > 2; the numbers are compared only within the
        // same unit.
        assertTrue(restarts(900.0 to "KB/s", 2.0 to "MB/s"))
        assertTrue(restarts(1.5 to "MB/s", 2.0 to "MB/s"))
        assertFalse(restarts(3.0 to "MB/s", 2.0 to "MB/s"))
    }
}
