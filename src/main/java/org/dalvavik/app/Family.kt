/*
 * Client for a family server that speaks JSON over HTTP. enterFamily creates or joins a family,
 * then registers this device, saving the server, family name, family token and device token in
 * Settings. The family-side calls (command, statusText, devices, adminOverview, adminAction,
 * pairCode) send the family token as a bearer token through call. pollOnce uses the device token
 * instead: it fetches pending commands, runs each through localAction, and posts each result back.
 * Nothing except enterFamily does useful work until enterFamily has filled Settings.
 */
package org.dalvavik.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.KeyEvent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Семья Лили на клиенте.
 *
 * Вход в семью, команды другим устройствам семьи и приём команд этим
 * устройством (длинный опрос).
 *
 * Сеть — только HttpURLConnection.
 */
class Family(private val ctx: Context, private val settings: Settings) {

    /**
     * Checks for the leanback system feature, which picks both the spoken device name and the
     * registered kind, "tv" or "phone".
     */
    private val isTv: Boolean
        get() = ctx.packageManager.hasSystemFeature("android.software.leanback")

    // ----- low-level HTTP -----

    private fun call(method: String, url: String, token: String?, json: JSONObject?,
                     timeout: Int = 20000): Pair<Int, String> {
        // Opens a new connection on every call, and uses the one timeout value for both connecting
        // and reading.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        // The Authorization header is omitted for a null or empty token, which is how enterFamily
        // makes its unauthenticated calls.
        if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body is written before responseCode is read. use closes the output stream, so
            // the request is complete when the status is requested.
            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        }
        // Reading the status sends the request. Connection and timeout IOExceptions propagate to
        // the caller.
        val code = conn.responseCode
        // Bodies of non-2xx answers come from errorStream, which can be null; in that case body
        // becomes "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        return code to body
    }

    /**
     * Prefers the server's "error" field. A missing field, or a body that is not JSON (such as the
     * empty string from call), yields the generic message with the status code.
     */
    private fun errorText(body: String, code: Int): String = try {
        JSONObject(body).optString("error", "Ошибка сервера: $code.")
    } catch (_: Exception) { "Ошибка сервера: $code." }

    // ----- вход в семью / регистрация исполнителя -----

    /** Вход в семью (mode = "join") или её создание (mode = "create"). */
    fun enterFamily(mode: String, serverRaw: String, fam: String, pw: String): String {
        val server = serverRaw.trim().trimEnd('/')
        if (!server.startsWith("https://") && !server.startsWith("http://"))
            return "Укажите адрес сервера, начинается с https://"
        return try {
            // Any mode other than "create" is treated as join.
            val endpoint = if (mode == "create") "create" else "join"
            // The family name is trimmed and lowercased; the password is sent unchanged.
            val (code, body) = call("POST", "$server/api/family/$endpoint", null,
                JSONObject().put("family", fam.trim().lowercase()).put("password", pw))
            if (code != 200) return errorText(body, code)
            val j = JSONObject(body)
            // The name the server returns, not the typed one, is what gets registered and stored.
            val famName = j.getString("family")
            val devName = if (isTv) "Телевизор" else "Телефон"
            // регистрируем это устройство как исполнителя
            var token = ""
            // Registration failure is caught separately, so joining the family still counts; the
            // device token stays empty and pollOnce will then do nothing.
            try {
                val (rc, rb) = call("POST", "$server/api/device/register", null,
                    JSONObject().put("family", famName).put("password", pw)
                        .put("name", devName).put("kind", if (isTv) "tv" else "phone"))
                if (rc == 200) token = JSONObject(rb).getString("token")
            } catch (_: Exception) { /* семья есть, токена устройства нет */ }
            // Settings are written only after the join answered 200. Earlier failures leave the
            // previous settings in place.
            settings.server = server
            settings.family = famName
            settings.familyToken = j.getString("token")
            settings.deviceToken = token
            if (token.isEmpty()) "Вы в семье «$famName», но устройство «$devName» не зарегистрировалось: команды на него не придут."
            else "Вы в семье «$famName». Устройство «$devName» на связи: его можно вызывать с компьютера и других устройств семьи."
        } catch (e: Exception) {
            "Нет связи с сервером семьи. Проверьте адрес и интернет."
        }
    }

    // ----- команды семьи -----

    fun command(device: String, action: String, args: JSONObject = JSONObject()): String {
        // The network is never touched until both a family token and a server are stored.
        if (settings.familyToken.isEmpty() || settings.server.isEmpty())
            return "Семья не настроена. Откройте настройки и войдите в семью."
        return try {
            // Uses a 30 s timeout. args defaults to an empty object, and a 200 reply without
            // "text" yields the default confirmation.
            val (code, body) = call("POST", "${settings.server.trimEnd('/')}/api/command",
                settings.familyToken,
                JSONObject().put("device", device).put("action", action).put("args", args), 30000)
            if (code == 200) JSONObject(body).optString("text", "Команда отправлена.")
            else errorText(body, code)
        } catch (e: Exception) { "Нет связи с сервером семьи." }
    }

    fun statusText(): String {
        if (settings.server.isEmpty() || settings.familyToken.isEmpty())
            return "Сначала войдите в семью в настройках."
        return try {
            val (code, body) = call("GET", "${settings.server.trimEnd('/')}/api/devices",
                settings.familyToken, null, 10000)
            if (code != 200) return "Не смог узнать, кто в сети: нет связи с сервером."
            val devs = JSONObject(body).getJSONArray("devices")
            if (devs.length() == 0) return "В семье пока нет устройств."
            // Devices lacking an "online" flag count as offline.
            val on = ArrayList<String>(); val off = ArrayList<String>()
            for (i in 0 until devs.length()) {
                val d = devs.getJSONObject(i)
                if (d.optBoolean("online")) on.add(d.optString("name")) else off.add(d.optString("name"))
            }
            // Example: online [TV], offline [Phone] gives "В сети: TV. Не в сети: Phone." trim
            // drops the trailing space when only online devices exist.
            buildString {
                if (on.isNotEmpty()) append("В сети: " + on.joinToString(", ") + ". ")
                if (off.isNotEmpty()) append("Не в сети: " + off.joinToString(", ") + ".")
            }.trim()
        } catch (e: Exception) { "Не смог узнать, кто в сети: нет связи с сервером." }
    }

    /** Полный список устройств семьи — заодно запоминает, есть ли право управлять (admin). */
    fun devices(): List<JSONObject>? {
        // Returns null both when unconfigured and on any failure, so callers cannot tell those two
        // cases apart.
        if (settings.server.isEmpty() || settings.familyToken.isEmpty()) return null
        return try {
            val (code, body) = call("GET", "${settings.server.trimEnd('/')}/api/devices",
                settings.familyToken, null, 10000)
            if (code != 200) null
            else {
                val o = JSONObject(body)
                // isAdmin is refreshed only on a 200 reply; a missing flag means false.
                settings.isAdmin = o.optBoolean("admin", false)
                val a = o.getJSONArray("devices")
                (0 until a.length()).map { a.getJSONObject(it) }
            }
        } catch (e: Exception) { null }
    }

    /** Обзор семьи для администратора. */
    fun adminOverview(): JSONObject? {
        if (settings.server.isEmpty() || settings.familyToken.isEmpty()) return null
        return try {
            // Returns the server's JSON object unchanged, or null on a non-200 reply or an
            // exception.
            val (code, body) = call("GET", "${settings.server.trimEnd('/')}/api/admin/overview",
                settings.familyToken, null, 10000)
            if (code == 200) JSONObject(body) else null
        } catch (_: Exception) { null }
    }

    /** Действие администратора над устройством; true, если сервер ответил 200. */
    fun adminAction(deviceId: Int, action: String): Boolean {
        // Settings are not checked here; any exception, including a malformed URL from an empty
        // server, ends as false.
        return try {
            val r = call("POST", "${settings.server.trimEnd('/')}/api/admin/device",
                settings.familyToken, JSONObject().put("device_id", deviceId).put("action", action), 10000).first
            r == 200
        } catch (_: Exception) { false }
    }

    /** Создание кода привязки устройства. */
    fun pairCode(name: String): String {
        if (settings.server.isEmpty() || settings.familyToken.isEmpty())
            return "Сначала войдите в семью в настройках."
        return try {
            val (code, body) = call("POST", "${settings.server.trimEnd('/')}/api/pair/create",
                settings.familyToken, JSONObject().put("name", name))
            if (code == 200) {
                // Builds the message from the server-issued code and the requested name.
                val c = JSONObject(body).getString("code")
                "$c. Назовите его колонке «$name». Код действует 5 минут."
            } else errorText(body, code)
        } catch (e: Exception) { "Ошибка связи с сервером." }
    }

    // ----- приём команд этим устройством (поток исполнителя) -----

    /**
     * Один проход длинного опроса: ждёт команду от сервера семьи, исполняет,
     * отчитывается. Возвращает человеческие строки о том, что сделано.
     */
    fun pollOnce(): List<String> {
        // Without a device token this device is not an executor, so the result is an empty list.
        if (settings.server.isEmpty() || settings.deviceToken.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        // Uses a 40 s timeout for the long poll. Exceptions from this call and from the reports
        // below are not caught and reach the caller.
        val (code, body) = call("GET", "${settings.server.trimEnd('/')}/api/device/poll",
            settings.deviceToken, null, 40000)
        if (code !in 200..299) return out
        // A reply without a "commands" array yields an empty list.
        val cmds = JSONObject(body).optJSONArray("commands") ?: return out
        for (i in 0 until cmds.length()) {
            val cmd = cmds.getJSONObject(i)
            val action = cmd.optString("action")
            val args = cmd.optJSONObject("args") ?: JSONObject()
            // The command runs before it is reported. The report always sends ok=true, with
            // localAction's text and the command's id copied as given.
            val text = localAction(action, args)
            // отчитываемся серверу о результате
            call("POST", "${settings.server.trimEnd('/')}/api/device/result", settings.deviceToken,
                JSONObject().put("id", cmd.get("id")).put("ok", true).put("text", text))
            // Each entry reads like "volume_up: Готово."
            out.add(cmd.optString("action") + ": " + text)
        }
        return out
    }

    /** Исполнение команды на этом устройстве. */
    fun localAction(action: String, args: JSONObject): String { return try {
        // Known actions fall through to "Готово."; the bad-URL and unsupported branches return
        // their own text; any exception becomes "Ошибка:" plus its message.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (action) {
            "volume_up"   -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            "volume_down" -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            "mute"        -> am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
            "media_playpause" -> { mediaKey(am, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
            "media_next"  -> { mediaKey(am, KeyEvent.KEYCODE_MEDIA_NEXT) }
            "media_prev"  -> { mediaKey(am, KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
            "open_url"    -> {
                val u = args.optString("url", "")
                // Any scheme other than http and https, including an empty or missing url, is
                // refused before an intent is built.
                if (!u.startsWith("http://") && !u.startsWith("https://")) return "Разрешены только http и https ссылки."
                openUrl(u)
            }
            else -> return "Это на этом устройстве не поддерживается."
        }
        "Готово."
    } catch (e: Exception) { "Ошибка: ${e.message}" } }

    private fun mediaKey(am: AudioManager, code: Int) {
        // Sends a down event and then an up event, so receivers see one complete key press.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
    }
}
