/*
 * Checks Settings storage: the tokens survive a new instance but never appear in plain form, the
 * clear methods reset only their own group of fields, the provider falls back to the first entry,
 * and toJson omits the tokens.
 */
package org.dalvavik.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun secretsRoundTripEncryptedAndNotInPlainText() {
        val s = Host.settings()
        s.familyToken = "fam-secret-1"; s.deviceToken = "dev-secret-2"; s.mailToken = "mail-secret-3"
        val again = Settings(ctx)
        assertEquals("fam-secret-1", again.familyToken)
        assertEquals("dev-secret-2", again.deviceToken)
        assertEquals("mail-secret-3", again.mailToken)
        // Dumps both raw preference files; neither the values nor the key name "mail_token" may
        // appear, so keys are stored hidden as well.
        val stored = listOf("dalvavik", "dalvavik_secret").flatMap { ctx.getSharedPreferences(it, Context.MODE_PRIVATE).all.entries }
            .joinToString { "${it.key}=${it.value}" }
        assertFalse(stored, listOf("fam-secret-1", "dev-secret-2", "mail-secret-3", "mail_token").any { stored.contains(it) })
    }

    @Test fun clearFamilyAndClearMail() {
        val s = Host.settings()
        s.family = "ivanovy"; s.isAdmin = true; s.familyToken = "f"; s.deviceToken = "d"
        s.mailToken = "m"; s.mailEmail = "a@b.c"
        s.clearFamily()
        // clearFamily resets only the family fields; the mail token "m" survives until clearMail.
        assertEquals(listOf("", false, "", "", "m"), listOf(s.family, s.isAdmin, s.familyToken, s.deviceToken, s.mailToken))
        s.clearMail()
        assertEquals("" to "", s.mailToken to s.mailEmail)
    }

    @Test fun providerFallsBackToFirstAndToJsonLeavesSecretsOut() {
        val s = Host.settings()
        assertEquals(C.PROVIDERS[0], s.providerInfo())
        s.provider = C.PROVIDERS[1].name
        assertEquals(C.PROVIDERS[1], s.providerInfo())
        s.provider = "нет такого"
        assertEquals(C.PROVIDERS[0], s.providerInfo())
        s.familyToken = "hidden"; s.family = "f"
        val j = s.toJson()
        // Only server and family may be exported; the tokens set just above must stay out.
        assertEquals(setOf("server", "family"), j.keys().asSequence().toSet())
        assertTrue(s.server.startsWith("http://127.0.0.1"))
    }
}
