/*
 * Declares the server's GET endpoints for Retrofit. Each endpoint takes its query parameters as
 * one map and answers with an ApiResponse, which Gson fills in. The companion builds one client on
 * the first getApi call and returns that same instance after that.
 */
package com.movie.yqs.net

import com.movie.yqs.net.entity.ApiResponse
import com.movie.yqs.net.entity.DanmakuBean
import com.movie.yqs.net.entity.EpListBean
import com.movie.yqs.net.entity.PlayBean
import com.movie.yqs.net.entity.VideoInfoBean
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * JvmSuppressWildcards keeps the Any value type free of a wildcard in the Java signature, since
 * Retrofit rejects wildcard types in a QueryMap.
 */
typealias Params = Map<String, @JvmSuppressWildcards Any>

interface ApiService {
    @GET("video/info")
    suspend fun getVideoInfo(@QueryMap params: Params): ApiResponse<VideoInfoBean>

    @GET("video/ep_list")
    suspend fun getEpList(@QueryMap params: Params): ApiResponse<EpListBean>

    @GET("video/play_url")
    suspend fun getPlayUrl(@QueryMap params: Params): ApiResponse<PlayBean>

    @GET("video/watermark")
    suspend fun getWatermark(@QueryMap params: Params): ApiResponse<String>

    @GET("video/danmaku")
    suspend fun getDanmakuList(@QueryMap params: Params): ApiResponse<ArrayList<DanmakuBean>>

    @GET("tv/connect")
    suspend fun connectTv(@QueryMap params: Params): ApiResponse<Any>

    companion object {
        /**
         * The server's address is the system property api.base.url.
         */
        private val service: ApiService by lazy {
            // The base URL is read only once, here. If the property is missing, the first use
            // throws, and a later change to the property is not seen.
            Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url")!!)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }

        fun getApi() = service
    }
}
