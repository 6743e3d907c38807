/*
 * Draws an animated orb whose colour, pulse and face follow the state string. Setting the state
 * triggers a redraw, and onDraw asks for the next frame itself, so the animation runs as long as
 * the view keeps drawing. Each frame works out a pulsing radius from the style, paints four
 * translucent halo circles, then either a gradient ball or two eyes, then a rotating arc. The
 * helpers share one paint and one rect, and each one clears the shader after it is used.
 */
package org.dalvavik.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

// Стилизованный шар с глазами. Состояния: off, idle, listening, speaking, thinking, error.
class Orb @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * An unknown name falls back to "idle", so the style lookup in onDraw always finds an entry.
     * Volatile makes a write from another thread visible to onDraw.
     */
    @Volatile var state: String = "idle"
        set(s) { field = if (styles.containsKey(s)) s else "idle"; postInvalidateOnAnimation() }

    /**
     * Colour channels run from 0 to 1. amp is the fraction by which the radius swings, and speed
     * is the pulse frequency in radians per second. For "speaking" the radius swings ±18% with a
     * period of about 1.05 s.
     */
    private data class Style(val r: Float, val g: Float, val b: Float, val amp: Float, val speed: Float)
    private val styles = mapOf(
        "off" to Style(0.35f, 0.40f, 0.46f, 0.0f, 0.0f),
        "idle" to Style(0.20f, 0.55f, 0.95f, 0.03f, 1.2f),
        "listening" to Style(0.25f, 0.90f, 1.00f, 0.12f, 4.0f),
        "thinking" to Style(1.00f, 0.70f, 0.15f, 0.06f, 2.5f),
        "speaking" to Style(0.45f, 1.00f, 0.70f, 0.18f, 6.0f),
        "error" to Style(1.00f, 0.42f, 0.36f, 0.04f, 2.0f),
    )

    /**
     * These states draw a pair of eyes; "off" and "idle" draw the plain ball.
     */
    private val eyeStates = setOf("speaking", "listening", "thinking", "error")

    /**
     * Start of the animation clock; t in onDraw counts seconds from here.
     */
    private val t0 = System.currentTimeMillis()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The stroke width is 2.5 dp converted to pixels.
     */
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = resources.displayMetrics.density * 2.5f }
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val st = styles[state] ?: styles["idle"]!!
        val t = (System.currentTimeMillis() - t0) / 1000f
        val cx = width / 2f; val cy = height / 2f
        // The base radius is 24% of the shorter side; a 400×600 view gives 96 px.
        val base = Math.min(width, height) * 0.24f
        val r = base * (1f + st.amp * sin(st.speed * t))
        // мягкое свечение
        for (k in 1..4) {
            // Halo radii run from 1.18r to 1.72r. Each circle has alpha 20, so the overlapping
            // middle builds up brighter.
            val g = r * (1f + k * 0.18f)
            paint.shader = null
            paint.color = Color.argb(20, (st.r * 255).toInt(), (st.g * 255).toInt(), (st.b * 255).toInt())
            c.drawCircle(cx, cy, g, paint)
        }
        if (state in eyeStates) drawEyes(c, cx, cy, r, t, st) else drawBall(c, cx, cy, r, st)
        ring.color = Color.argb(204, (st.r * 255).toInt(), (st.g * 255).toInt(), (st.b * 255).toInt())
        rect.set(cx - r * 1.25f, cy - r * 1.25f, cx + r * 1.25f, cy + r * 1.25f)
        // A 90° arc whose start angle advances 120° per second, making a full turn every 3 s.
        c.drawArc(rect, (120 * t) % 360f, 90f, false, ring)
        postInvalidateOnAnimation()
    }

    /**
     * dark keeps 80% of each channel. light moves each channel 45% of the way toward white, so 0.2
     * becomes 0.56.
     */
    private fun dark(s: Style) = Color.rgb((s.r * 0.8f * 255).toInt(), (s.g * 0.8f * 255).toInt(), (s.b * 0.8f * 255).toInt())
    private fun light(s: Style) = Color.rgb(((s.r + (1 - s.r) * 0.45f) * 255).toInt(), ((s.g + (1 - s.g) * 0.45f) * 255).toInt(), ((s.b + (1 - s.b) * 0.45f) * 255).toInt())

    private fun drawBall(c: Canvas, cx: Float, cy: Float, r: Float, st: Style) {
        // The highlight centre is shifted up and left by 0.3r to give a lit, spherical look.
        paint.shader = RadialGradient(cx - r * 0.3f, cy - r * 0.3f, r * 1.3f, light(st), dark(st), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)
        paint.shader = null
    }

    private fun drawEye(c: Canvas, x: Float, y: Float, w: Float, h: Float, st: Style, rot: Float = 0f) {
        // Rotates about the eye's own centre; restore undoes the rotation for later draws.
        c.save(); c.rotate(rot, x, y)
        paint.shader = RadialGradient(x, y, maxOf(w, h), light(st), dark(st), Shader.TileMode.CLAMP)
        rect.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2)
        c.drawOval(rect, paint)
        paint.shader = null
        c.restore()
    }

    private fun drawEyes(c: Canvas, cx: Float, cy: Float, r: Float, t: Float, st: Style) {
        // By default each eye is 0.5r square and sits 0.55r to either side of centre.
        val ew = r * 0.5f; var eh = r * 0.5f
        var lx = cx - r * 0.55f; var rx = cx + r * 0.55f
        var ey = cy
        // Speaking eyes are 0.9r tall and blink to 0.135r in the last 0.2 s of every 4 s.
        // Listening eyes are r tall, blink in the last 0.15 s of every 5 s and bob slightly.
        // Thinking eyes are 0.36r tall and slide sideways together by up to 0.22r.
        when (state) {
            "speaking" -> { eh = r * (if (t % 4f > 3.8f) 0.15f else 1f) * 0.9f }
            "listening" -> { eh = r * 1f * (if (t % 5f > 4.85f) 0.15f else 1f); ey = cy + r * 0.03f * sin(2f * t) }
            "thinking" -> { lx = cx - r * 0.55f + r * 0.22f * sin(1.4f * t); rx = cx + r * 0.55f + r * 0.22f * sin(1.4f * t); eh = r * 0.36f }
        }
        // Error eyes sit 0.08r higher and tilt ±14°, ignoring ey.
        if (state == "error") { drawEye(c, lx, cy - r * 0.08f, ew, eh, st, -14f); drawEye(c, rx, cy - r * 0.08f, ew, eh, st, 14f) }
        else { drawEye(c, lx, ey, ew, eh, st); drawEye(c, rx, ey, ew, eh, st) }
    }
}
