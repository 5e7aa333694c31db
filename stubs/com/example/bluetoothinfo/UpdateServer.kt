// Stand-in for the firmware update server: serves /firmware/version.txt with the version it is given.
// The app's update URL stays as it is: while started, a ProxySelector sends requests for that one host
// name to this server on 127.0.0.1, and every other address goes where it went before.
package com.example.bluetoothinfo

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

class UpdateServer(@Volatile var version: Int, private val host: String = "updates.example") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val previous: ProxySelector? = ProxySelector.getDefault()

    init {
        server.createContext("/firmware/version.txt") { exchange ->
            val body = "$version\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start(): UpdateServer {
        server.start()
        val proxy = Proxy(Proxy.Type.HTTP, server.address)
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == host) listOf(proxy) else previous?.select(uri) ?: listOf(Proxy.NO_PROXY)

            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
        })
        return this
    }

    fun stop() {
        ProxySelector.setDefault(previous)
        server.stop(0)
    }
}
