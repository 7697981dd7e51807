/*
 * Stand-in for the app's servers, which can't be had here (not the real servers): one okhttp
 * MockWebServer on this machine serves the community API (app_api.php, AppApiStandIn), the game API
 * (game_api.php) and the game WebSocket (GameStandIn). Started once per JVM; it sets the system
 * property stardust.server, which points every server URL of the app at it.
 */
package com.dorvaza.stardust_story.stubs

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.URLDecoder

/** One request as the server reads it: query, form and multipart text fields merged, files, token. */
class ApiCall(val params: Map<String, String>, val files: Map<String, ByteArray>, val token: String?) {
    val action get() = params["action"] ?: ""
    fun str(name: String) = params[name] ?: ""
    fun int(name: String) = params[name]?.toIntOrNull() ?: 0
}

object StandInServer {
    val app = AppApiStandIn()
    val game = GameStandIn(app)

    private val server by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl?.encodedPath ?: ""
                    if (path.startsWith("/files/")) {
                        val bytes = app.files[path.removePrefix("/files/")] ?: return MockResponse().setResponseCode(404)
                        return MockResponse().setBody(okio.Buffer().write(bytes))
                    }
                    val call = parse(request)
                    val response = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    val reply = when (request.requestUrl?.encodedPath) {
                        "/app_api.php" -> app.handle(call)
                        "/game_api.php" -> game.handle(call, request.getHeader("Cookie"), response)
                        "/" -> return game.webSocket()
                        else -> JSONObject().put("success", false).put("message", "未知地址")
                    }
                    return response.setBody(reply.toString())
                }
            }
            start()
        }
    }

    /** Starts the server if needed and points the app at it; returns its base URL. */
    fun start(): String {
        val url = server.url("/").toString().trimEnd('/')
        System.setProperty("stardust.server", url)
        return url
    }

    private fun parse(request: RecordedRequest): ApiCall {
        val params = linkedMapOf<String, String>()
        val files = linkedMapOf<String, ByteArray>()
        val url = request.requestUrl!!
        url.queryParameterNames.forEach { params[it] = url.queryParameter(it) ?: "" }
        val type = request.getHeader("Content-Type") ?: ""
        val body = request.body
        when {
            type.startsWith("application/x-www-form-urlencoded") -> body.readUtf8().split('&').filter { it.isNotEmpty() }.forEach {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                params[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
            }
            type.startsWith("multipart/") -> {
                val boundary = type.toMediaTypeOrNull()!!.parameter("boundary")!!
                MultipartReader(body, boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val disposition = part.headers["Content-Disposition"] ?: ""
                        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                        if ("filename=" in disposition) files[name] = part.body.readByteArray()
                        else params[name] = part.body.readUtf8()
                    }
                }
            }
        }
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val token = params["token"]?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotEmpty() } ?: bearer?.takeIf { it.isNotEmpty() }
        return ApiCall(params, files, token)
    }
}
