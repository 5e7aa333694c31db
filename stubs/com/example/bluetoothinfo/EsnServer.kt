// Stand-in for the remote config service ("ESN") that ConfigApi.reconcile talks to: a server that can't
// be had here, replaced by a small working one on 127.0.0.1. POST {device_key, rev, dirty, name, config}
// with X-Api-Key; per device it keeps rev, name and config. Dirty stores what was sent and raises rev;
// not dirty returns what it holds (what was sent, when it holds nothing). A wrong key gets 401.
package com.example.bluetoothinfo

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class EsnServer(private val apiKey: String) {
    private class Entry(var rev: Int, var name: String, var config: JSONObject)

    private val devices = mutableMapOf<String, Entry>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/config"

    init {
        server.createContext("/config") { exchange -> handle(exchange) }
    }

    /** Starts serving and points the app's own setting (esn_config / config_url) at this server. */
    fun start(context: Context): EsnServer {
        server.start()
        context.getSharedPreferences("esn_config", Context.MODE_PRIVATE).edit().putString("config_url", url).apply()
        return this
    }

    fun stop() = server.stop(0)

    fun configOf(deviceKey: String): JSONObject? = synchronized(devices) { devices[deviceKey]?.config }

    fun put(deviceKey: String, name: String, config: JSONObject) =
        synchronized(devices) { devices[deviceKey] = Entry(1, name, config) }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(devices) { answer(exchange) }
        } catch (e: Exception) {
            400 to JSONObject().put("ok", false).put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to JSONObject().put("ok", false)
        if (exchange.requestHeaders.getFirst("X-Api-Key") != apiKey) {
            return 401 to JSONObject().put("ok", false).put("error", "bad api key")
        }
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val key = request.getString("device_key")
        val held = devices[key]
        val status = when {
            request.getBoolean("dirty") -> {
                val entry = held ?: Entry(0, "", JSONObject()).also { devices[key] = it }
                entry.rev += 1
                entry.name = request.optString("name")
                entry.config = request.getJSONObject("config")
                "updated"
            }
            held == null -> {
                devices[key] = Entry(request.optInt("rev"), request.optString("name"), request.getJSONObject("config"))
                "registered"
            }
            else -> "current"
        }
        val entry = devices.getValue(key)
        return 200 to JSONObject().put("ok", true).put("rev", entry.rev).put("status", status)
            .put("name", entry.name).put("config", entry.config)
    }
}
