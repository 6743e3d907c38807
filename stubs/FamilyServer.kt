/*
 * Stand-in for the family server that Family and Mail talk to at settings.server (no such server can be had
 * here). Plain HTTP on loopback (JDK's com.sun.net.httpserver, org.json), all state in memory: families, their
 * devices and command queues, mail accounts with an outbox for verification codes, contacts, messages, files,
 * the anonymous chat and call signalling. Errors are {"error": "..."} with a fitting status code.
 */
package org.dalvavik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class FamilyServer(private val pollHoldMs: Long = 2000, private val commandWaitMs: Long = 8000) {

    class Fail(val code: Int, message: String) : Exception(message)

    private class Family(val name: String, val password: String, val adminToken: String)
    private class Device(val id: Int, val family: String, var name: String, val kind: String, var token: String) {
        var lastSeen = 0L
        val queue = ArrayList<JSONObject>()
    }
    private class Account(val email: String, var password: String) {
        var verified = false
        var code = ""
        val contacts = LinkedHashMap<String, String>()
    }
    private class Message(val id: Long, val from: String, val to: String, val text: String, val fileId: Long) { var read = false }
    private class Chat(val id: Long, val a: String, val b: String) {
        var active = true
        val messages = ArrayList<Triple<Long, String, JSONObject>>()
    }
    private class Call(val id: Long, val caller: String, val callee: String, val offer: String) {
        var status = "ringing"
        var answer = ""
        val cands = HashMap<String, JSONArray>()
    }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var seq = 0L
    private val random = java.security.SecureRandom()
    private val families = HashMap<String, Family>()
    /** family token → (family, admin) */
    private val members = HashMap<String, Pair<String, Boolean>>()
    private val devices = ArrayList<Device>()
    private val results = HashMap<Long, JSONObject>()
    private val pairCodes = HashMap<String, Pair<String, Long>>()
    private val accounts = HashMap<String, Account>()
    private val mailTokens = HashMap<String, String>()
    private val messages = ArrayList<Message>()
    private val files = HashMap<Long, Pair<String, ByteArray>>()
    private var waiting: String? = null
    private val chats = ArrayList<Chat>()
    private val calls = ArrayList<Call>()

    /** While set, chat joins wait before they are handled, as a join still on its way would. */
    @Volatile var holdJoins = false

    /** Verification mails "sent" by register: (address, code), newest last. */
    val outbox = ArrayList<Pair<String, String>>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "family-server").apply { isDaemon = true } }
        createContext("/") { ex -> handle(ex) }
    }
    val url = "http://127.0.0.1:" + http.address.port

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val raw = ex.requestBody.readBytes()
            val query = queryOf(ex)
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
            val req = Req(ex.requestMethod, ex.requestURI.path, query, bearer, raw, ex.requestHeaders.getFirst("X-Name") ?: "")
            while (holdJoins && req.path == "/api/chat/join") Thread.sleep(20)
            if (req.path == "/api/mail/file") {
                val f = lock.withLock { mailUser(req); files[req.query["id"]?.toLongOrNull()] } ?: throw Fail(404, "Файл не найден.")
                ex.responseHeaders.add("Content-Type", f.first)
                200 to f.second
            } else 200 to route(req).toString().toByteArray()
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message).toString().toByteArray()
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Неверный запрос: ${e.message}").toString().toByteArray()
        }
        if (!ex.responseHeaders.containsKey("Content-Type")) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private class Req(val method: String, val path: String, val query: Map<String, String>, val token: String,
                      val raw: ByteArray, val xName: String) {
        val json: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
    }

    private fun route(r: Req): JSONObject = when (r.path) {
        "/api/device/poll" -> poll(r)
        "/api/command" -> command(r)
        else -> lock.withLock {
            when {
                r.path.startsWith("/api/family/") || r.path.startsWith("/api/device/") ||
                    r.path.startsWith("/api/admin/") || r.path.startsWith("/api/pair/") || r.path == "/api/devices" -> family(r)
                r.path.startsWith("/api/mail/") -> mail(r)
                r.path.startsWith("/api/chat/") -> chat(r, mailUser(r))
                r.path.startsWith("/api/call/") -> call(r, mailUser(r))
                else -> throw Fail(404, "Нет такого адреса.")
            }
        }
    }

    private fun next() = ++seq
    private fun sixDigits() = (100000 + random.nextInt(900000)).toString()
    private fun ok() = JSONObject().put("ok", true)
    private fun online(d: Device) = System.currentTimeMillis() - d.lastSeen < 15_000

    // ---------- family ----------

    private fun member(r: Req) = members[r.token] ?: throw Fail(401, "Нужно войти в семью.")
    private fun deviceOf(r: Req) = devices.firstOrNull { it.token == r.token } ?: throw Fail(401, "Устройство не зарегистрировано.")
    private fun devJson(d: Device) = JSONObject().put("id", d.id).put("name", d.name).put("kind", d.kind).put("online", online(d))

    private fun checkedFamily(j: JSONObject): Family {
        val f = families[j.getString("family").trim().lowercase()] ?: throw Fail(404, "Такой семьи нет.")
        if (f.password != j.optString("password")) throw Fail(403, "Неверный пароль семьи.")
        return f
    }

    private fun family(r: Req): JSONObject {
        val j = r.json
        when (r.path) {
            "/api/family/create" -> {
                val name = j.getString("family").trim().lowercase()
                if (name.isEmpty() || j.optString("password").isEmpty()) throw Fail(400, "Укажите название семьи и пароль.")
                if (families.containsKey(name)) throw Fail(409, "Семья «$name» уже есть.")
                val f = Family(name, j.getString("password"), UUID.randomUUID().toString())
                families[name] = f
                members[f.adminToken] = name to true
                return JSONObject().put("family", name).put("token", f.adminToken)
            }
            "/api/family/join" -> {
                val f = checkedFamily(j)
                val token = UUID.randomUUID().toString()
                members[token] = f.name to false
                return JSONObject().put("family", f.name).put("token", token)
            }
            "/api/device/register" -> {
                val f = checkedFamily(j)
                val name = j.getString("name").trim()
                if (name.isEmpty()) throw Fail(400, "Укажите имя устройства.")
                val token = UUID.randomUUID().toString()
                val d = devices.firstOrNull { it.family == f.name && it.name.equals(name, true) }
                    ?: Device(next().toInt(), f.name, name, j.optString("kind", "pc"), token).also { devices.add(it) }
                d.token = token
                return JSONObject().put("token", token).put("id", d.id)
            }
            "/api/device/result" -> {
                deviceOf(r)
                results[j.getLong("id")] = j
                changed.signalAll()
                return ok()
            }
            "/api/devices" -> {
                val (fam, admin) = member(r)
                return JSONObject().put("admin", admin)
                    .put("devices", JSONArray(devices.filter { it.family == fam }.map { devJson(it) }))
            }
            "/api/pair/create" -> {
                val (fam, _) = member(r)
                val name = j.getString("name").trim()
                if (name.isEmpty()) throw Fail(400, "Укажите имя колонки.")
                var code: String
                do code = sixDigits() while (pairCodes.containsKey(code))
                pairCodes[code] = "$fam/$name" to System.currentTimeMillis() + 5 * 60_000
                return JSONObject().put("code", code)
            }
        }
        val (fam, admin) = member(r)
        if (!admin) throw Fail(403, "Это может только администратор семьи.")
        return when (r.path) {
            "/api/admin/overview" -> JSONObject().put("family", fam)
                .put("members", members.values.count { it.first == fam })
                .put("devices", JSONArray(devices.filter { it.family == fam }.map { devJson(it) }))
                .put("pair_codes", pairCodes.values.count { it.first.startsWith("$fam/") && it.second > System.currentTimeMillis() })
            "/api/admin/device" -> {
                val d = devices.firstOrNull { it.family == fam && it.id == j.getInt("device_id") }
                    ?: throw Fail(404, "Такого устройства нет.")
                when (j.getString("action")) {
                    "remove" -> devices.remove(d)
                    else -> throw Fail(400, "Неизвестное действие.")
                }
                ok()
            }
            else -> throw Fail(404, "Нет такого адреса.")
        }
    }

    /** Held open until a command waits for this device, or pollHoldMs pass. */
    private fun poll(r: Req): JSONObject = lock.withLock {
        val d = deviceOf(r)
        val end = System.currentTimeMillis() + pollHoldMs
        while (d.queue.isEmpty() && System.currentTimeMillis() < end) {
            d.lastSeen = System.currentTimeMillis()
            changed.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        }
        d.lastSeen = System.currentTimeMillis()
        val out = JSONArray(d.queue); d.queue.clear()
        JSONObject().put("commands", out)
    }

    /** Queued for the named device; answered with the text that device reports. */
    private fun command(r: Req): JSONObject = lock.withLock {
        val (fam, _) = member(r)
        val j = r.json
        val name = j.getString("device")
        val d = devices.firstOrNull { it.family == fam && it.name.equals(name, true) }
            ?: throw Fail(404, "Устройства «$name» нет в семье.")
        if (!online(d)) throw Fail(409, "«${d.name}» не в сети.")
        val id = next()
        d.queue.add(JSONObject().put("id", id).put("action", j.getString("action")).put("args", j.optJSONObject("args") ?: JSONObject()))
        changed.signalAll()
        val end = System.currentTimeMillis() + commandWaitMs
        while (!results.containsKey(id) && System.currentTimeMillis() < end)
            changed.await(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        val res = results.remove(id)
        if (res == null) { d.queue.removeAll { it.getLong("id") == id }; throw Fail(504, "«${d.name}» не ответило вовремя.") }
        JSONObject().put("text", res.optString("text", "Готово."))
    }

    // ---------- mail ----------

    private fun mailUser(r: Req): String = mailTokens[r.token] ?: throw Fail(401, "Войдите в почту.")

    private fun login(a: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        mailTokens[token] = a.email
        return JSONObject().put("token", token).put("email", a.email)
    }

    private fun msgJson(m: Message, me: String) = JSONObject().put("id", m.id).put("text", m.text).put("file_id", m.fileId)
        .put("mine", m.from == me).put("from", m.from).put("to", m.to).put("read", m.read)

    private fun mail(r: Req): JSONObject {
        val j by lazy { r.json }
        when (r.path) {
            "/api/mail/register" -> {
                val email = j.getString("email").trim().lowercase()
                if (!email.contains("@") || j.optString("password").length < 4) throw Fail(400, "Нужны адрес почты и пароль от 4 знаков.")
                if (accounts[email]?.verified == true) throw Fail(409, "Этот адрес уже зарегистрирован.")
                val a = Account(email, j.getString("password"))
                a.code = sixDigits()
                accounts[email] = a
                outbox.add(email to a.code)
                println("[family-server] mail to $email: код подтверждения ${a.code}")
                return JSONObject().put("message", "Код отправлен на $email.")
            }
            "/api/mail/verify" -> {
                val a = accounts[j.getString("email").trim().lowercase()] ?: throw Fail(404, "Такого адреса нет.")
                if (a.code.isEmpty() || a.code != j.optString("code").trim()) throw Fail(400, "Неверный код.")
                a.verified = true; a.code = ""
                return login(a)
            }
            "/api/mail/login" -> {
                val a = accounts[j.getString("email").trim().lowercase()]
                if (a == null || !a.verified || a.password != j.optString("password")) throw Fail(403, "Неверный адрес или пароль.")
                return login(a)
            }
        }
        val me = mailUser(r)
        val acc = accounts.getValue(me)
        return when (r.path) {
            "/api/mail/contacts" -> JSONObject().put("contacts",
                JSONArray(acc.contacts.map { (n, e) -> JSONObject().put("name", n).put("email", e) }))
            "/api/mail/contact" -> {
                val name = j.getString("name").trim()
                if (name.isEmpty() || !j.optString("email").contains("@")) throw Fail(400, "Нужны имя и адрес.")
                acc.contacts[name] = j.getString("email").trim().lowercase(); ok()
            }
            "/api/mail/contact/delete" -> {
                acc.contacts.remove(contactName(acc, j.getString("name"))) ?: throw Fail(404, "Такого контакта нет."); ok()
            }
            "/api/mail/resolve" -> JSONObject().put("email", acc.contacts[contactName(acc, j.getString("name"))] ?: "")
            "/api/mail/send" -> {
                val to = if (j.has("to_email")) j.getString("to_email").trim().lowercase()
                    else acc.contacts[contactName(acc, j.getString("name"))] ?: throw Fail(404, "Контакт «${j.getString("name")}» не найден.")
                if (accounts[to]?.verified != true) throw Fail(404, "Адресат $to не зарегистрирован.")
                val fileId = j.optLong("file_id", 0)
                if (j.optString("text").isBlank() && fileId == 0L) throw Fail(400, "Пустое сообщение.")
                if (fileId != 0L && !files.containsKey(fileId)) throw Fail(404, "Файл не найден.")
                val m = Message(next(), me, to, j.optString("text"), fileId)
                messages.add(m)
                JSONObject().put("id", m.id)
            }
            "/api/mail/inbox" -> {
                val since = r.query["since"]?.toLongOrNull() ?: 0
                val mine = messages.filter { (it.to == me || it.from == me) && it.id > since }
                JSONObject().put("messages", JSONArray(mine.map { msgJson(it, me) })).put("last", mine.maxOfOrNull { it.id } ?: since)
            }
            "/api/mail/read" -> {
                val from = j.getString("from_email").trim().lowercase()
                messages.filter { it.from == from && it.to == me }.forEach { it.read = true }; ok()
            }
            "/api/mail/read_status" -> {
                val with = (r.query["with"] ?: "").lowercase()
                JSONObject().put("items", JSONArray(messages.filter { it.from == me && it.to == with }
                    .map { JSONObject().put("id", it.id).put("read", it.read) }))
            }
            "/api/mail/upload" -> {
                if (r.raw.isEmpty()) throw Fail(400, "Пустой файл.")
                if (r.raw.size > 5 * 1024 * 1024) throw Fail(413, "Файл слишком большой.")
                val id = next()
                files[id] = "application/octet-stream" to r.raw
                JSONObject().put("file_id", id).put("name", URLDecoder.decode(r.xName, "UTF-8"))
            }
            else -> throw Fail(404, "Нет такого адреса.")
        }
    }

    private fun contactName(a: Account, name: String) = a.contacts.keys.firstOrNull { it.equals(name.trim(), true) } ?: name

    // ---------- anonymous chat ----------

    private fun chat(r: Req, me: String): JSONObject {
        val mine = chats.lastOrNull { it.active && (it.a == me || it.b == me) }
        fun state(c: Chat?) = when {
            c != null -> JSONObject().put("status", "matched").put("chat_id", c.id)
            waiting == me -> JSONObject().put("status", "searching").put("chat_id", 0)
            else -> JSONObject().put("status", "idle").put("chat_id", 0)
        }
        return when (r.path) {
            "/api/chat/join" -> {
                mine?.active = false
                val other = waiting
                if (other != null && other != me) {
                    waiting = null
                    state(Chat(next(), other, me).also { chats.add(it) })
                } else { waiting = me; state(null) }
            }
            "/api/chat/status" -> state(mine)
            "/api/chat/leave" -> { if (waiting == me) waiting = null; mine?.active = false; ok() }
            "/api/chat/messages", "/api/chat/send" -> {
                val id = if (r.method == "GET") r.query["chat_id"]?.toLongOrNull() else r.json.optLong("chat_id")
                val c = chats.firstOrNull { it.id == id && (it.a == me || it.b == me) } ?: throw Fail(404, "Такого разговора нет.")
                if (r.path == "/api/chat/send") {
                    if (!c.active) throw Fail(409, "Разговор уже завершён.")
                    val m = JSONObject().put("text", r.json.optString("text")).put("file_id", r.json.optLong("file_id", 0))
                    c.messages.add(Triple(next(), me, m))
                    return ok()
                }
                val since = r.query["since"]?.toLongOrNull() ?: 0
                val page = c.messages.filter { it.first > since }
                JSONObject().put("messages", JSONArray(page.map { (mid, from, m) ->
                    JSONObject(m.toString()).put("id", mid).put("mine", from == me) }))
                    .put("last", page.maxOfOrNull { it.first } ?: since).put("active", c.active)
            }
            else -> throw Fail(404, "Нет такого адреса.")
        }
    }

    // ---------- call signalling ----------

    private fun call(r: Req, me: String): JSONObject {
        if (r.path == "/api/call/ice")
            return JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478"))))
        if (r.path == "/api/call/state") {
            val c = calls.lastOrNull { it.caller == me || it.callee == me } ?: return JSONObject()
            val peer = if (c.caller == me) c.callee else c.caller
            return JSONObject().put("call", JSONObject().put("id", c.id).put("role", if (c.caller == me) "caller" else "callee")
                .put("status", c.status).put("peer", peer).put("offer", c.offer).put("answer", c.answer)
                .put("remote_cands", c.cands[peer] ?: JSONArray()))
        }
        val j = r.json
        if (r.path == "/api/call/start") {
            val to = j.getString("to_email").trim().lowercase()
            if (accounts[to]?.verified != true) throw Fail(404, "Адресат $to не зарегистрирован.")
            if (j.optString("offer").isEmpty()) throw Fail(400, "Нет offer.")
            val c = Call(next(), me, to, j.getString("offer"))
            calls.add(c)
            return JSONObject().put("call_id", c.id)
        }
        val c = calls.firstOrNull { it.id == j.getLong("call_id") && (it.caller == me || it.callee == me) }
            ?: throw Fail(404, "Такого звонка нет.")
        when (r.path) {
            "/api/call/answer" -> {
                if (c.callee != me || c.status != "ringing") throw Fail(409, "На этот звонок ответить нельзя.")
                if (j.optBoolean("decline")) c.status = "declined" else { c.answer = j.getString("answer"); c.status = "active" }
            }
            "/api/call/candidate" -> c.cands.getOrPut(me) { JSONArray() }.put(j.getJSONObject("candidate"))
            "/api/call/end" -> c.status = "ended"
            else -> throw Fail(404, "Нет такого адреса.")
        }
        return ok()
    }
}

/** The decoded query parameters of a request; shared by the stand-ins of this folder. */
fun queryOf(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
