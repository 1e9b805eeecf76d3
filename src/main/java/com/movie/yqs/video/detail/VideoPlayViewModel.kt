/*
 * Holds the state of a video detail and playback screen: loadVideo fetches the video info, chooses
 * a player line and episode, then fetches that episode's resolution entries and a play URL,
 * publishing results through LiveData fields the UI observes. A saved history entry for the video
 * decides the starting line and episode; without one, VIP users start on the first VIP line and
 * others on the first line. getVideoPlayUrl repeats the episode and URL steps when the user
 * switches episode or line. playerIndex, epIndex, currentPlayer, epId and playLineId must be kept
 * in step, because currentEpId derives the episode id from currentPlayer and epIndex.
 */
package com.movie.yqs.video.detail

import android.media.MediaPlayer
import android.view.View
import androidx.lifecycle.viewModelScope
import com.hjq.toast.Toaster
import com.movie.yqs.base.BaseViewModel
import com.movie.yqs.base.SafeMutableLiveData
import com.movie.yqs.my.PlaybackHistory
import com.movie.yqs.my.VipChecker
import com.movie.yqs.net.ApiParams
import com.movie.yqs.net.ApiService
import com.movie.yqs.net.entity.DanmakuBean
import com.movie.yqs.net.entity.EpInfoBean
import com.movie.yqs.net.entity.EpListBean
import com.movie.yqs.net.entity.PlayBean
import com.movie.yqs.net.entity.VideoInfoBean
import com.movie.yqs.net.entity.VideoPlaybackInfo
import com.movie.yqs.net.entity.VideoPlayer
import com.movie.yqs.util.launchRequest
import com.movie.yqs.util.launchUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlin.concurrent.withLock
import logging.LogUtil

class VideoPlayViewModel : BaseViewModel() {
    val videoName = SafeMutableLiveData<String>()

    val verticalUrl = SafeMutableLiveData<String>()

    val score = SafeMutableLiveData<Any>()

    val infoTags = SafeMutableLiveData<ArrayList<Any>>()

    val introduction = SafeMutableLiveData<Any>()

    val commentCountLiveData = SafeMutableLiveData<Int>()

    val detailInfoLiveData = SafeMutableLiveData<Any>()

    val detailStateLiveData = SafeMutableLiveData<Any>()

    /**
     * Starts hidden; loadVideo shows it only when the video's is_finished is 0.
     */
    val finishedBadge = SafeMutableLiveData<Int>(View.GONE)

    val actorListLiveData = SafeMutableLiveData<ArrayList<String>>()

    val directorListLiveData = SafeMutableLiveData<ArrayList<String>>()

    val detailDataLiveData = SafeMutableLiveData<Any>()

    val detailEventLiveData = SafeMutableLiveData<Any>()

    /**
     * 当前选择的画质
     */
    var resolution: String = ""

    /**
     * Receives an episode index once a play URL arrives: epIndex in loadVideo, the requested
     * playPosition in getVideoPlayUrl.
     */
    val playPositionLiveData = SafeMutableLiveData<Int>()

    val playerStateLiveData = SafeMutableLiveData<Any>()

    val playerEventLiveData = SafeMutableLiveData<Any>()

    /**
     * Set to true when the video has no player lines, after which loadVideo stops without choosing
     * an episode.
     */
    val noPlayersLiveData = SafeMutableLiveData<Boolean>()

    /**
     * The first history entry whose videoId matches, found at the start of loadVideo, or null when
     * the video has no history.
     */
    var playbackInfo: VideoPlaybackInfo? = null

    /**
     * Only loadVideo sets this to true, after a play URL arrives; getVideoPlayUrl clears it before
     * it requests a new URL.
     */
    var playUrlReady = false

    /**
     * 播放起始位置
     */
    var startPosition: Long = -1

    /**
     * Last position given to savePlaybackProgress, stored even when that position is too early to
     * be saved.
     */
    var currentProgress: Long = 0L
    var playerList: ArrayList<VideoPlayer>? = null
    var currentPlayer: VideoPlayer? = null
    /**
     * Resolution entries for the current episode, replaced on every episode fetch; pickResolution
     * and resolutionLabel search it by resolution.
     */
    var epDetailList: ArrayList<EpInfoBean>? = null
    /**
     * 当前播放线路的index
     */
    var playerIndex: Int = 0

