package org.belnolix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the feed service at Repository's BACKEND_URL, which can't be had here. An HTTPS
 * server on 127.0.0.1:443 (stubs/hosts points the service's host there): GET
 * /v1/feed?date=YYYY-MM-DD answers {"requestedDay", "current": the latest entry on or before that
 * date, "future": the entries after it}, read from a phrase file of "YYYY-MM-DD<TAB>phrase" lines;
 * anything else answers 404. Its self-signed certificate comes from stubs/feed-certificate.sh, run
 * by Maven, beside the trust store that -Djavax.net.ssl.trustStore names (pom.xml). A test may
 * answer with its own handler instead.
 */
object FeedStandIn {
    @Volatile private var phrases: File? = null
    @Volatile var handler: HttpHandler? = null
    private var server: HttpsServer? = null

    @Synchronized
    fun start(phraseFile: File) {
        phrases = phraseFile
        handler = null
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "feed-standin.p12")
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { (handler ?: HttpHandler(::answer)).handle(it) } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val date = Regex("date=(\\d{4}-\\d{2}-\\d{2})").matchEntire(exchange.requestURI.rawQuery ?: "")?.groupValues?.get(1)
        if (exchange.requestMethod != "GET" || exchange.requestURI.path != "/v1/feed" || date == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val entries = phrases!!.readLines().filter { it.contains('\t') }
            .map { JSONObject().put("day", it.substringBefore('\t')).put("phrase", it.substringAfter('\t')) }
            .sortedBy { it.getString("day") }
        val feed = JSONObject().put("requestedDay", date)
        entries.lastOrNull { it.getString("day") <= date }?.let { feed.put("current", it) }
        feed.put("future", JSONArray(entries.filter { it.getString("day") > date }))
        val body = feed.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
