/*
 * Persists the app's settings. Ordinary values go to a private SharedPreferences file, and tokens
 * go to an encrypted SharedPreferences that opens on first use. Every property reads its key with
 * a default on each get and writes with apply, so this class holds no cached copy. clearFamily and
 * clearMail reset related groups of values across both stores.
 */
package org.dalvavik.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONObject

// Настройки Лилай. Обычные — в prefs;
// секреты (токен семьи, токен устройства) — в EncryptedSharedPreferences.
class Settings(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("dalvavik", Context.MODE_PRIVATE)
    /**
     * Lazy, so the master key and the encrypted file are set up only when a token property or a
     * clear method first touches it. Key names use deterministic AES-SIV so lookups work; values
     * use AES-GCM.
     */
    private val secure: SharedPreferences by lazy {
        // Creates or reuses an AES-256 key held in the Android Keystore.
        val k = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "dalvavik_secret", k, ctx,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    /**
     * getString gives null only for a stored null; the elvis operator turns that into the default.
     */
    var provider: String get() = p.getString("provider", C.DEFAULT_PROVIDER) ?: C.DEFAULT_PROVIDER
        set(v) { p.edit().putString("provider", v).apply() }
    /**
     * The default model is always the first provider's model, whatever the provider setting is.
     */
    var model: String get() = p.getString("model", C.PROVIDERS[0].model) ?: C.PROVIDERS[0].model
        set(v) { p.edit().putString("model", v).apply() }
    var title: String get() = p.getString("title", "сэр") ?: "сэр"
        set(v) { p.edit().putString("title", v).apply() }
    var wakeWord: String get() = p.getString("wake_word", "лилэй") ?: "лилэй"
        set(v) { p.edit().putString("wake_word", v).apply() }
    var continuous: Boolean get() = p.getBoolean("continuous", true)
        set(v) { p.edit().putBoolean("continuous", v).apply() }
    var web: Boolean get() = p.getBoolean("web", true)
        set(v) { p.edit().putBoolean("web", v).apply() }
    var speak: Boolean get() = p.getBoolean("speak", true)
        set(v) { p.edit().putBoolean("speak", v).apply() }
    var ttsVoice: String get() = p.getString("tts_voice", "") ?: ""
        set(v) { p.edit().putString("tts_voice", v).apply() }
    var ttsPitch: Float get() = p.getFloat("tts_pitch", 1.0f)
        set(v) { p.edit().putFloat("tts_pitch", v).apply() }
    var ttsRate: Float get() = p.getFloat("tts_rate", 1.0f)
        set(v) { p.edit().putFloat("tts_rate", v).apply() }
    /**
     * A missing or blank stored value falls back to a fixed default, so writing "" restores that
     * default.
     */
    var server: String get() = p.getString("server", "").let { if (it.isNullOrBlank()) "http://203.0.113.10:8080" else it }
        set(v) { p.edit().putString("server", v).apply() }
    var family: String get() = p.getString("family", "") ?: ""
        set(v) { p.edit().putString("family", v).apply() }
    var isAdmin: Boolean get() = p.getBoolean("is_admin", false)
        set(v) { p.edit().putBoolean("is_admin", v).apply() }

    // секреты — в зашифрованном хранилище
    var familyToken: String get() = secure.getString("family_token", "") ?: ""
        set(v) { secure.edit().putString("family_token", v).apply() }
    /**
     * Stored only in the encrypted file, like the other token properties.
     */
    var deviceToken: String get() = secure.getString("device_token", "") ?: ""
        set(v) { secure.edit().putString("device_token", v).apply() }
    var mailToken: String get() = secure.getString("mail_token", "") ?: ""
        set(v) { secure.edit().putString("mail_token", v).apply() }
    var mailEmail: String get() = p.getString("mail_email", "") ?: ""
        set(v) { p.edit().putString("mail_email", v).apply() }
    var morningTime: String get() = p.getString("morning_time", "") ?: ""
        set(v) { p.edit().putString("morning_time", v).apply() }

    /**
     * Empties family and resets the admin flag in the plain store, and also removes any token keys
     * there. It then blanks both tokens in the encrypted store, so their getters return "".
     * Calling this opens the lazy encrypted store.
     */
    fun clearFamily() {
        p.edit().putString("family", "").putBoolean("is_admin", false).remove("family_token").remove("device_token").apply()
        secure.edit().putString("family_token", "").putString("device_token", "").apply()
    }

    fun clearMail() {
        p.edit().putString("mail_email", "").apply()
        secure.edit().putString("mail_token", "").apply()
    }

    /**
     * A stored name that matches no provider resolves to the first entry.
     */
    fun providerInfo(): C.Provider = C.PROVIDERS.firstOrNull { it.name == provider } ?: C.PROVIDERS[0]

    /**
     * Contains only server and family; no tokens or other settings are included.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("server", server).put("family", family)
}