    /**
     * 当前线路所选剧集的index
     */
    var epIndex: Int = 0

    var videoId: Int = -1

    /**
     * Starts as the argument to loadVideo, but is overwritten by currentEpId once a line is
     * chosen, so it ends up matching the chosen line's episode entry.
     */
    var epId: Int = -1

    /**
     * 当前播放线路的id
     */
    var playLineId: Int = -1

    var playUrl: String = ""

    /**
     * Has no replay or extra buffer, so a value emitted while nothing collects is dropped, and
     * emit suspends until every active collector has taken it.
     */
    val progressFlow: MutableSharedFlow<Pair<Long, Long>> = MutableSharedFlow()

    /**
     * (watermark text, playback position in ms at which it shows)
     */
    val watermarkFlow: MutableSharedFlow<Pair<String, Long>> = MutableSharedFlow()

    /**
     * The video's watermark, once getVideoWatermark has fetched it.
     */
    var watermark: String? = null

    /**
     * The current episode's danmaku.
     */
    val danmakuLiveData = SafeMutableLiveData<ArrayList<DanmakuBean>>()

    val extraList = arrayListOf<Any>()

    val relatedList = arrayListOf<Any>()

    /**
     * Stores the ids, looks up history, then launches one request chain; the watermark fetch at
     * the end is a separate launch, so it does not wait for that chain.
     */
    fun loadVideo(
        videoId: Int,
        epId: Int,
        startPosition: Long
    ) {
        this.videoId = videoId
        this.epId = epId
        this.startPosition = startPosition

        // The lookup runs before the request is launched, so playbackInfo is already set when the
        // chain tests it.
        val existing = PlaybackHistory.lock.writeLock().withLock {
            PlaybackHistory.getAll().find { it.videoId == videoId }
        }
        this.playbackInfo = existing

        // Requests run in order because each needs ids the previous step chose: video info gives
        // the lines, the chosen line gives epId and playLineId, epId gives the resolution entries,
        // and those give the play URL.
        viewModelScope.launchRequest(block = {
            val videoParams = ApiParams.baseParams()
            videoParams.put("video_id", this.videoId)
            val videoRes = ApiService.getApi().getVideoInfo(videoParams)
            if (videoRes.code != 200) {
                // A failed video info request ends the chain before any detail LiveData is set.
                Toaster.show("视频加载失败")
                loadFailed.value = true
                return@launchRequest
            }
            val videoInfo = videoRes.data as VideoInfoBean
            this.videoName.value = videoInfo.video_name
            this.verticalUrl.value = videoInfo.vertical_url
            this.score.value = videoInfo.score
            this.introduction.value = videoInfo.introduction
            this.commentCountLiveData.value = videoInfo.comment_count
            this.finishedBadge.value =
                if (videoInfo.is_finished == 0) View.VISIBLE else View.GONE
            val tags = arrayListOf<Any>()
            tags.add(videoInfo.year)
            tags.add(videoInfo.area_name)
            videoInfo.tag_list.forEach {
                // Tags end up ordered year, area name, then each tag name in list order.
                tags.add(it.tag_name)
            }
            this.infoTags.value = tags
            this.actorListLiveData.value =
                videoInfo.actor_list?.let { ArrayList(it.map { person -> "@" + person.name }) }
                    ?: arrayListOf<String>()

            this.directorListLiveData.value =
                videoInfo.director_list?.let { ArrayList(it.map { person -> "@" + person.name }) }
                    ?: arrayListOf<String>()

            this.playerList = videoInfo.player_list
            if (playerList.isNullOrEmpty()) {
                // epId keeps the value passed to loadVideo here, since no line exists to derive it
                // from.
                noPlayersLiveData.value = true
                return@launchRequest
            }

            // 是否是历史观看记录
            if (playbackInfo != null) {
                this.playerList?.let {
                    for ((i, player) in it.withIndex()) {
                        val target = player.ep_list.indexOfFirst { ep ->
                            ep.ep_id == playbackInfo?.epId
                        }
                        if (target != -1) {
                            this.playerIndex = i
                            this.currentPlayer = player
                            this.epIndex = target
                            // currentEpId reads currentPlayer and epIndex, so both are assigned
                            // before this call.
                            this.epId = currentEpId()
                            break
                        }
                    }
                }
                // History names an episode that no line contains, so play the first episode of the
                // first line.
                if (this.currentPlayer == null) {
                    this.epIndex = 0
                    this.playerIndex = 0
                    this.currentPlayer = videoInfo.player_list[this.playerIndex]
                    this.epId = currentEpId()
                }
            } else {
                this.epIndex = 0
                // A VIP user gets the first line with is_vip == 1; for flags [0, 0, 1, 1] the
                // index is 2, and with no such line the first line is used.
                if (VipChecker.isVip()) { // vip
                    val index =
                        playerList?.indexOfFirst { player -> player.is_vip == 1 } ?: 0 //  是否含有vip线路
                    if (index == -1) { //    无vip线路
                        this.playerIndex = 0
                        this.currentPlayer = videoInfo.player_list[this.playerIndex]
                    } else {
                        this.playerIndex = index
                        this.currentPlayer = playerList?.get(index)
                    }
                } else { // 非vip
                    this.playerIndex = 0
                    this.currentPlayer = videoInfo.player_list[this.playerIndex]
                }
                this.epId = currentEpId()
            }

            playLineId = currentPlayer?.play_line_id ?: 0

            viewModelScope.launchUi(getVideoDanmakuList(this), ViewModelErrorHandler(this, 4))

            val epParams = ApiParams.baseParams()
            epParams.put("ep_id", this.epId)
            val epRes = ApiService.getApi().getEpList(epParams)

            if (epRes.code != 200) {
                // Episode detail failure is handled like a video info failure: toast, loadFailed,
                // and no play URL request.
                Toaster.show("视频加载失败")
                loadFailed.value = true
                return@launchRequest
            }
            this.epDetailList = (epRes.data as EpListBean).ep_detail_list

            val resolution = pickResolution()
            val playRes = ApiParams.getPlayUrl(
                this.epId,
                this.playLineId,
                resolution
            )
            if (playRes.code == 200) {
                // The progress and watermark jobs are launched only after a URL has been obtained,
                // so a failed URL request starts neither.
                val playBean = playRes.data as PlayBean
                playUrlReady = true
                playUrl = playBean.play_url
                playPositionLiveData.value = epIndex
                // 保存进度
                viewModelScope.launch(block = setupProgressSaving(this))
                // 启动水印
                if (VipChecker.isVip().not())
                    // The VIP check is made once here, so the watermark job for this load follows
                    // the status at this moment.
                    viewModelScope.launch(block = setupProgressWatermark(this))
            } else {
                // Without a URL, playUrlReady stays false and playPositionLiveData is not updated.
                Toaster.show("视频加载失败")
                loadFailed.value = true
            }
        }, errorBlock = ViewModelErrorHandler(this, 3))
        // The watermark fetch is launched for every user, VIP or not, independently of the request
        // chain.
        viewModelScope.launchUi(getVideoWatermark(this), ViewModelErrorHandler(this, 1))
    }

