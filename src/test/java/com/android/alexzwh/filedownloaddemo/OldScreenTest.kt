/*
 * Covers the older screen, the MainActivity in this package rather than the one under activity,
 * which has its own ids such as customRadioBtn, downloadUrlEt and reDownloadSpeedEt. One test
 * downloads a custom URL from the local server again and again and then stops it. The other checks
 * that the preset chosen by default is requested. In that test every outbound connection goes
 * through the local server as a proxy that drops each request.
 */
package com.android.alexzwh.filedownloaddemo

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OldScreenTest : AppTest() {

    @Test
    fun theOlderScreenDownloadsACustomUrlAgainAndAgainAndStops() {
        // 256 KB in 16 KB steps 30 ms apart makes each download take about 480 ms.
        serve(ByteArray(1 shl 18), chunkMillis = 30)
        val screen = launch(MainActivity::class.java)
        assertEquals("版本：1.0", screen.text(R.id.versionTv))
        screen.click(R.id.customRadioBtn)
        assertTrue(screen.enabled(R.id.downloadUrlEt))
        assertEquals("", screen.text(R.id.downloadUrlEt))

        screen.type(R.id.downloadUrlEt, server.url("/file").toString())
        // Start still works with an empty speed field and a lone dot as the cap.
        screen.type(R.id.reDownloadSpeedEt, "")
        screen.type(R.id.maxTrafficEt, ".")
        screen.click(R.id.startBtn)
        waitFor("repeated downloads") { server.requestCount >= 2 }
        assertTrue(screen.text(R.id.beginTimeTv).startsWith("开始时间："))
        assertFalse(screen.enabled(R.id.startBtn) || screen.enabled(R.id.customRadioBtn))

        // A short pause so that Stop lands while a download runs.
        Thread.sleep(100)
        screen.click(R.id.stopBtn)
        assertEquals("当前速度：不在下载中", screen.text(R.id.currentSpeedTv))
        assertTrue(screen.enabled(R.id.startBtn))
        val downloads = server.requestCount
        // Waiting after Stop shows that no restart follows.
        settle()
        assertEquals(downloads, server.requestCount)
    }

    @Test
    fun thePresetThatIsChosenIsDownloadedAndShown() {
        val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
        server.dispatcher = object : Dispatcher() {
            // Each request line is recorded, then the connection drops, so every attempt fails.
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST).also { requests += request.requestLine }
        }
        server.start()
        // The presets' hosts are asked for only through the local server, as a proxy.
        val direct = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI goes through the local server as an HTTP proxy, so an https URL arrives as
            // a CONNECT request line.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(server.hostName, server.port)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            val screen = launch(MainActivity::class.java)
            assertTrue(screen.findViewById<android.widget.RadioButton>(R.id.radioBtn1).isChecked)
            screen.click(R.id.startBtn)
            waitFor("the small preset") { requests.any { it.startsWith("CONNECT ghost.25pp.com:443 ") } }
            assertTrue(screen.text(R.id.downloadUrlEt).startsWith("https://ghost.25pp.com/"))
            waitFor("the failure") { toast() == "下载失败！" }
            assertTrue(screen.enabled(R.id.startBtn))
        } finally {
            // The default selector is restored even if an assertion fails, so later tests connect
            // directly.
            ProxySelector.setDefault(direct)
        }
    }
}
