/*
 * Passes each (position, duration) pair it collects to the view model, which decides whether to
 * save it as playback progress.
 */
package com.movie.yqs.video.detail

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集 (position, duration) 并保存播放进度
 */
class ProgressSavingCollector(private val viewModel: VideoPlayViewModel) :
    FlowCollector<Pair<Long, Long>> {
    override suspend fun emit(value: Pair<Long, Long>) {
        viewModel.savePlaybackProgress(value.first, value.second)
    }
}
