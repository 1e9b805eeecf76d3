package com.movie.yqs.util

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Told how a request ended.
 */
interface RequestCallback<in T> {
    fun onSuccess(result: T) {}

    fun onError(e: Throwable)
}

/**
 * Runs [block] off the main thread; an exception it throws goes to [errorBlock].
 */
fun CoroutineScope.launchRequest(block: suspend () -> Unit, errorBlock: RequestCallback<Unit>? = null) =
    launch(Dispatchers.IO) {
        try {
            block()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            errorBlock?.onError(e)
        }
    }

/**
 * Runs [block] on the main thread and tells [callback] its result or, once [retry] answers false
 * to the count of failed tries, its last exception.
 */
fun <T> CoroutineScope.launchUi(
    block: suspend () -> T,
    callback: RequestCallback<T>?,
    retry: ((Int) -> Boolean)? = null
) = launch(Dispatchers.Main) {
    var failures = 0
    while (true) {
        val result = try {
            block()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (retry?.invoke(++failures) == true) continue
            callback?.onError(e)
            return@launch
        }
        callback?.onSuccess(result)
        return@launch
    }
}
