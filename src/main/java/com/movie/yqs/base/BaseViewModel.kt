package com.movie.yqs.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    /**
     * Set true when the screen's data could not be loaded.
     */
    val loadFailed = SafeMutableLiveData<Boolean>()
}
