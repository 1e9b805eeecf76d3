package com.movie.yqs.video.detail

import com.hjq.toast.Toaster
import com.movie.yqs.base.BaseViewModel
import com.movie.yqs.my.PlaybackHistory
import com.movie.yqs.net.ApiParams
import com.movie.yqs.net.ApiService
import com.movie.yqs.net.entity.ApiResponse
import com.movie.yqs.net.entity.VideoPlaybackInfo
import com.movie.yqs.util.RequestCallback
import kotlinx.coroutines.CoroutineScope
import kotlin.concurrent.withLock
import logging.LogUtil

/**
 * Ends a failed request of the screen; [requestId] 3 is loadVideo's own, whose failure fails the
 * load; the others are side requests, only logged.
 */
class ViewModelErrorHandler(private val viewModel: BaseViewModel, private val requestId: Int) :
    RequestCallback<Any?> {
    override fun onError(e: Throwable) {
        LogUtil.d("avg", "请求 $requestId 失败: $e")
        if (requestId == 3) {
            Toaster.show("视频加载失败")
            viewModel.loadFailed.value = true
        }
    }
}

/**
 * Tells the user whether the TV of [code] connected.
 */
class TvCodeCallback(private val code: String, private val viewModel: VideoPlayViewModel) :
    RequestCallback<Any?> {
    override fun onSuccess(result: Any?) {
        LogUtil.d("avg", "电视已连接: $code -- ${viewModel.videoId}")
        Toaster.show("电视已连接")
    }

    override fun onError(e: Throwable) {
        Toaster.show("电视连接失败")
    }
}

/**
 * Lets a request that failed run again, up to [times] more tries.
 */
class RetryCallback(private val times: Int) : (Int) -> Boolean {
    override fun invoke(failures: Int) = failures <= times
}

/**
 * Sends the TV's [code] to the server; throws when the server refuses it.
 */
suspend fun connectTvCodeRequest(code: String): ApiResponse<Any> {
    val params = ApiParams.baseParams()
    params.put("code", code)
    val res = ApiService.getApi().connectTv(params)
    if (res.code != 200) throw IllegalStateException("电视码 $code 被拒绝: ${res.code}")
    return res
}

fun getVideoDanmakuList(viewModel: VideoPlayViewModel): suspend () -> Unit {
    val epId = viewModel.epId
    return {
        val params = ApiParams.baseParams()
        params.put("ep_id", epId)
        val res = ApiService.getApi().getDanmakuList(params)
        if (res.code == 200) viewModel.danmakuLiveData.value = res.data
    }
}

fun getVideoWatermark(viewModel: VideoPlayViewModel): suspend () -> Unit = {
    val params = ApiParams.baseParams()
    params.put("video_id", viewModel.videoId)
    val res = ApiService.getApi().getWatermark(params)
    if (res.code == 200) viewModel.watermark = res.data
}

fun setupProgressSaving(viewModel: VideoPlayViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.progressFlow.collect(ProgressSavingCollector(viewModel))
}

/**
 * Shows the watermark, once fetched, at each playback position the player reports.
 */
fun setupProgressWatermark(viewModel: VideoPlayViewModel): suspend CoroutineScope.() -> Unit = {
    viewModel.progressFlow.collect { (position, _) ->
        viewModel.watermark?.let { viewModel.watermarkFlow.emit(Pair(it, position)) }
    }
}

fun updatePlaybackProgress(
    viewModel: VideoPlayViewModel,
    duration: Long,
    position: Long
): suspend CoroutineScope.() -> Unit {
    val info = VideoPlaybackInfo(viewModel.videoId, viewModel.epId, position, duration)
    return { PlaybackHistory.lock.writeLock().withLock { PlaybackHistory.save(info) } }
}
