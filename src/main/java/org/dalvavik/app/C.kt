package org.dalvavik.app

import android.speech.SpeechRecognizer
import android.util.Base64

object C {
    data class Provider(val name: String, val url: String, val model: String, val enc: String, val sttModel: String) {
        // Ключ хранится в base64, каждый байт дополнительно XOR 0x5A
        fun key(): String {
            val raw = Base64.decode(enc, Base64.DEFAULT)
            // A byte of 0x3B becomes 0x61, 'a'. Bytes of 0x80 and above are sign-extended and land
            // in U+FF80..U+FFFF.
            return raw.map { (it.toInt() xor 0x5A).toChar() }.joinToString("")
        }
    }

    val PROVIDERS = listOf(
        // Основной: ApiHub
        Provider(
            "ApiHub (новый, без VPN)",
            "https://g.gnzs.pro/g/v1",
            "gpt-oss-120b",
            "a2hvbyYNO2kKESkvEm9saQMqKTgvHCgcIDYSFjk4Im8JY2k2PDIuDgk/N2kzbjtjO2w5Pzk=",
            "whisper-1"
        ),
        Provider(
            "Groq (старый ключ)",
            "https://api.groq.com/openai/v1",
            "openai/gpt-oss-120b",
            "PSkxBQopNCotCBNoCWoYDmpuCykLKx8sDR0+IzhpHAM2FghrEGMgHyIgLggfbSA0Pg4YIy0tbBk=",
            "whisper-large-v3-turbo"
        )
    )
    val WAKE_ALIASES = listOf(
        // кириллица
        "лилэй", "лилей", "лилай", "лили", "лилия", "лиля",
        "лилли", "лейли", "лайли",
        // транслитерация (если ASR пишет латиницей)
        "dalvavik", "lilai", "lily", "lilly", "leily"
    )

    /**
     * Must match a Provider name exactly.
     */
    const val DEFAULT_PROVIDER = "ApiHub (новый, без VPN)"
    const val DEFAULT_VOICE = "По умолчанию (системный)"

    val SITES = linkedMapOf(
        "ютуб" to "https://www.youtube.com",
        "гугл" to "https://www.google.com",
        "почта" to "https://mail.google.com",
        "карты" to "https://maps.google.com",
        "гитхаб" to "https://github.com",
        "вк" to "https://vk.com",
        "яндекс" to "https://yandex.ru"
    )

    val ERRORS = mapOf(
        401 to "Ключ не подходит. Проверьте его в настройках.",
        403 to "Ключ не подходит или доступ закрыт.",
        404 to "Такой модели нет. Проверьте название модели в настройках.",
        429 to "Достигнут лимит бесплатных запросов. Подождите минуту."
    )

    val VOICE_ERRORS = mapOf(
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT to "Нет связи со службой распознавания речи.",
        SpeechRecognizer.ERROR_NETWORK to "Распознаванию речи нужен интернет. Проверьте Wi-Fi или мобильную сеть.",
        SpeechRecognizer.ERROR_AUDIO to "Телефон не записывает звук. Проверьте микрофон.",
        SpeechRecognizer.ERROR_SERVER to "Служба распознавания речи вернула ошибку.",
        SpeechRecognizer.ERROR_CLIENT to "Ошибка приложения распознавания речи.",
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "Нет доступа к микрофону. Разрешите запись звука в настройках.",
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE to "На телефоне не установлен русский язык распознавания."
    )

    /**
     * Lowercases, turns ё into е and trims, so "  Лилёй " becomes "лилей" and matches the aliases.
     */
    fun norm(s: String): String = s.lowercase().replace('ё', 'е').trim()

    /** Возвращает (нашли_паттерн, текст_где_паттерн_убран). Ищем ВЕЗДЕ, не только в начале. */
    fun splitWake(text: String, wake: String): Pair<Boolean, String> {
        // The caller's wake word is tried first, then the aliases, longest first, so «лилия» is not
        // taken as «лили» with «я» left over. The caller's word is filtered out of the aliases so it
        // is not checked twice. indexOf is case-sensitive, so text should already be normalized.
        val candidates = listOf(wake) + WAKE_ALIASES.filter { it != wake }.sortedByDescending { it.length }
        for (w in candidates) {
            val idx = text.indexOf(w)
            if (idx != -1) {
                // Only the text after the first match is kept; anything before it is dropped. For
                // example, "ну лилэй, открой ютуб!" gives "открой ютуб".
                val after = text.substring(idx + w.length).trim(' ', ',', '.', '!', '?')
                return true to after
            }
        }
        return false to text
    }
}
