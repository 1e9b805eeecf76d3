// Stand-in for the app's API server, which can't be had here: okhttp's MockWebServer with a
// dispatcher that answers each call by looking its parameters up in catalogue.json beside this file.
package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer : Dispatcher() {
    private val catalogue =
        JsonParser.parseString(File("stubs/server/catalogue.json").readText()).asJsonObject

    /**
     * Started on first use, with the app's setting api.base.url pointed at it.
     */
    val server = MockWebServer().apply {
        dispatcher = this@StubServer
        start()
        System.setProperty("api.base.url", url("/").toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        fun param(name: String) = url.queryParameter(name) ?: ""
        val video = catalogue.getAsJsonObject("videos").getAsJsonObject(param("video_id"))
        val episode = catalogue.getAsJsonObject("episodes").getAsJsonObject(param("ep_id"))
        val data: JsonElement? = when (url.encodedPath()) {
            "/video/info" -> video
            "/video/watermark" -> video?.get("watermark")
            "/video/ep_list" -> episode
            "/video/danmaku" -> episode?.get("danmaku")
            "/video/play_url" -> episode?.takeIf { it["line"].asString == param("play_line_id") }
                ?.getAsJsonArray("ep_detail_list")
                ?.find { it.asJsonObject["resolution"].asString == param("resolution") }
            "/tv/connect" -> catalogue.getAsJsonArray("tv_codes").find { it.asString == param("code") }
            else -> null
        }
        val body = JsonObject()
        body.addProperty("code", if (data == null) 404 else 200)
        body.add("data", data)
        return MockResponse().setBody(body.toString())
    }
}
