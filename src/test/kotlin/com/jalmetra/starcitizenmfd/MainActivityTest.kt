/*
 * Robolectric tests that run MainActivity against a fake host in the same process: a loopback UDP
 * socket on 7368 answers the discovery datagrams, and a ServerSocket on 7368 accepts the TCP link.
 * Each test calls the bridge's onPageReady to start discovery, then uses pageCalls to run the main
 * looper and collect the page scripts in order, and reads what arrives on the accepted socket.
 * JUnit builds a new instance for each test, so every test gets a fresh activity and sockets, and
 * tearDown frees port 7368 for the next one.
 */
package com.jalmetra.starcitizenmfd

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = launch()
    private val activity = controller.get()
    private val udp = DatagramSocket(7368, InetAddress.getLoopbackAddress())
    /**
     * This stays null until a test opens it, so connect attempts made before then fail.
     */
    private var server: ServerSocket? = null

    /** Plays the PC host's discovery side: the n-th datagram (from 0) gets reply(n). */
    private fun answerDiscovery(reply: (Int) -> String) = thread(isDaemon = true) {
        // runCatching ends the loop quietly when tearDown closes udp. It also swallows a failed
        // assertion in this thread, which stops the replies instead of failing the test.
        runCatching {
            for (n in 0..Int.MAX_VALUE) {
                // The buffer holds 64 bytes, so a longer datagram is cut short and fails the check
                // below.
                val packet = DatagramPacket(ByteArray(64), 64)
                udp.receive(packet)
                assertEquals("SC_MFD_DISCOVERY", String(packet.data, 0, packet.length))
                val answer = reply(n).toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }

    /**
     * The server is opened before replies start, so the first connect succeeds. The 5 s timeout
     * makes a missing HELLO fail rather than hang.
     */
    private fun connect(): Socket {
        server = ServerSocket(7368)
        answerDiscovery { "SC_MFD_HOST_HERE" }
        bridge(activity).onPageReady()
        assertTrue(CONNECTED in pageCalls(activity, 15_000, CONNECTED))
        return server!!.accept().apply { soTimeout = 5_000; assertEquals(HELLO, read(HELLO.length)) }
    }

    /**
     * readNBytes blocks until length bytes arrive or the stream ends. At the end of the stream it
     * returns fewer bytes.
     */
    private fun Socket.read(length: Int) = String(getInputStream().readNBytes(length))

    @After
    fun tearDown() {
        udp.close()
        server?.close()
        // destroyClosesTheLink has already destroyed the activity.
        if (!activity.isDestroyed) controller.destroy()
    }

    @Test
    fun startShowsTheBundledPageWithTheBridge() {
        val webView = webView(activity)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is MainActivity.WebAppInterface)
        val page = activity.assets.open("index.html").reader().readText()
        assertTrue("Android.onPageReady()" in page && "Android.sendData(" in page)
    }

    @Test
    fun discoveryTakesOnlyTheExactReplyAndRetriesAFailedConnect() {
        // Reply 0 is not exact, so the activity scans again. Reply 1 is found, but no server
        // exists yet, so the TCP connect fails and is retried. Datagram 2 opens the server before
        // answering, which gives FOUND and then CONNECTED.
        answerDiscovery { n ->
            if (n == 2) server = ServerSocket(7368)
            if (n == 0) "SC_MFD_HOST_THERE" else "SC_MFD_HOST_HERE"
        }
        bridge(activity).onPageReady()
        assertEquals(
            listOf(SCANNING, SCANNING, FOUND, "addLog('TCP Failed. Retrying...', 'error')", SCANNING, FOUND, CONNECTED),
            pageCalls(activity, 20_000, CONNECTED)
        )
        assertEquals(HELLO, server!!.accept().read(HELLO.length))
    }

    @Test
    fun sendReachesTheHostOnlyOnceConnected() {
        bridge(activity).sendData("{\"early\":1}")
        val link = connect()
        bridge(activity).sendData("{\"late\":2}")
        // The late message is exactly 10 bytes, so reading 10 shows that the early one was
        // dropped, not queued.
        assertEquals("{\"late\":2}", link.read(10))
    }

    @Test
    fun lostLinkIsReportedOnceAndTheHostFoundAgain() {
        connect().close()
        server!!.close()
        val calls = mutableListOf<String>()
        // Sends are retried, up to 50 rounds of 200 ms, until a write fails and LOST is logged.
        repeat(50) {
            if (LOST !in calls) {
                bridge(activity).sendData("{}")
                calls += pageCalls(activity, 200, LOST)
            }
        }
        // A send made while no server exists must not log LOST a second time.
        bridge(activity).sendData("{}")
        calls += pageCalls(activity, 1_000, CONNECTED)
        server = ServerSocket(7368)
        calls += pageCalls(activity, 15_000, CONNECTED)
        assertEquals(1, calls.count { it == LOST })
        assertTrue(CONNECTED in calls)
        assertEquals(HELLO, server!!.accept().read(HELLO.length))
    }

    @Test
    fun destroyClosesTheLink() {
        val link = connect()
        controller.destroy()
        assertEquals(-1, link.getInputStream().read())
    }

    /**
     * pageCalls compares these by exact text, so any change in the activity's wording fails the
     * tests.
     */
    companion object {
        const val HELLO = "HELLO_MFD_CLIENT"
        const val SCANNING = "addLog('Scanning for Host...', 'info')"
        const val FOUND = "addLog('Host found: 127.0.0.1', 'success')"
        const val CONNECTED = "onHostConnected()"
        const val LOST = "addLog('Connection Lost. Reconnecting...', 'error')"
    }
}
