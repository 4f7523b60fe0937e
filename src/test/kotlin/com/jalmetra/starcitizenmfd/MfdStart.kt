package com.jalmetra.starcitizenmfd

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The README's start, against stubs/MfdHost.java: `mvn -q test -Dtest=MfdStart -Dmessages=FILE`. */
@RunWith(RobolectricTestRunner::class)
class MfdStart {
    @Test
    fun start() {
        val controller = launch()
        bridge(controller.get()).onPageReady()
        pageCalls(controller.get(), 30_000, "onHostConnected()").forEach { println("page: $it") }
        // If -Dmessages is not given, System.getProperty returns null and File throws.
        File(System.getProperty("messages")).readLines().forEach {
            bridge(controller.get()).sendData(it)
            println("sent: $it")
            Thread.sleep(300)
        }
        controller.destroy()
    }
}

/**
 * setup takes the activity through create, start and resume.
 */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("discovery_address", "127.0.0.1")
).setup()

/**
 * This assumes the WebView is the first child of the content view; otherwise the cast throws.
 */
fun webView(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridge(activity: MainActivity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as MainActivity.WebAppInterface

/** Runs the main looper one task at a time and returns each script evaluated in the page, up to [until]. */
fun pageCalls(activity: MainActivity, timeoutMs: Long, until: String): List<String> {
    val calls = mutableListOf<String>()
    val looper = shadowOf(Looper.getMainLooper())
    val page = shadowOf(webView(activity))
    val deadline = System.currentTimeMillis() + timeoutMs
    // The loop stops at the first matching script or at the deadline and returns whatever it
    // collected, so callers check for membership.
    while (until !in calls && System.currentTimeMillis() < deadline) {
        // While the looper is idle, background threads get 10 ms to post new tasks.
        if (looper.isIdle) { Thread.sleep(10); continue }
        val before = page.lastEvaluatedJavascript
        looper.runOneTask()
        val script = page.lastEvaluatedJavascript
        // The scripts are compared by reference, so a repeated identical message such as a second
        // SCANNING still counts when it is a new string. A task that evaluates several scripts
        // records only the last one.
        if (script !== before) calls += script
    }
    return calls
}
