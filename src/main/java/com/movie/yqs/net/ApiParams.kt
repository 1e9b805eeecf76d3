/*
 * Builds the parameter map of a play-address request from a fresh, empty baseParams map and sends
 * it through ApiService, suspending until the reply is parsed.
 */
package com.movie.yqs.net

import com.movie.yqs.net.entity.ApiResponse
import com.movie.yqs.net.entity.PlayBean

object ApiParams {
    fun baseParams() = HashMap<String, Any>()

    suspend fun getPlayUrl(epId: Int, playLineId: Int, resolution: String): ApiResponse<PlayBean> {
        val params = baseParams()
        params.put("ep_id", epId)
        params.put("play_line_id", playLineId)
        params.put("resolution", resolution)
        return ApiService.getApi().getPlayUrl(params)
    }
}
