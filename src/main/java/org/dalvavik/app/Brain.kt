/*
 * Runs a spoken assistant's conversation against a chat-completions endpoint, letting the model
 * call web search, link opening and family-device commands as tools. ask() appends the user turn
 * to a shared history, then loops: it posts the system prompt, history and tool specs, executes
 * any returned tool calls through runTool and feeds the results back. It stops when the model
 * answers with plain text. webSearch, get and post do the blocking HTTP work, so ask must run off
 * the main thread. Failed rounds roll history back to where the turn began.
 */
package org.dalvavik.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Мозг ассистента: ответ ИИ, веб-поиск и команды как *вызываемые инструменты* (function calling).
 *  Модель сама решает, когда сходить в сеть, открыть ссылку или отдать команду устройству семьи. */
class Brain(private val settings: Settings, private val actions: Actions) {

    /**
     * Callbacks supplied by the host; runTool routes open_url and device_command here, and
     * whatever string they return is sent back to the model as the tool result.
     */
    interface Actions {
        /** Команда устройству семьи. */
        fun familyCommand(device: String, action: String, args: JSONObject): String
        @Throws(JSONException::class)
        fun openUrl(url: String): String
        fun hasFamily(): Boolean
    }

    /**
     * Persists across ask() calls and holds user, assistant (with tool_calls) and tool messages;
     * the system prompt is never stored but rebuilt each round.
     */
    private val history = ArrayList<JSONObject>()   // история диалога вместе с вызовами инструментов