    /**
     * 根据 [resolution] 选择画质
     */
    fun pickResolution(): String {
        // Keeps the current resolution when the episode offers it; otherwise VIP users get "hd" if
        // listed and others the default_select entry, both falling back to "sd", and the choice is
        // stored. Example: resolution "" with entries sd (default_select) and hd gives i = -1, so
        // a non-VIP user gets "sd". When epDetailList is null, i is 0 and the current value is
        // returned unchanged.
        val i = epDetailList?.indexOfFirst { it.resolution == resolution } ?: 0
        return if (i == -1) {
            resolution = if (VipChecker.isVip()) {
                epDetailList?.find { it.resolution == "hd" }?.resolution ?: "sd"
            } else {
                epDetailList?.find { it.default_select }?.resolution ?: "sd"
            }
            resolution
        } else this.resolution
    }

    /**
     * 根据 [resolution] 获取画质标识
     */
    fun resolutionLabel(): String {
        // Returns the show_name of the entry that matches the current resolution, or a fixed label
        // when no entry matches.
        val epInfo = epDetailList?.find { it.resolution == resolution }
        return if (epInfo != null) {
            epInfo.show_name
        } else "高清"
    }

    fun currentEpId(): Int {
        // Gives -1 when there is no current player; epIndex must be a valid index into that line's
        // ep_list.
        return currentPlayer?.ep_list?.get(epIndex)?.ep_id ?: -1
    }

