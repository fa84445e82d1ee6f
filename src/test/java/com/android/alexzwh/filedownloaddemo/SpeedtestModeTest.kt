/*
 * Tests the two speed-test modes against the local server. Its address reaches SpeedtestInterface
 * through a system property, which is cleared after each test. A started mode must run test after
 * test until Stop. An unreachable server or an error response must show an error toast and leave
 * the screen ready to start again.
 */
package com.android.alexzwh.filedownloaddemo

import cn.lezhi.speedtest.stsdk.SpeedtestInterface
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeedtestModeTest : AppTest() {

    @After
    fun forgetServer() {
        System.clearProperty(SpeedtestInterface.SERVER_PROPERTY)
    }

    /** A speedtest server that sends what a download asks for and takes what an upload sends. */
    private fun serveSpeedtests() {
        server.dispatcher = object : Dispatcher() {
            // Download paths get SIZE bytes; any other request is answered with the size of the
            // body it sent.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/download")) MockResponse().setBody(okio.Buffer().write(ByteArray(SpeedtestInterface.SIZE)))
                else MockResponse().setBody(request.bodySize.toString())
        }
        // The server URL without its trailing slash is the address the interface reads.
        System.setProperty(SpeedtestInterface.SERVER_PROPERTY, server.url("").toString().trimEnd('/'))
    }

    private fun testsRunUntilStop(mode: Int, path: String) {
        serveSpeedtests()
        val screen = launch()
        screen.click(mode)
        screen.click(R.id.startBtn)
        // Two requests show that a second test followed the first.
        waitFor("a second test") { server.requestCount >= 2 }
        assertFalse(screen.enabled(R.id.startBtn))

        screen.click(R.id.stopBtn)
        // Stop lets the running test end, after which the screen reports that it is not
        // connecting.
        waitFor("the running test to end") { screen.text(R.id.currentSpeedTv) == "当前速度：不在连接中" }
        assertTrue(screen.enabled(R.id.startBtn))
        assertFalse(screen.isConnecting)
        val tests = server.requestCount
        settle()
        // No test starts after Stop.
        assertEquals(tests, server.requestCount)
        // The first recorded request shows that the mode used the expected path.
        assertTrue(server.takeRequest().path!!.startsWith(path))
    }

    @Test
    fun downloadTestsFollowOneAnotherUntilStop() = testsRunUntilStop(R.id.speedtestDownloadRadioBtn, "/download")

    @Test
    fun uploadTestsFollowOneAnotherUntilStop() = testsRunUntilStop(R.id.speedtestUploadRadioBtn, "/upload")

    @Test
    fun anUnreachableServerShowsTheErrorAndNothingRuns() {
        // Starting and then shutting down the server gives an address that refuses connections.
        server.start()
        System.setProperty(SpeedtestInterface.SERVER_PROPERTY, server.url("").toString().trimEnd('/'))
        server.shutdown()
        val screen = launch()
        screen.click(R.id.speedtestDownloadRadioBtn)
        screen.click(R.id.startBtn)
        waitFor("the error") { toast()?.startsWith("speedtest异常：") == true }
        assertTrue(screen.enabled(R.id.startBtn))
        assertFalse(screen.isConnecting)
    }

    @Test
    fun anErrorDuringATestStopsAndTheNextStartRunsUntilStop() {
        // The response code starts at 500 and is switched to 200 later; it is atomic because the
        // dispatcher runs on server threads.
        val answer = java.util.concurrent.atomic.AtomicInteger(500)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(answer.get())
        }
        System.setProperty(SpeedtestInterface.SERVER_PROPERTY, server.url("").toString().trimEnd('/'))
        val screen = launch()
        screen.click(R.id.speedtestUploadRadioBtn)
        screen.click(R.id.startBtn)
        waitFor("the error") { toast()?.startsWith("speedtest异常：") == true }
        assertFalse(screen.isConnecting)
        assertTrue(screen.enabled(R.id.startBtn))

        // A Stop while no test runs, then Start: the tests follow one another.
        answer.set(200)
        // A Stop while nothing runs must not keep the next Start from repeating tests; with the
        // first failed request counted, three requests mean at least two tests after the restart.
        screen.click(R.id.stopBtn)
        screen.click(R.id.startBtn)
        waitFor("a third test") { server.requestCount >= 3 }
    }
}