    /**
     * Rebuilt on every model round, so the timestamp stays current within a multi-round turn; the
     * device_command hint appears under the same familyToken condition that tools() uses to offer
     * that tool.
     */
    private fun systemPrompt(): String {
        val sites = C.SITES.entries.joinToString(", ") { "${it.key} — ${it.value}" }
        val now = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date())
        val fam = if (settings.familyToken.isNotBlank()) "Для команд компьютеру и другим устройствам " +
            "семьи вызывай device_command. " else ""
        return "Ты — Лилэй, голосовой ассистент на телефоне пользователя. Отвечай по-русски, " +
            "коротко (1–3 предложения), живо и естественно. Никакого markdown, списков и эмодзи: " +
            "ответ будет озвучен. Обращайся к пользователю «${settings.title}». Для свежей информации " +
            "используй web_search. Чтобы открыть сайт или ссылку, вызови open_url. Известные " +
            "адреса: $sites. Не выдумывай факты. $fam" + "Сейчас: $now."
    }

    /** Спека инструментов под активные настройки. */
    private fun tools(): JSONArray {
        // Filled by the local tool() helper, which wraps each name, description and JSON-schema
        // properties in a function-type entry.
        val arr = JSONArray()
        fun tool(name: String, desc: String, props: JSONObject, required: List<String>) {
            arr.put(JSONObject().put("type", "function").put("function", JSONObject()
                .put("name", name).put("description", desc)
                .put("parameters", JSONObject().put("type", "object")
                    .put("properties", props).put("required", JSONArray(required)))))
        }
        // web_search is offered only while settings.web is on, so the model cannot call it
        // otherwise; open_url is always offered.
        if (settings.web) tool("web_search",
            "Поиск в интернете: факты, люди, понятия, всё, что нужно уточнить.",
            JSONObject().put("query", JSONObject().put("type", "string")), listOf("query"))
        tool("open_url",
            "Открыть ссылку (http/https) в браузере телефона.",
            JSONObject().put("url", JSONObject().put("type", "string")), listOf("url"))
        // The action enum limits which commands the model may name; device and args are passed
        // through unchecked to Actions.familyCommand.
        if (settings.familyToken.isNotBlank()) tool("device_command",
            "Команда устройству семьи, например компьютеру: музыка, громкость, звук, открыть " +
            "программу или сайт, заблокировать экран, выключить. Выключение компьютера — только " +
            "после подтверждения пользователя.",
            JSONObject()
                .put("device", JSONObject().put("type", "string"))
                .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf(
                    "media_playpause", "media_next", "media_prev", "volume_up", "volume_down", "mute",
                    "open_url", "open_app", "lock", "shutdown_pc", "cancel_shutdown"))))
                .put("args", JSONObject().put("type", "object")),
            listOf("device", "action"))
        return arr
    }

    /** Ответ на вопрос. Блокирующий — вызывать с фонового потока. Вопросы идут по одному: история общая. */
    @Synchronized fun ask(text: String): String {
        // обрезаем историю: не длиннее 14 сообщений и начинается с реплики пользователя
        while (history.isNotEmpty() && (history.size > 14 || history[0].getString("role") != "user")) {
            // Drops oldest messages until there are at most 14 and the first is a user turn, so a
            // tool reply never leads without its assistant call; e.g. 16 messages starting
            // [assistant, tool, user…] lose two, then stop at the user turn.
            history.removeAt(0)
        }
        // Rollback point: on HTTP or IO failure, everything added after this index, including the
        // new user message, is removed.
        val n0 = history.size
        history.add(JSONObject().put("role", "user").put("content", text))
        val prov = settings.providerInfo()
        try {
            // At most five model rounds per question; each round either returns final text or runs
            // tools and loops, and exhausting all five leaves the tool exchange in history.
            repeat(5) {
                val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", systemPrompt()))
                for (m in history) msgs.put(m)
                val body = JSONObject().put("model", prov.model).put("max_tokens", 300)
                    .put("temperature", 0.7).put("messages", msgs).put("tools", tools())
                val (code, resp) = post(prov.url + "/chat/completions", prov.key(), body.toString(), 60_000)
                if (code != 200) {
                    while (history.size > n0) history.removeAt(history.size - 1)
                    // Unmapped status codes fall back to a generic message containing the code.
                    return C.ERRORS[code] ?: "Ошибка ИИ: код $code."
                }
                val msg = JSONObject(resp).getJSONArray("choices").getJSONObject(0).getJSONObject("message")
                val calls = msg.optJSONArray("tool_calls")
                val entry = JSONObject().put("role", "assistant").put("content", msg.optString("content", ""))
                // The assistant entry keeps tool_calls so the following tool messages can refer to
                // them by tool_call_id in the next request.
                if (calls != null && calls.length() > 0) entry.put("tool_calls", calls)
                history.add(entry)
                if (calls == null || calls.length() == 0) {
                    var reply = msg.optString("content", "")
                    // Cleans text for speech: removes think blocks, markdown characters, collapses
                    // whitespace; "**Да**\n  ок" becomes "Да ок". Empty becomes "Готово.", longer
                    // text is cut to 800 chars.
                    reply = reply.replace(Regex("<think>.*?</think>", RegexOption.DOT_MATCHES_ALL), "")
                    reply = reply.replace(Regex("[*_#`>]+"), "")
                    reply = reply.replace(Regex("\\s+"), " ").trim()
                    return if (reply.isEmpty()) "Готово." else reply.take(800)
                }
                for (i in 0 until calls.length()) {
                    val c = calls.getJSONObject(i)
                    val fn = c.getJSONObject("function")
                    // Malformed argument JSON becomes an empty object, so runTool sees blank
                    // strings via optString instead of failing.
                    val args = try { JSONObject(fn.optString("arguments", "{}")) } catch (e: Exception) { JSONObject() }
                    history.add(JSONObject().put("role", "tool").put("tool_call_id", c.getString("id"))
                        .put("content", runTool(fn.getString("name"), args)))
                }
            }
            return "Не получилось довести дело до конца."
        } catch (e: IOException) {
            while (history.size > n0) history.removeAt(history.size - 1)
            return "Нет связи с ИИ. Проверьте интернет."
        }
    }

    /**
     * Any exception from a tool becomes an error string returned to the model, so one failing tool
     * does not abort the round.
     */
    private fun runTool(name: String, args: JSONObject): String = try {
        when (name) {
            "web_search" -> webSearch(args.optString("query", ""))
            "open_url" -> {
                val url = args.optString("url", "")
                // Only http/https URLs reach Actions.openUrl; anything else gets a refusal the
                // model can read.
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    "Разрешены только http и https ссылки."
                else actions.openUrl(url)
            }
            "device_command" -> actions.familyCommand(
                args.optString("device", ""), args.optString("action", ""),
                args.optJSONObject("args") ?: JSONObject())
            else -> "Неизвестный инструмент."
        }
    } catch (e: Exception) { "Ошибка: ${e.message}" }

    // --- поиск: Wikipedia → DuckDuckGo ---
    fun webSearch(q: String): String {
        try {
            // First tries Russian Wikipedia: takes the single best search hit, then fetches its
            // summary extract.
            val s = get("https://ru.wikipedia.org/w/api.php?action=query&list=search" +
                "&format=json&srlimit=1&srsearch=" + URLEncoder.encode(q, "UTF-8"))
            val hits = JSONObject(s).getJSONObject("query").getJSONArray("search")
            if (hits.length() > 0) {
                // URLEncoder turns spaces into '+', which a path segment does not treat as a
                // space, hence the swap to %20.
                val title = URLEncoder.encode(hits.getJSONObject(0).getString("title"), "UTF-8")
                    .replace("+", "%20")
                val sum = JSONObject(get("https://ru.wikipedia.org/api/rest_v1/page/summary/$title"))
                    .optString("extract", "")
                if (sum.isNotEmpty()) return sum.take(1500)
            }
        } catch (_: Exception) {}
        // Reached when Wikipedia fails or has no extract; uses DuckDuckGo's AbstractText, else its
        // Answer, each capped at 1500 chars.
        try {
            val d = JSONObject(get("https://api.duckduckgo.com/?format=json&no_html=1&q=" +
                URLEncoder.encode(q, "UTF-8")))
            val out = d.optString("AbstractText", "").ifEmpty { d.optString("Answer", "") }
            if (out.isNotEmpty()) return out.take(1500)
        } catch (_: Exception) {}
        return "Ничего не найдено."
    }

    /**
     * Plain GET with 10-second timeouts; a non-2xx status makes reading inputStream throw, which
     * webSearch swallows.
     */
    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "Chrome/124.0 Mobile Safari/537.36")
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    private fun post(url: String, key: String, json: String, timeout: Int): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = timeout; c.readTimeout = timeout
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer $key")
        // The request body must be written before responseCode is read, since reading the code
        // sends the request.
        c.outputStream.use { it.write(json.toByteArray()) }
        val code = c.responseCode
        // Error bodies come from errorStream, which may be null; the body then falls back to an
        // empty string.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }
}
