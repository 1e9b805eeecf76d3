package com.movie.yqs.net.entity

/**
 * Every answer of the API server: code is 200 when data holds the answer.
 */
class ApiResponse<T>(val code: Int, val data: T?)

class VideoInfoBean(
    val video_name: String,
    val vertical_url: String,
    val score: String,
    val introduction: String,
    val comment_count: Int,
    val is_finished: Int,
    val year: Int,
    val area_name: String,
    val tag_list: ArrayList<TagBean>,
    val actor_list: ArrayList<PersonBean>?,
    val director_list: ArrayList<PersonBean>?,
    val player_list: ArrayList<VideoPlayer>
)

class TagBean(val tag_name: String)

class PersonBean(val name: String)

/**
 * A play line: its episodes, and is_vip 1 when only VIP users may use it.
 */
class VideoPlayer(val play_line_id: Int, val is_vip: Int, val ep_list: ArrayList<EpBean>)

class EpBean(val ep_id: Int)

class EpListBean(val ep_detail_list: ArrayList<EpInfoBean>)

/**
 * One resolution of an episode.
 */
class EpInfoBean(val resolution: String, val show_name: String, val default_select: Boolean)

class PlayBean(val play_url: String)

class DanmakuBean(val content: String, val time: Long)

/**
 * The saved playback progress of a video, in milliseconds.
 */
data class VideoPlaybackInfo(val videoId: Int, val epId: Int, val position: Long, val duration: Long)
