package com.android.alexzwh.filedownloaddemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OldScreenTest : AppTest() {

    @Test
    fun theOlderScreenDownloadsACustomUrlAgainAndAgainAndStops() {
        serve(ByteArray(1 shl 18), chunkMillis = 30)
        val screen = launch(MainActivity::class.java)
        assertEquals("版本：1.0", screen.text(R.id.versionTv))
        screen.click(R.id.customRadioBtn)
        assertTrue(screen.enabled(R.id.downloadUrlEt))
        assertEquals("", screen.text(R.id.downloadUrlEt))

        screen.type(R.id.downloadUrlEt, server.url("/file").toString())
        screen.click(R.id.startBtn)
        waitFor("repeated downloads") { server.requestCount >= 2 }
        assertTrue(screen.text(R.id.beginTimeTv).startsWith("开始时间："))
        assertFalse(screen.enabled(R.id.startBtn) || screen.enabled(R.id.customRadioBtn))

        Thread.sleep(100)
        screen.click(R.id.stopBtn)
        assertEquals("当前速度：不在下载中", screen.text(R.id.currentSpeedTv))
        assertTrue(screen.enabled(R.id.startBtn))
        val downloads = server.requestCount
        settle()
        assertEquals(downloads, server.requestCount)
    }
}
