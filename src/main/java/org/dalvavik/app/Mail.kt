/*
 * Wraps every request to the configured server: mail account, contacts, messages, read status,
 * file transfer, anonymous chat and call signaling. Public methods build a JSONObject and go
 * through json, which calls open to send the request and read the raw reply, then parse, which
 * turns any non-2xx status into a MailError. The only shared state is in Settings: mailToken is
 * written by verify and login, attached to every request while non-empty, and cleared by logout or
 * by any 401 reply. Polling methods take a since cursor and return the server's last value to pass
 * to the next call.
 */
package org.dalvavik.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// почта + анонимный чат через сервер (/api/mail, /api/chat).
// 401 в ответе сбрасывает вход.
class Mail(private val settings: Settings) {

    /**
     * Holds a message meant for the user. Missing required keys read with getString or getLong
     * throw JSONException rather than MailError.
     */
    class MailError(message: String) : Exception(message)

    /**
     * Only checks that a token is stored locally, not that the server still accepts it; becomes
     * false after a 401 clears it.
     */
    val loggedIn get() = settings.mailToken.isNotEmpty()

    private fun open(
        method: String,
        path: String,
        contentType: String?,
        headers: Map<String, String>,
        body: ByteArray?
    ): Pair<Int, ByteArray> {
        /**
         * Without trimming, a base ending in '/' plus a path such as '/api/chat/leave' would
         * produce a double slash.
         */
        val base = settings.server.trimEnd('/')
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Values are in milliseconds: 15 s to connect, 30 s to read.
            connectTimeout = 15000
            readTimeout = 30000
            if (settings.mailToken.isNotEmpty()) {
                // The token is read on each request, so a login or a clear takes effect on the
                // next call.
                setRequestProperty("Authorization", "Bearer " + settings.mailToken)
            }
            if (contentType != null) setRequestProperty("Content-Type", contentType)
            // Extra headers are set last, so they replace Authorization or Content-Type if they
            // use the same name.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        if (body != null) {
            conn.doOutput = true
            // Sends Content-Length equal to body.size and streams the bytes without buffering the
            // whole request.
            conn.setFixedLengthStreamingMode(body.size)
            try {
                // Write errors are ignored here, so the outcome is decided by the response code
                // read below.
                conn.outputStream.use { it.write(body) }
            } catch (_: IOException) {
            }
        }
        val code = try {
            // Any failure to get a status collapses into one connectivity message, and the
            // original exception is dropped.
            conn.responseCode
        } catch (e: Exception) {
            throw MailError("Нет связи с сервером. Проверьте интернет или VPN.")
        }
        /**
         * errorStream can be null; the elvis below then yields an empty array.
         */
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.use { it.readBytes() } ?: ByteArray(0)
        /**
         * The stored login is cleared before returning, but the caller still gets the code, so
         * parse will throw for it.
         */
        if (code == 401) settings.clearMail()
        return code to data
    }

    /**
     * A body that is not valid JSON becomes an empty object. On 2xx, opt* readers then return
     * their defaults and get* readers throw. On an error code, for example 500 with no "error"
     * key, the message falls back to the default text with 500 inserted.
     */
    private fun parse(code: Int, bytes: ByteArray): JSONObject {
        val obj = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
        if (code !in 200..299) {
            throw MailError(obj.optString("error", "Ошибка сервера: $code."))
        }
        return obj
    }

    /**
     * Content-Type is set only when a body exists, so bodiless GET and POST calls send none.
     */
    private fun json(method: String, path: String, body: JSONObject? = null): JSONObject {
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        val ct = if (body != null) "application/json; charset=utf-8" else null
        val (code, data) = open(method, path, ct, emptyMap(), bytes)
        return parse(code, data)
    }

    // --- аккаунт почты ---

    fun register(email: String, password: String): String = json(
        "POST", "/api/mail/register",
        JSONObject().put("email", email).put("password", password)
    ).optString("message", "Код отправлен на почту.")

    fun verify(email: String, code: String) {
        val r = json("POST", "/api/mail/verify", JSONObject().put("email", email).put("code", code))
        // getString makes the token mandatory. The email falls back to the argument when the reply
        // omits it.
        settings.mailToken = r.getString("token")
        settings.mailEmail = r.optString("email", email)
    }

    fun login(email: String, password: String) {
        val r = json("POST", "/api/mail/login", JSONObject().put("email", email).put("password", password))
        settings.mailToken = r.getString("token")
        settings.mailEmail = r.optString("email", email)
    }

    fun logout() = settings.clearMail()

    // --- контакты: список пар (имя, email) ---

    fun contacts(): List<Pair<String, String>> {
        // A missing array gives an empty list, and missing name or email fields become empty
        // strings.
        val arr = json("GET", "/api/mail/contacts").optJSONArray("contacts") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            o.optString("name") to o.optString("email")
        }
    }

    fun saveContact(name: String, email: String) {
        json("POST", "/api/mail/contact", JSONObject().put("name", name).put("email", email))
    }

    fun deleteContact(name: String) {
        json("POST", "/api/mail/contact/delete", JSONObject().put("name", name))
    }

    // отправка адресату по имени контакта
    fun send(name: String, text: String, fileId: Long = 0) {
        val body = JSONObject().put("name", name).put("text", text)
        // Zero or a negative id means no attachment, and the key is left out entirely.
        if (fileId > 0) body.put("file_id", fileId)
        json("POST", "/api/mail/send", body)
    }

    // имя -> email контакта
    fun resolve(name: String): String {
        val r = json("POST", "/api/mail/resolve", JSONObject().put("name", name))
        val email = r.optString("email")
        // A 2xx reply with no or empty email is still treated as not found.
        if (email.isEmpty()) throw MailError("Контакт «$name» не найден.")
        return email
    }

    // --- статус прочтения ---

    // отметить переписку с контактом прочитанной
    fun markRead(email: String) {
        json("POST", "/api/mail/read", JSONObject().put("from_email", email))
    }

    // статус прочтения сообщений в переписке с адресатом: id -> прочитано
    fun readStatus(email: String): Map<Long, Boolean> {
        // Encoding keeps '+' and '@' intact in the query, for example a+b@x becomes a%2Bb%40x.
        val r = json("GET", "/api/mail/read_status?with=" +
            java.net.URLEncoder.encode(email, "UTF-8"))
        val arr = r.optJSONArray("items") ?: JSONArray()
        val out = HashMap<Long, Boolean>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // id is required. A repeated id overwrites the earlier entry, and a missing read flag
            // counts as false.
            out[o.getLong("id")] = o.optBoolean("read")
        }
        return out
    }

    // --- отправка/входящие по email ---

    fun sendEmail(email: String, text: String, fileId: Long = 0) {
        // Uses the same endpoint as send, but addresses the recipient by to_email instead of by
        // contact name.
        val body = JSONObject().put("to_email", email).put("text", text)
        if (fileId > 0) body.put("file_id", fileId)
        json("POST", "/api/mail/send", body)
    }

    /**
     * mine marks messages sent by the logged-in account. fileId is 0 when there is no attachment.
     */
    data class Item(val id: Long, val text: String, val fileId: Long, val mine: Boolean,
                    val from: String, val to: String, val read: Boolean = false)

    fun inbox(since: Long): Pair<List<Item>, Long> {
        val r = json("GET", "/api/mail/inbox?since=$since")
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Item(
                o.getLong("id"), o.optString("text"), o.optLong("file_id", 0),
                o.optBoolean("mine"), o.optString("from"), o.optString("to"),
                o.optBoolean("read")
            )
        }
        /**
         * If the server omits last, since is returned unchanged, so the next poll repeats the same
         * query.
         */
        return items to r.optLong("last", since)
    }

    // --- файлы: сырые байты, имя в заголовке ---

    fun upload(bytes: ByteArray, mime: String, name: String): Long {
        // The name is URL-encoded because header values cannot carry arbitrary Unicode. The mime
        // string becomes the Content-Type of the raw body.
        val enc = java.net.URLEncoder.encode(name, "UTF-8")
        val (code, data) = open("POST", "/api/mail/upload", mime, mapOf("X-Name" to enc), bytes)
        return parse(code, data).getLong("file_id")
    }

    fun download(fileId: Long): ByteArray {
        val (code, data) = open("GET", "/api/mail/file?id=$fileId", null, emptyMap(), null)
        // Unlike parse, this ignores any server error text and uses a fixed message. A 401 has
        // still cleared the login in open.
        if (code !in 200..299) throw MailError("Файл недоступен.")
        return data
    }

    // --- анонимный чат ---

    // статус + номер чата (по умолчанию "idle" и 0)
    fun chatJoin(): Pair<String, Long> = chatState(json("POST", "/api/chat/join"))

    fun chatStatus(): Pair<String, Long> = chatState(json("GET", "/api/chat/status"))

    /**
     * A reply without status or chat_id reads as idle and 0.
     */
    private fun chatState(r: JSONObject): Pair<String, Long> =
        r.optString("status", "idle") to r.optLong("chat_id", 0)

    fun chatLeave() {
        json("POST", "/api/chat/leave")
    }

    data class ChatItem(val id: Long, val text: String, val fileId: Long, val mine: Boolean)
    /**
     * last is the cursor for the next chatMessages call.
     */
    data class ChatPage(val items: List<ChatItem>, val last: Long, val active: Boolean)

    fun chatMessages(chatId: Long, since: Long): ChatPage {
        val r = json("GET", "/api/chat/messages?chat_id=$chatId&since=$since")
        val arr = r.optJSONArray("messages") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ChatItem(o.getLong("id"), o.optString("text"), o.optLong("file_id", 0), o.optBoolean("mine"))
        }
        /**
         * active is treated as true unless the server explicitly sends false.
         */
        return ChatPage(items, r.optLong("last", since), r.optBoolean("active", true))
    }

    fun chatSend(chatId: Long, text: String, fileId: Long = 0) {
        val body = JSONObject().put("chat_id", chatId).put("text", text)
        if (fileId > 0) body.put("file_id", fileId)
        json("POST", "/api/chat/send", body)
    }

    // --- аудио-звонок через signaling сервера (/api/call) ---

    // список iceServers с сервера
    fun callIce(): JSONArray =
        json("GET", "/api/call/ice").optJSONArray("iceServers") ?: JSONArray()

    // offer -> id вызова
    fun callStart(email: String, offer: String): Long =
        json("POST", "/api/call/start", JSONObject().put("to_email", email).put("offer", offer))
            .getLong("call_id")

    /**
     * role, status and peer are kept as raw strings from the server. remoteCands holds candidate
     * objects exactly as received.
     */
    data class CallInfo(
        val id: Long, val role: String, val status: String, val peer: String,
        val offer: String,
        val answer: String, val remoteCands: List<JSONObject>
    )

    // опрос состояния текущего вызова
    fun callState(): CallInfo? {
        // A reply without a call object is reported as null, meaning no current call.
        val c = json("GET", "/api/call/state").optJSONObject("call") ?: return null
        val arr = c.optJSONArray("remote_cands") ?: JSONArray()
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        return CallInfo(
            c.getLong("id"), c.optString("role"), c.optString("status"), c.optString("peer"),
            c.optString("offer"), c.optString("answer"), list
        )
    }

    // принять: answer; отклонить: decline
    fun callAnswer(callId: Long, answer: String) {
        json("POST", "/api/call/answer", JSONObject().put("call_id", callId).put("answer", answer))
    }

    fun callDecline(callId: Long) {
        // Shares the answer endpoint and sends a decline flag in place of an answer string.
        json("POST", "/api/call/answer", JSONObject().put("call_id", callId).put("decline", true))
    }

    fun callCandidate(callId: Long, cand: JSONObject) {
        // The candidate object is nested unchanged under the candidate key.
        json("POST", "/api/call/candidate", JSONObject().put("call_id", callId).put("candidate", cand))
    }

    fun callEnd(callId: Long) {
        json("POST", "/api/call/end", JSONObject().put("call_id", callId))
    }
}
