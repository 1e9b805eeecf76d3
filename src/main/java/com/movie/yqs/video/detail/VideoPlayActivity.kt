/*
 * Starts the player screen. onCreate sets up toasts, gets the view model from the activity's own
 * store and passes it the Intent's three extras, each of which is -1 when absent. onDestroy clears
 * the store, so the view model's onCleared runs.
 */
package com.movie.yqs.video.detail

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.hjq.toast.Toaster

/**
 * The app's start: loads the video that its Intent names (video_id, ep_id, start_position).
 */
class VideoPlayActivity : Activity(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

    lateinit var viewModel: VideoPlayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toaster.init(application)
        viewModel = ViewModelProvider(this)[VideoPlayViewModel::class.java]
        viewModel.loadVideo(
            intent.getIntExtra("video_id", -1),
            intent.getIntExtra("ep_id", -1),
            intent.getLongExtra("start_position", -1)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModelStore.clear()
    }
}