    /**
     * Updates the indices at once, then fetches episode details and the URL in a coroutine; if a
     * request fails, the method returns without a toast or loadFailed, leaving playUrlReady false.
     */
    fun getVideoPlayUrl(playerIndex: Int, playPosition: Int) {
        playUrlReady = false
        this.epIndex = playPosition
        // The line and its playLineId are only replaced when the index changes, so switching
        // episodes on the same line keeps both.
        if (this.playerIndex != playerIndex) {
            this.playerIndex = playerIndex
            this.currentPlayer = playerList?.get(playerIndex)
            this.playLineId = currentPlayer?.play_line_id ?: 0
        }
        viewModelScope.launchRequest(block = {
            epId = currentEpId()
            viewModelScope.launchUi(getVideoDanmakuList(this), ViewModelErrorHandler(this, 4))
            val epParams = ApiParams.baseParams()
            epParams.put("ep_id", epId)
            val epRes = ApiService.getApi().getEpList(epParams)
            if (epRes.code != 200) {
                // playUrl keeps its old value here.
                return@launchRequest
            }
            this.epDetailList = (epRes.data as EpListBean).ep_detail_list

            val resolution = pickResolution()

            val playRes = ApiParams.getPlayUrl(
                epId,
                playLineId,
                resolution
            )
            if (playRes.code == 200) {
                // Unlike loadVideo, this does not set playUrlReady back to true or start the
                // progress and watermark jobs.
                playUrl = (playRes.data as PlayBean).play_url
                playPositionLiveData.value = playPosition
            }
        })
    }

    fun connectTvCode(code: String) {
        // The code is sent through connectTvCodeRequest, with TvCodeCallback receiving the code
        // and this view model.
        viewModelScope.launchUi({
            connectTvCodeRequest(code)
        }, TvCodeCallback(code, this), RetryCallback(2))
    }

    /**
     * 保存视频播放进度
     */
    fun savePlaybackProgress(position: Long, duration: Long) {
        // currentProgress is updated before the filter, so it follows playback even when nothing
        // is saved.
        this.currentProgress = position
        // Skips videos shorter than 30 s and positions before 5 s; for example, 4,000 of 600,000
        // ms is not saved, while 60,000 of 600,000 ms is.
        if (duration < 30 * 1000 || position < 5 * 1000) return
        LogUtil.d("avg", "保存播放进度: ${videoId} -- ${epId} -- ${position}/${duration}")
        // The write runs on the IO dispatcher, off the caller's thread.
        viewModelScope.launch(Dispatchers.IO, block = updatePlaybackProgress(this, duration, position))
    }

    /**
     * 视频播放的错误信息 、类型及其描述
     */
    data class VideoErrorInfo(val type: String, val description: String)

