/*
 * Tests Mail against a FamilyServer on loopback: registering, verifying with the code read from
 * server.outbox, login and logout, and a 401 that must clear the stored login. The second test
 * keeps a peer account in separate preferences, so the two accounts can exchange contacts,
 * messages and read marks.
 */
package org.dalvavik.app

import org.dalvavik.stubs.FamilyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MailTest {
    private val server = FamilyServer().start()
    private val settings = Host.settings(server.url)
    private val mail = Mail(settings)

    @After fun tearDown() = server.stop()

    @Test fun registerVerifyLoginLogoutAndA401ClearsTheLogin() {
        assertEquals("Код отправлен на a@x.ru.", mail.register("a@x.ru", "secret"))
        // Codes come from 100000 + nextInt(900000), so "000000" can never match.
        assertEquals("Неверный код.", assertThrows(Mail.MailError::class.java) { mail.verify("a@x.ru", "000000") }.message)
        assertFalse(mail.loggedIn)
        mail.verify("a@x.ru", server.outbox.single().second)
        assertTrue(mail.loggedIn)
        assertEquals("a@x.ru", settings.mailEmail)
        mail.logout()
        assertFalse(mail.loggedIn)
        assertEquals("Неверный адрес или пароль.", assertThrows(Mail.MailError::class.java) { mail.login("a@x.ru", "wrong") }.message)
        mail.login("a@x.ru", "secret")
        assertTrue(mail.loggedIn)
        // The server knows no such token and answers 401; Mail is expected to clear both token and
        // address.
        settings.mailToken = "stale"
        assertEquals("Войдите в почту.", assertThrows(Mail.MailError::class.java) { mail.contacts() }.message)
        assertEquals("" to "", settings.mailToken to settings.mailEmail)
        // The result is unused. The test relies on this write of the shared preferences changing
        // the server that mail then contacts.
        Host.settings("http://127.0.0.1:9")
        assertEquals("Нет связи с сервером. Проверьте интернет или VPN.",
            assertThrows(Mail.MailError::class.java) { mail.login("a@x.ru", "secret") }.message)
    }

    @Test fun contactsSavedListedResolvedDeletedAndSendByName() {
        // Prefixed preference names keep the peer's token from overwriting mail's.
        val peer = Mail(Host.otherSettings(server.url))
        Host.account(server, peer, "b@x.ru")
        Host.account(server, mail, "a@x.ru")
        // The address is given in mixed case; the server stores it lowercased, and resolve matches
        // names case-insensitively.
        mail.saveContact("Боря", "B@x.ru")
        mail.saveContact("Вера", "v@x.ru")
        assertEquals(listOf("Боря" to "b@x.ru", "Вера" to "v@x.ru"), mail.contacts())
        assertEquals("b@x.ru", mail.resolve("боря"))
        mail.deleteContact("Вера")
        assertEquals("Контакт «Вера» не найден.", assertThrows(Mail.MailError::class.java) { mail.resolve("Вера") }.message)
        mail.send("Боря", "привет")
        assertEquals("Контакт «Вера» не найден.", assertThrows(Mail.MailError::class.java) { mail.send("Вера", "x") }.message)
        val (items, last) = peer.inbox(0)
        assertEquals(listOf(Mail.Item(last, "привет", 0, false, "a@x.ru", "b@x.ru")), items)
        assertTrue(peer.inbox(last).first.isEmpty())
        assertEquals(mapOf(last to false), mail.readStatus("b@x.ru"))
        peer.markRead("a@x.ru")
        assertEquals(mapOf(last to true), mail.readStatus("b@x.ru"))
    }
}
