package com.movie.yqs.video.detail

import android.os.Looper
import com.hjq.toast.Toaster
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

fun startStubs() {
    StubServer.server
    Toaster.init(RuntimeEnvironment.getApplication())
}

/**
 * Runs the main looper until [done] holds, for 5 s at most.
 */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        val held = done()
        shadowOf(Looper.getMainLooper()).idle()
        if (held) return
        Thread.sleep(10)
    }
    fail("timed out")
}
