package org.dalvavik.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private fun open(mode: String) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("mode", mode).putExtra("email", "b@x.ru")).setup().get()

    @Test fun opensForLoggedInUserAndFinishesOtherwise() {
        val s = Host.settings()
        assertTrue(open("mail").isFinishing)
        s.mailToken = "t"; s.mailEmail = "a@x.ru"
        val a = open("mail")
        assertFalse(a.isFinishing)
        assertTrue(Host.texts(a.window.decorView).containsAll(listOf("b@x.ru", "📞 Позвонить")))
    }
}
