package com.movie.yqs.my

import com.movie.yqs.net.entity.VideoPlaybackInfo
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Where each video was last played, newest first, one entry a video; callers hold [lock].
 */
object PlaybackHistory {
    val lock = ReentrantReadWriteLock()

    private val entries = ArrayList<VideoPlaybackInfo>()

    fun getAll(): List<VideoPlaybackInfo> = entries

    fun save(info: VideoPlaybackInfo) {
        entries.removeAll { it.videoId == info.videoId }
        entries.add(0, info)
    }
}
