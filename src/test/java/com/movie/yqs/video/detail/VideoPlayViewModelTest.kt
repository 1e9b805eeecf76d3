/*
 * Tests VideoPlayViewModel on the Robolectric main looper against StubServer. Each test builds a
 * view model and starts its requests. It then waits with waitFor, or idles the looper, until the
 * expected LiveData, field or toast appears. VipChecker.vip is global; load and some tests set it,
 * and tearDown resets it.
 */
package com.movie.yqs.video.detail

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import androidx.lifecycle.viewModelScope
import com.movie.yqs.my.PlaybackHistory
import com.movie.yqs.my.VipChecker
import com.movie.yqs.net.entity.EpInfoBean
import com.movie.yqs.net.entity.VideoPlaybackInfo
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class VideoPlayViewModelTest {
    private val media = "https://media.example/"

    @Before
    fun setUp() = startStubs()

    @After
    fun tearDown() {
        VipChecker.vip = false
    }

    /**
     * Loads videoId with ep id -1 from position 0 and returns once playUrl is non-empty. vip is
     * set before loadVideo, so the membership is in place when loading starts.
     */
    private fun load(videoId: Int, vip: Boolean = false): VideoPlayViewModel {
        VipChecker.vip = vip
        val viewModel = VideoPlayViewModel()
        viewModel.loadVideo(videoId, -1, 0)
        waitFor { viewModel.playUrl.isNotEmpty() }
        return viewModel
    }

    /**
     * Emits one (position, duration) pair from the view model's scope. It then idles the main
     * looper so that collectors there handle the pair before the caller checks.
     */
    private fun emitProgress(viewModel: VideoPlayViewModel, position: Long, duration: Long) {
        viewModel.viewModelScope.launch { viewModel.progressFlow.emit(Pair(position, duration)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads a video's saved entry under the read lock that PlaybackHistory asks callers to hold;
     * the result is null when there is no entry.
     */
    private fun history(videoId: Int) =
        PlaybackHistory.lock.readLock().withLock { PlaybackHistory.getAll().find { it.videoId == videoId } }

    @Test
    fun loadVideoFillsTheScreenAndPicksTheLineByMembership() {
        val viewModel = load(1)
        assertEquals("长夜", viewModel.videoName.value)
        assertEquals(42, viewModel.commentCountLiveData.value)
        assertEquals(View.VISIBLE, viewModel.finishedBadge.value)
        assertEquals(listOf<Any>(2024, "大陆", "剧情", "悬疑"), viewModel.infoTags.value)
        assertEquals(listOf("@林一", "@周二"), viewModel.actorListLiveData.value)
        assertEquals(listOf("@陈三"), viewModel.directorListLiveData.value)
        assertEquals(0, viewModel.playerIndex)
        assertEquals(media + "101/sd.m3u8", viewModel.playUrl)
        assertEquals(0, viewModel.playPositionLiveData.value)

        // The same video for a VIP user gets player index 1 and its hd address, so the line
        // follows membership.
        val vip = load(1, vip = true)
        assertEquals(1, vip.playerIndex)
        assertEquals(media + "201/hd.m3u8", vip.playUrl)
    }

    @Test
    fun loadVideoFailures() {
        // Video 2 ends with noPlayersLiveData true. An unknown id ends with loadFailed true and
        // the failure toast.
        val noLines = VideoPlayViewModel()
        noLines.loadVideo(2, -1, 0)
        waitFor { noLines.noPlayersLiveData.value == true }

        val unknown = VideoPlayViewModel()
        unknown.loadVideo(99, -1, 0)
        waitFor { unknown.loadFailed.value == true }
        assertEquals("视频加载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getVideoPlayUrlSwitchesLineAndEpisode() {
        val viewModel = load(1)
        // getVideoPlayUrl(1, 1) switches episode. The wait needs both the new address and position
        // index 1, and epId is 202 afterwards.
        viewModel.getVideoPlayUrl(1, 1)
        waitFor { viewModel.playUrl == media + "202/sd.m3u8" && viewModel.playPositionLiveData.value == 1 }
        assertEquals(202, viewModel.epId)
    }

    @Test
    fun resolutionRules() {
        val viewModel = VideoPlayViewModel()
        viewModel.epDetailList = arrayListOf(
            EpInfoBean("sd", "标清", false), EpInfoBean("fhd", "蓝光", true), EpInfoBean("hd", "高清", false)
        )
        assertEquals("fhd", viewModel.pickResolution())
        viewModel.resolution = "sd"
        assertEquals("sd", viewModel.pickResolution())
        assertEquals("标清", viewModel.resolutionLabel())
        VipChecker.vip = true
        viewModel.resolution = "4k"
        assertEquals("hd", viewModel.pickResolution())
        viewModel.epDetailList = arrayListOf(EpInfoBean("fhd", "蓝光", true))
        assertEquals("sd", viewModel.pickResolution())
        assertEquals("高清", viewModel.resolutionLabel())
    }

    @Test
    fun progressIsSavedAndResumed() {
        // After the switch to episode 202, 3000 of 60000 updates currentProgress but is still
        // unsaved 50 ms later, while 20000 of 60000 is saved. A fresh load then resumes on that
        // line, episode and address.
        val viewModel = load(3)
        viewModel.getVideoPlayUrl(1, 1)
        waitFor { viewModel.playPositionLiveData.value == 1 }
        emitProgress(viewModel, 3_000, 60_000)
        assertEquals(3_000, viewModel.currentProgress)
        Thread.sleep(50)
        assertNull(history(3))
        emitProgress(viewModel, 20_000, 60_000)
        waitFor { history(3) != null }
        assertEquals(VideoPlaybackInfo(3, 202, 20_000, 60_000), history(3))

        val resumed = load(3)
        assertEquals(1, resumed.playerIndex)
        assertEquals(1, resumed.epIndex)
        assertEquals(media + "202/sd.m3u8", resumed.playUrl)
    }

    @Test
    fun connectTvCodeRetriesAndTellsTheUser() {
        val viewModel = VideoPlayViewModel()
        viewModel.connectTvCode("8848")
        waitFor { ShadowToast.getTextOfLatestToast() == "电视已连接" }
        // Code 8848 connects. Code 0000 fails, and three requests reach the server for it, the
        // first try and two retries, before the failure toast.
        val before = StubServer.server.requestCount
        viewModel.connectTvCode("0000")
        waitFor { ShadowToast.getTextOfLatestToast() == "电视连接失败" }
        assertEquals(3, StubServer.server.requestCount - before)
    }

    @Test
    fun watermarkShowsOnlyForUsersWhoAreNotVip() {
        // Both users fetch the watermark. After that, one progress emit at 1000 yields a pair only
        // for the non-VIP user.
        fun watermarks(vip: Boolean): List<Pair<String, Long>> {
            val viewModel = load(1, vip)
            waitFor { viewModel.watermark != null }
            val shown = arrayListOf<Pair<String, Long>>()
            viewModel.viewModelScope.launch { viewModel.watermarkFlow.collect { shown.add(it) } }
            emitProgress(viewModel, 1_000, 20_000)
            return shown
        }
        assertEquals(listOf(Pair("yqs 影视", 1_000L)), watermarks(false))
        assertEquals(listOf<Pair<String, Long>>(), watermarks(true))
    }

    @Test
    fun danmakuOfTheEpisodeArePublished() {
        val viewModel = load(1)
        // Danmaku of the loaded episode reach danmakuLiveData in the order served.
        waitFor { viewModel.danmakuLiveData.value != null }
        assertEquals(listOf("第1集开始了", "好看"), viewModel.danmakuLiveData.value!!.map { it.content })
    }

    @Test
    fun errorInfoMapsEachGroupAndTheExtra() {
        // errorInfo is called through a function reference with what and extra. With what 1, the
        // extra chooses between a named type and a description that holds both numbers.
        val info = VideoPlayViewModel::errorInfo
        assertEquals("MEDIA_IO_ERROR", info(MediaPlayer.MEDIA_ERROR_IO, 0).type)
        assertEquals("IO_NETWORK_CONNECTION_FAILED", info(2002, 0).type)
        assertEquals("PARSING_CONTAINER_MALFORMED", info(3001, 0).type)
        assertEquals("DECODING_FAILED", info(4003, 0).type)
        assertEquals("MEDIA_TIMED_OUT", info(MediaPlayer.MEDIA_ERROR_TIMED_OUT, 0).type)
        assertEquals("SERVER_DIED", info(1, MediaPlayer.MEDIA_ERROR_SERVER_DIED).type)
        assertEquals("其他错误 (what=1, extra=7)", info(1, 7).description)
    }
}
