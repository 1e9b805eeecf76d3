/*
 * Starts VideoPlayActivity under Robolectric with an Intent for video 1, episode 101 and position
 * 0. It runs the main looper until the view model has a play address, then checks the name and
 * address that StubServer serves for those ids.
 */
package com.movie.yqs.video.detail

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {
    @Test
    fun startLoadsTheVideoOfItsIntent() {
        // This must run first: it sets api.base.url, which ApiService reads on its first call.
        startStubs()
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity::class.java)
            .putExtra("video_id", 1).putExtra("ep_id", 101).putExtra("start_position", 0L)
        val viewModel = Robolectric.buildActivity(VideoPlayActivity::class.java, intent).setup().get().viewModel
        waitFor { viewModel.playUrl.isNotEmpty() }
        println("VideoPlayActivity loaded ${viewModel.videoName.value}: ${viewModel.playUrl}")
        assertEquals("长夜", viewModel.videoName.value)
        assertEquals("https://media.example/101/sd.m3u8", viewModel.playUrl)
    }
}
