/*
 * Checks that MainActivity shows what the service's assistant says: chat lines, the orb state, and
 * a tap on the orb that opens the follow-up window.
 */
package org.dalvavik.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both fields are static, so a service left here would reach the next test.
     */
    @After fun tearDown() { AssistantService.instance = null; AssistantService.uiListener = null }

    @Test fun localCommandReachesChatLogAndOrbFollows() {
        Host.settings()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(AssistantService::class.java).create().get()
        val root = activity.window.decorView
        service.assistant.send("который час")
        Host.until("the reply") { Host.texts(root).any { it.startsWith("Лилэй: Сейчас ") } }
        assertTrue(Host.texts(root).contains("Ты: который час"))
        service.orb("speaking")
        assertEquals("speaking", Host.find(root, Orb::class.java).single().state)
        // A tap on the orb opens the follow-up window.
        Host.find(root, Orb::class.java).single().performClick()
        Host.until("listening") { Host.texts(root).contains("Слушаю команду…") }
        // awaitingUntil must lie in the future once the orb has been tapped.
        assertTrue(System.currentTimeMillis() < service.assistant.awaitingUntil)
    }
}
