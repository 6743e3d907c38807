/*
 * Stand-ins for the fixed HTTPS hosts that Brain and SttEngine call, which cannot be reached here:
 * - the providers' chat-completions model (g.gnzs.pro/g/v1, api.groq.com/openai/v1): a plain stand-in, no model
 *   runs here. It answers from the request: a question that needs facts calls web_search with its subject, a link
 *   calls open_url, a command naming a family device calls device_command (only when that tool is offered), a tool
 *   message is answered with text built from the tool's result, anything else gets a short text reply;
 * - their speech-to-text (/audio/transcriptions): checks that a WAV file and the model came and answers with the
 *   phrase its host queued as what the user said;
 * - Wikipedia (search + page summary) and DuckDuckGo (AbstractText / Answer) over stubs/articles.json, searched
 *   for real.
 * One HTTPS server on 127.0.0.1:443 with the certificate that scripts/tls.sh makes; the test JVM maps the host
 * names to loopback (-Djdk.net.hosts.file) and trusts that certificate (pom.xml, surefire's argLine).
 */
package org.dalvavik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class WebStandIns(port: Int = 443) {

    /** What the user "said": each transcription answers with the next queued phrase. */
    val spoken = ConcurrentLinkedQueue<String>()
    val transcriptions = AtomicInteger()
    /** Requests a key may make (chat and speech together) before 429, as the real services limit free keys. */
    @Volatile var requestLimit = Int.MAX_VALUE
    private val requests = AtomicInteger()
    /** The last chat-completions request, as the model saw it. */
    @Volatile var lastChat: JSONObject? = null

    private val models = setOf("gpt-oss-120b", "openai/gpt-oss-120b", "whisper-1", "whisper-large-v3-turbo")
    private val data = JSONObject(File(System.getProperty("standins.articles", "stubs/articles.json")).readText())

    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        val store = KeyStore.getInstance("PKCS12")
        val pass = System.getProperty("standins.keystore.password", "changeit").toCharArray()
        FileInputStream(System.getProperty("standins.keystore", "target/tls/server.p12")).use { store.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        executor = Executors.newCachedThreadPool { r -> Thread(r, "web-stand-ins").apply { isDaemon = true } }
        createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { https.start() }
    fun stop() = https.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = queryOf(ex)
        val body = ex.requestBody.readBytes()
        val (code, out) = try {
            when {
                path.endsWith("/chat/completions") || path.endsWith("/audio/transcriptions") -> {
                    val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""
                    when {
                        key.isEmpty() -> 401 to error("Invalid API Key")
                        requests.incrementAndGet() > requestLimit -> 429 to error("Rate limit reached. Please try again in a minute.")
                        path.endsWith("/chat/completions") -> chat(JSONObject(String(body, Charsets.UTF_8)))
                        else -> transcribe(ex.requestHeaders.getFirst("Content-Type") ?: "", body)
                    }
                }
                path == "/w/api.php" -> 200 to JSONObject().put("query", JSONObject().put("search",
                    JSONArray(listOfNotNull(best("wikipedia", "title", query["srsearch"] ?: ""))
                        .map { JSONObject().put("title", it.getString("title")) })))
                path.startsWith("/api/rest_v1/page/summary/") -> {
                    val title = path.substringAfterLast('/')
                    val a = articles("wikipedia").firstOrNull { it.getString("title") == title }
                    if (a == null) 404 to JSONObject().put("title", "Not found.")
                    else 200 to JSONObject().put("title", title).put("extract", a.getString("extract"))
                }
                path == "/" && query.containsKey("q") -> 200 to (best("duckduckgo", "Heading", query.getValue("q"))
                    ?: JSONObject().put("AbstractText", "").put("Answer", ""))
                else -> 404 to error("Not found")
            }
        } catch (e: Exception) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    // ---------- the model ----------

    private fun chat(req: JSONObject): Pair<Int, JSONObject> {
        val model = req.optString("model")
        if (model !in models) return 404 to error("The model `$model` does not exist or you do not have access to it.")
        lastChat = req
        val msgs = req.getJSONArray("messages")
        val last = msgs.getJSONObject(msgs.length() - 1)
        val tools = req.optJSONArray("tools") ?: JSONArray()
        val offered = (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function").getString("name") }
        if (last.getString("role") == "tool") {
            val result = last.getString("content")
            return reply(if (result.length > 200) result.substringBefore(". ") + "." else result)
        }
        val text = last.optString("content").lowercase()
        val url = Regex("\\b[a-z][a-z0-9+.-]*://\\S+").find(text)?.value
        val device = DEVICES.entries.firstOrNull { (stem, _) -> text.contains(stem) }?.value
        val subject = FACTS.firstNotNullOfOrNull { q -> text.substringAfter(q, "").takeIf { text.contains(q) } }
            ?.trim(' ', '?', '.', '!')
        return when {
            url != null && "open_url" in offered -> call("open_url", JSONObject().put("url", url))
            device != null && "device_command" in offered -> {
                val action = ACTIONS.entries.firstOrNull { (stem, _) -> text.contains(stem) }?.value ?: "open_app"
                val args = if (action == "open_app") JSONObject().put("name", Regex("(?:запусти|открой) (\\S+)").find(text)?.groupValues?.get(1) ?: "")
                    else JSONObject()
                call("device_command", JSONObject().put("device", device).put("action", action).put("args", args))
            }
            !subject.isNullOrEmpty() && "web_search" in offered -> call("web_search", JSONObject().put("query", subject))
            !subject.isNullOrEmpty() -> reply("Без поиска в интернете я не знаю, $subject.")
            else -> reply("Хорошо. Вы сказали: «${last.optString("content")}».")
        }
    }

    private val callIds = AtomicInteger()

    private fun reply(text: String) = 200 to JSONObject().put("choices", JSONArray().put(JSONObject()
        .put("message", JSONObject().put("role", "assistant").put("content", text)).put("finish_reason", "stop")))

    private fun call(name: String, args: JSONObject) = 200 to JSONObject().put("choices", JSONArray().put(JSONObject()
        .put("message", JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
            .put("tool_calls", JSONArray().put(JSONObject().put("id", "call_${callIds.incrementAndGet()}").put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", args.toString())))))
        .put("finish_reason", "tool_calls")))

    // ---------- speech to text ----------

    /** Multipart form: a WAV "file" and a "model" must come; the text is the next queued phrase. */
    private fun transcribe(contentType: String, body: ByteArray): Pair<Int, JSONObject> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return 400 to error("Expected multipart/form-data")
        val raw = String(body, Charsets.ISO_8859_1)
        val parts = raw.split("--$boundary").mapNotNull { p ->
            val head = p.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to p.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
        val file = parts["file"] ?: return 400 to error("file is required")
        if (!file.startsWith("RIFF") || file.substring(8, 12) != "WAVE") return 400 to error("file must be audio/wav")
        val model = parts["model"] ?: return 400 to error("model is required")
        if (model !in models) return 404 to error("The model `$model` does not exist or you do not have access to it.")
        transcriptions.incrementAndGet()
        return 200 to JSONObject().put("text", spoken.poll() ?: "")
    }

    // ---------- Wikipedia and DuckDuckGo ----------

    private fun articles(site: String) = data.getJSONArray(site).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The article whose title shares the most words with the query (words compared by their first 5 letters). */
    private fun best(site: String, titleField: String, q: String): JSONObject? {
        fun stems(s: String) = s.lowercase().replace('ё', 'е').split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 }.map { it.take(5) }.toSet()
        val words = stems(q)
        return articles(site).map { it to (stems(it.getString(titleField)) intersect words).size }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    companion object {
        private val FACTS = listOf("кто такой", "кто такая", "что такое", "где находится", "расскажи про", "расскажи о")
        private val DEVICES = linkedMapOf("компьютер" to "Компьютер", "компе" to "Компьютер", "телевизор" to "Телевизор", "колонк" to "Колонка")
        private val ACTIONS = linkedMapOf("пауз" to "media_playpause", "громч" to "volume_up", "тише" to "volume_down",
            "блокир" to "lock", "выключ" to "shutdown_pc")
    }
}