    /**
     * Turns player error codes into a type name and a Chinese description for display or logging.
     */
    companion object {
        /**
         * 将 [what] 与 [extra] 值转化为文本
         */
        @JvmStatic
        fun errorInfo(what: Int, extra: Int): VideoErrorInfo {
            // what is matched first, against MediaPlayer constants and numeric literals; extra is
            // only checked when what matches none of them. For example, what =
            // MEDIA_ERROR_SERVER_DIED is not listed here, so the result depends on extra, and if
            // extra is also unlisted the result is OTHER_ERROR with both values in the text.
            return when (what) {
                // IO 错误
                MediaPlayer.MEDIA_ERROR_IO -> VideoErrorInfo(
                    "MEDIA_IO_ERROR",
                    "IO错误 - 网络连接失败或文件读取错误"
                )

                2002 -> VideoErrorInfo(
                    "IO_NETWORK_CONNECTION_FAILED",
                    "网络连接失败 - 无法连接到视频服务器"
                )

                2003 -> VideoErrorInfo(
                    "IO_NETWORK_CONNECTION_TIMEOUT",
                    "网络连接超时 - 连接视频服务器超时"
                )

                2001 -> VideoErrorInfo(
                    "IO_BAD_HTTP_STATUS",
                    "HTTP状态错误 - 服务器返回了错误的HTTP状态码"
                )

                2004 -> VideoErrorInfo(
                    "IO_FILE_NOT_FOUND",
                    "文件未找到 - 视频文件不存在或URL错误"
                )

                2005 -> VideoErrorInfo(
                    "IO_NO_PERMISSION",
                    "权限不足 - 没有访问视频资源的权限"
                )

                2007 -> VideoErrorInfo(
                    "IO_READ_POSITION_OUT_OF_RANGE",
                    "读取位置超出范围 - 请求的视频位置超出有效范围"
                )

                2000 -> VideoErrorInfo(
                    "IO_UNSPECIFIED",
                    "IO错误 - 未指定的IO错误"
                )
                // 格式解析错误
                3001 -> VideoErrorInfo(
                    "PARSING_CONTAINER_MALFORMED",
                    "容器格式错误 - 视频容器格式损坏或无法解析"
                )

                3002 -> VideoErrorInfo(
                    "PARSING_MANIFEST_MALFORMED",
                    "清单文件格式错误 - 播放列表或清单文件格式损坏"
                )

                3003 -> VideoErrorInfo(
                    "PARSING_CONTAINER_UNSUPPORTED",
                    "不支持的容器格式 - 视频容器格式不支持"
                )

                3004 -> VideoErrorInfo(
                    "PARSING_MANIFEST_UNSUPPORTED",
                    "不支持的清单格式 - 播放列表格式不支持"
                )
                // 解码错误
                4001 -> VideoErrorInfo(
                    "DECODER_INIT_FAILED",
                    "解码器初始化失败 - 无法初始化视频或音频解码器"
                )

                4003 -> VideoErrorInfo(
                    "DECODING_FAILED",
                    "解码失败 - 视频或音频解码过程中出错"
                )

                4005 -> VideoErrorInfo(
                    "DECODING_FORMAT_UNSUPPORTED",
                    "不支持的编码格式 - 视频或音频编码格式不支持"
                )

                4004 -> VideoErrorInfo(
                    "DECODING_FORMAT_EXCEEDS_CAPABILITIES",
                    "编码格式超出能力 - 视频编码参数超出设备解码能力"
                )

                4006 -> VideoErrorInfo(
                    "AUDIO_TRACK_INIT_FAILED",
                    "音频轨道初始化失败 - 无法初始化音频输出轨道"
                )
                // 系统错误
                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> VideoErrorInfo(
                    "MEDIA_UNSUPPORTED",
                    "不支持 - 视频格式或编码不支持"
                )

                MediaPlayer.MEDIA_ERROR_MALFORMED -> VideoErrorInfo(
                    "MEDIA_MALFORMED",
                    "格式错误 - 视频文件格式不支持或已损坏"
                )

                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> VideoErrorInfo(
                    "MEDIA_TIMED_OUT",
                    "超时 - 视频加载超时"
                )

                else -> when (extra) {
                    // extra 值
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> VideoErrorInfo(
                        "UNKNOWN_ERROR",
                        "未知错误 (extra=$extra)"
                    )

                    // SERVER_DIED and NOT_VALID_PROGRESSIVE can only come from extra, because what
                    // is never compared with these constants.
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> VideoErrorInfo(
                        "SERVER_DIED",
                        "服务器断开 - 媒体服务器进程异常终止"
                    )

                    MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> VideoErrorInfo(
                        "NOT_VALID_PROGRESSIVE",
                        "不支持渐进式播放 - 视频格式不支持流式播放"
                    )

                    else -> VideoErrorInfo(
                        "OTHER_ERROR",
                        "其他错误 (what=$what, extra=$extra)"
                    )
                }
            }
        }

    }

}
