/*
 * Stand-in for the app's own content server (recitation audio, the azan catalogue and azan files,
 * the hadith and tafsir database files) and for the time-zone web service (GeoNames timezoneJSON
 * shape). One small HTTP server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 at the
 * port of Constants.server (system property "valnozo.server", default http://127.0.0.1:8765/).
 * Every answer comes from the request and the files folder (default stubs/server-files/):
 *   audio/<reciter folder>/NNN.mp3, azan/<file>, sunnah/<db>, tafsir/<db>   the files as they lie;
 *   azan/azan.<lang>.json   {"azan":[{"name","file"}]}, built per request from the audio files in
 *                           azan/, named by the <lang> column of azan/names.tsv (else the file name);
 *   timezone?lat=..&lng=..  {"timezoneId","countryCode","lat","lng"}: the zone from the point by
 *                           net.iakovlev:timeshape, the country from ICU4J's TimeZone.getRegion.
 */
package com.valnozo.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.iakovlev.timeshape.TimeZoneEngine
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ContentServer(
    private val root: File = File(DEFAULT_ROOT),
    private val requestedPort: Int = defaultPort()
) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The port it listens on (the bound one when started with port 0). */
    val port: Int
        get() = server?.address?.port ?: requestedPort

    /** Starts listening and loads the time-zone shapes in the background; returns this. */
    fun start(): ContentServer {
        if (server != null) return this
        TimeZones.warmUp()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "content-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        if (method != "GET" && method != "HEAD") {
            send(exchange, 405, "text/plain", "method not allowed".toByteArray())
            return
        }
        val path = exchange.requestURI.path.trimStart('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val catalogueMatch = AZAN_CATALOGUE.matchEntire(path)
        when {
            path == "timezone" -> send(exchange, 200, JSON, timeZone(query).toByteArray())
            catalogueMatch != null -> {
                val json = azanCatalogue(catalogueMatch.groupValues[1])
                if (json == null) notFound(exchange) else send(exchange, 200, JSON, json.toByteArray())
            }
            else -> {
                val file = File(root, path).canonicalFile
                if (!file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) notFound(exchange)
                else send(exchange, 200, contentType(file.name), file.readBytes())
            }
        }
    }

    /** The GeoNames-shaped answer for the point in the query, or its status object on a bad point. */
    private fun timeZone(query: Map<String, String>): String {
        val lat = query["lat"]?.toDoubleOrNull()
        val lng = query["lng"]?.toDoubleOrNull()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return status("invalid lat/lng", 14)
        }
        val zoneId = TimeZones.zoneAt(lat, lng) ?: return status("no timezone information found for lat/lng", 15)
        val region = com.ibm.icu.util.TimeZone.getRegion(zoneId)
        val sb = StringBuilder("{")
        sb.append("\"timezoneId\":").append(quote(zoneId))
        // Zones of no country (Etc/GMT+2 over the ocean) have the region "001": no countryCode then.
        if (region.length == 2) sb.append(",\"countryCode\":").append(quote(region))
        sb.append(",\"lat\":").append(lat).append(",\"lng\":").append(lng).append("}")
        return sb.toString()
    }

    /**
     * {"azan":[{"name","file"}]} for every audio file in azan/, in file-name order. names.tsv there
     * has a header line "file<TAB><lang>..." and one line per file; a file without a name in [lang]
     * is named after its file name. Null when names.tsv has no column for [lang].
     */
    private fun azanCatalogue(lang: String): String? {
        val dir = File(root, "azan")
        val names = HashMap<String, String>()
        val table = File(dir, NAMES_FILE)
        if (table.isFile) {
            val lines = table.readLines(Charsets.UTF_8).filter { it.isNotBlank() }
            val column = lines.firstOrNull()?.split('\t')?.indexOf(lang) ?: -1
            if (column < 1) return null
            for (line in lines.drop(1)) {
                val cells = line.split('\t')
                if (cells.size > column && cells[column].isNotBlank()) names[cells[0]] = cells[column].trim()
            }
        }
        val files = dir.listFiles { f -> f.isFile && f.extension.lowercase(Locale.ROOT) in AUDIO }
            ?.map { it.name }?.sorted() ?: emptyList()
        return files.joinToString(",", "{\"azan\":[", "]}") { file ->
            val name = names[file] ?: file.substringBeforeLast('.').replace('_', ' ')
            "{\"name\":${quote(name)},\"file\":${quote(file)}}"
        }
    }

    private fun notFound(exchange: HttpExchange) = send(exchange, 404, "text/plain", "not found".toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    /** Loads the time-zone shapes once per process; a lookup waits for them. */
    private object TimeZones {
        private val engine: TimeZoneEngine by lazy { TimeZoneEngine.initialize() }

        fun warmUp() {
            Thread({ engine }, "timezone-shapes").apply { isDaemon = true }.start()
        }

        fun zoneAt(lat: Double, lng: Double): String? = engine.query(lat, lng).map { it.id }.orElse(null)
    }

    companion object {
        const val DEFAULT_ROOT = "stubs/server-files"
        private const val DEFAULT_PORT = 8765
        private const val NAMES_FILE = "names.tsv"
        private const val JSON = "application/json; charset=utf-8"
        private val AZAN_CATALOGUE = Regex("azan/azan\\.([a-z]+)\\.json")
        private val AUDIO = setOf("mp3", "wav", "ogg", "m4a")

        /** The port of the "valnozo.server" address, as Constants.server reads it. */
        @JvmStatic
        fun defaultPort(): Int {
            val address = System.getProperty("valnozo.server") ?: return DEFAULT_PORT
            val port = URI(address).port
            return if (port == -1) 80 else port
        }

        /** Arguments: [port] [files folder]; without them the port of valnozo.server and stubs/server-files. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: defaultPort()
            val root = File(args.getOrNull(1) ?: DEFAULT_ROOT)
            val server = ContentServer(root, port).start()
            println("Content server on http://127.0.0.1:${server.port}/ serving ${root.absolutePath}")
        }

        private fun parseQuery(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        }

        private fun status(message: String, value: Int) =
            "{\"status\":{\"message\":${quote(message)},\"value\":$value}}"

        private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase(Locale.ROOT)) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            "json" -> JSON
            "db" -> "application/x-sqlite3"
            else -> "application/octet-stream"
        }

        private fun quote(s: String): String {
            val sb = StringBuilder("\"")
            for (c in s) {
                when {
                    c == '"' -> sb.append("\\\"")
                    c == '\\' -> sb.append("\\\\")
                    c == '\n' -> sb.append("\\n")
                    c == '\r' -> sb.append("\\r")
                    c == '\t' -> sb.append("\\t")
                    c < ' ' -> sb.append(String.format("\\u%04x", c.code))
                    else -> sb.append(c)
                }
            }
            return sb.append('"').toString()
        }
    }
}
