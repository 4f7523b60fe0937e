/*
 * Hosts a full-screen WebView page from the app's assets and links it to a host on the local
 * network. Once the page calls onPageReady, a coroutine loop sends a UDP discovery datagram on
 * PORT and waits for a matching reply. It then opens a TCP connection to the address that replied
 * and writes a greeting. Strings the page passes to sendData are written to that stream one at a
 * time, and a write failure clears the connection and restarts scanning. Status goes back to the
 * page through evaluateJavascript calls to addLog and onHostConnected.
 */
package com.jalmetra.starcitizenmfd

import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var tcpSocket: Socket? = null
    private var outputStream: OutputStream? = null
    private val PORT = 7368
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * At most one send coroutine runs at a time, so the bytes of two messages are not interleaved
     * on the shared stream.
     */
    private val sendDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Set true only after connectTcp succeeds and reset by a failed send; both the scan loop and
     * startAutoScan stop while it is true.
     */
    private var isConnected = false

    // 扫描任务引用，用于精确控制取消
    private var scanJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the page draw under the system bars, which hideSystemUI then hides.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        webView = WebView(this)
        setContentView(webView)

        hideSystemUI()
        setupWebView()

        // 加载本地 H5 (等待 onPageReady 回调开始逻辑)
        webView.loadUrl("file:///android_asset/index.html")
    }

    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // 适配屏幕
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Exposes WebAppInterface to the page's JavaScript under the name Android.
        webView.addJavascriptInterface(WebAppInterface(), "Android")

        webView.webViewClient = WebViewClient()
    }

    private fun hideSystemUI() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun updateWebLog(msg: String, type: String = "info") {
        runOnUiThread {
            // The message is embedded in a single-quoted JavaScript string literal, so single
            // quotes are backslash-escaped first.
            val escapedMsg = msg.replace("'", "\\'")
            webView.evaluateJavascript("addLog('$escapedMsg', '$type')", null)
        }
    }

    // --- 核心逻辑：可靠的持续扫描 ---
    private fun startAutoScan() {
        // 已连接则不再启动扫描
        if (isConnected) return

        // 取消旧的扫描任务（如果有）
        scanJob?.cancel()

        // With no host answering, each pass takes about 3.5 s: up to 1.5 s of receive timeout plus
        // the 2 s delay.
        scanJob = scope.launch {
            while (isActive && !isConnected) {
                updateWebLog("Scanning for Host...", "info")

                // 广播发现主机，最多阻塞 1.5 秒
                val ip = scanForHost()

                if (ip != null) {
                    updateWebLog("Host found: $ip", "success")
                    if (connectTcp(ip)) {
                        isConnected = true
                        // 通知 H5 已连接
                        runOnUiThread { webView.evaluateJavascript("onHostConnected()", null) }
                        // 连接建立，退出循环，不再扫描
                        break
                    } else {
                        updateWebLog("TCP Failed. Retrying...", "error")
                        delay(2000)
                    }
                } else {
                    // 主动等待，避免空转：挂起 2 秒后重试
                    delay(2000)
                }
            }
        }
    }

private fun scanForHost(): String? {
    var socket: DatagramSocket? = null
    return try {
        socket = DatagramSocket()
        socket.broadcast = true
        // 接收超时 1.5 秒
        socket.soTimeout = 1500

        val sendData = "SC_MFD_DISCOVERY".toByteArray()

        // The target comes from the "discovery_address" intent extra, or is the limited broadcast
        // address when that extra is absent. The same PORT is used for the later TCP connection.
        socket.send(DatagramPacket(sendData, sendData.size, InetAddress.getByName(intent.getStringExtra("discovery_address") ?: "255.255.255.255"), PORT))

        val buffer = ByteArray(4096)
        val packet = DatagramPacket(buffer, buffer.size)
        socket.receive(packet) // 最多阻塞 1.5 秒，超时抛异常

        // Only an exact payload match counts, and the host IP is taken from the reply's source
        // address. Any other payload yields null, just as a timeout or socket error does in the
        // catch.
        String(packet.data, 0, packet.length).takeIf { it == "SC_MFD_HOST_HERE" }
            ?.let { packet.address.hostAddress }
    } catch (e: Exception) {
        null
    } finally {
        socket?.close()
    }
}

    private fun connectTcp(ip: String): Boolean {
        return try {
            // Blocks the IO coroutine while connecting, and the greeting is written as soon as the
            // connection is made.
            tcpSocket = Socket(ip, PORT)
            outputStream = tcpSocket!!.getOutputStream()
            outputStream?.write("HELLO_MFD_CLIENT".toByteArray())
            outputStream?.flush()
            true
        } catch (e: Exception) {
            Log.e("Connection", "TCP Error: ${e.message}")
            // Clearing outputStream makes sendTcpMessage drop messages until a later connection
            // succeeds.
            try { tcpSocket?.close() } catch (e2: Exception) {}
            outputStream = null
            false
        }
    }

    private fun sendTcpMessage(msg: String) {
        // Messages sent while disconnected are discarded, not queued.
        if (outputStream == null) return
        scope.launch(sendDispatcher) {
            try {
                outputStream?.write(msg.toByteArray())
                outputStream?.flush()
            } catch (e: Exception) {
                Log.e("Connection", "Send failed: ${e.message}")
                // State is cleared before startAutoScan runs, because that method returns at once
                // while isConnected is true.
                isConnected = false
                outputStream = null
                try { tcpSocket?.close() } catch (e2: Exception) {}

                // 断开后，立即通知并重启扫描
                updateWebLog("Connection Lost. Reconnecting...", "error")
                startAutoScan()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            tcpSocket?.close()
            // Cancelling the scope ends the scan loop and any pending sends.
            scope.cancel()
        } catch (e: Exception) { e.printStackTrace() }
    }

    // --- JS 交互接口 ---
    inner class WebAppInterface {
        @JavascriptInterface
        fun sendData(json: String) {
            // Called on the WebView's bridge thread, and it only launches a coroutine, so it does
            // not block the page.
            sendTcpMessage(json)
        }

        // H5 加载完毕后调用此方法，我们才开始扫描
        @JavascriptInterface
        fun onPageReady() {
            Log.d("MFD", "H5 Page is ready, starting scan...")
            // A repeated call cancels the running scan and starts a new one, unless a connection
            // already exists.
            startAutoScan()
        }
    }
}
