/*
 * Draws an Orb in each known state into a bitmap and checks that the centre pixel is filled and
 * differs from state to state.
 */
package org.dalvavik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrbTest {
    @Test fun drawsEachStateAndUnknownFallsBackToIdle() {
        val orb = Orb(RuntimeEnvironment.getApplication())
        // The layout gives the view its size, so (100, 150) is its centre.
        orb.layout(0, 0, 200, 300)
        val centres = listOf("off", "idle", "listening", "thinking", "speaking", "error").map { s ->
            orb.state = s
            assertEquals(s, orb.state)
            val bmp = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
            orb.draw(Canvas(bmp))
            assertNotEquals(s, 0, bmp.getPixel(100, 150))
            bmp.getPixel(100, 150)
        }
        // Six distinct centre colours means no two states share a look.
        assertEquals(6, centres.toSet().size)
        orb.state = "dancing"
        assertEquals("idle", orb.state)
    }
}
