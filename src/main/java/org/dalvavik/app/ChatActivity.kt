/*
 * Runs one chat screen on a polling loop. A main-thread Handler reposts pollTask every POLL_MS,
 * and each tick starts a worker thread that fetches new mail or anonymous-chat messages under
 * pollLock, then posts the bubbles back to the main thread. Sending, uploading, joining, leaving
 * and image downloads also run on bare threads and report back only through main.post, so views,
 * shownKeys and receiptViews are only touched on the main thread. In random mode, randomState
 * drives an idle, searching, chatting, ended cycle that the poller, the header button and the
 * input row all follow.
 */
package org.dalvavik.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

// One conversation, in either of two modes:
//   MODE_MAIL    — person to person; asynchronous, the other side answers when they answer.
//                  Shows  ✓ sent  /  ✓✓ read  under my messages.
//   MODE_RANDOM  — anonymous: a stranger, matched by the server.
class ChatActivity : AppCompatActivity() {
    /**
     * Both are created first thing in onCreate, and Mail is built from these Settings, so nothing
     * may use them before onCreate.
     */
    private lateinit var settings: Settings
    private lateinit var mail: Mail

    private lateinit var mode: String
    /**
     * This address is both the recipient for sends and calls and the filter for which inbox items
     * belong on this screen.
     */
    private lateinit var partnerEmail: String

    private lateinit var titleView: TextView
    private lateinit var actionBtn: Button
    private lateinit var statusView: TextView
    private lateinit var listBox: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var inputE: EditText
    private lateinit var attachBtn: Button
    private lateinit var sendBtn: Button

    /**
     * Worker threads never touch views directly; every UI change they cause is posted through this
     * handler, which also schedules the poll loop.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serialises polls, so a slow worker and the next tick's worker never read and advance
     * mailLastId or chatLastId at the same time.
     */
    private val pollLock = Any()

    // Where each of MY messages sits on screen, keyed by message id, so a later read-status
    // can put ✓✓ on the bubble without redrawing the list.
    private val receiptViews = HashMap<Long, TextView>()
    /**
     * Set on the main thread when a tick is drawn and read by the poll thread, hence volatile.
     */
    @Volatile private var waitingReceipts = false

    @Volatile private var mailLastId = 0L      // highest inbox id already shown (MODE_MAIL)
    @Volatile private var chatId = 0L          // active anonymous chat (MODE_RANDOM)
    @Volatile private var chatLastId = 0L      // its highest message id shown
    /**
     * Written only by showRandomState on the main thread, and read by poll threads and the header
     * button's click handler.
     */
    @Volatile private var randomState = "idle" // idle | searching | chatting | ended
    @Volatile private var joining = false      // a search's join request has not been answered yet

    /**
     * The prefix keeps mail ids and chat ids from colliding, and HashSet.add returning false is
     * what lets addBubble drop a message it has already drawn.
     */
    private val shownKeys = HashSet<String>()  // dedupe: "m<id>" / "c<id>"

    /**
     * GetContent hands back null when the picker is cancelled, and then nothing happens; otherwise
     * attach sends the image with whatever is typed as its caption.
     */
    private val pick: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { attach(it) }
    }

    private val dp: Float get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating, e.g. d(12) at density 2.75 gives 33.
     */
    private fun d(v: Int) = (v * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        mail = Mail(settings)
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_MAIL
        partnerEmail = intent.getStringExtra(EXTRA_EMAIL) ?: ""

        // In mail mode the title is the other person's address. In random mode there is
        // nobody to name, so the title says what this is.
        val title = intent.getStringExtra(EXTRA_TITLE)
            ?: if (mode == MODE_RANDOM) "Случайный собеседник" else partnerEmail

        buildUi(title)
        // Finishing inside onCreate skips onResume, so the poll loop never starts when not logged
        // in; the UI is already built, so the lateinit views exist.
        if (!mail.loggedIn) { finish(); return }

        // Random mode opens idle with input disabled until a match; mail mode can type at once.
        if (mode == MODE_RANDOM) showRandomState("idle") else enableInput(true)
    }

    /**
     * Removing first keeps a resume from stacking a second loop on a still-pending one.
     */
    override fun onResume() { super.onResume(); main.removeCallbacks(pollTask); main.post(pollTask) }
    /**
     * Only future ticks stop; a worker thread already running still finishes and may post bubbles.
     */
    override fun onPause() { main.removeCallbacks(pollTask); super.onPause() }

    // One loop for both modes, every POLL_MS.
    private val pollTask: Runnable = object : Runnable {
        override fun run() {
            // A new thread per tick, with errors swallowed, so a failed poll simply waits for the
            // next tick; a poll slower than POLL_MS makes the next worker wait on pollLock.
            thread { try { if (mode == MODE_MAIL) pollMail() else pollRandom() } catch (_: Exception) {} }
            // Rescheduled right away rather than after the worker finishes, so ticks keep a fixed
            // pace.
            main.postDelayed(this, POLL_MS)
        }
    }

    private fun pollMail() = synchronized(pollLock) {
        // The cursor advances over the whole page, including items for other correspondents, which
        // this screen then never shows.
        val (items, last) = mail.inbox(mailLastId); mailLastId = last
        // Keeps both directions of this one conversation: mine addressed to the partner, and
        // theirs sent by the partner.
        val chat = items.filter { (it.mine && it.to == partnerEmail) || (!it.mine && it.from == partnerEmail) }
        if (chat.isNotEmpty()) main.post {
            // Repeats from overlapping polls are dropped by addBubble through shownKeys.
            for (m in chat) addBubble("m${m.id}", m.mine, m.text, m.fileId)
        }
        // On this screen the message was seen the moment it arrived, so clear it now.
        if (chat.any { !it.mine }) try { mail.markRead(partnerEmail) } catch (_: Exception) {}

        // Only spend a round trip on read-status while some of my messages are still unread.
        if (waitingReceipts) refreshReceipts()
    }

    // Ask the server which of my messages the other side has now opened, and promote those
    // ticks to ✓✓. One request for the whole conversation, not one per bubble.
    private fun refreshReceipts() {
        // On failure waitingReceipts stays as it was, so the next poll asks again.
        val read = try { mail.readStatus(partnerEmail) } catch (_: Exception) { return }
        main.post {
            // Only ids that have a drawn tick count. E.g. {5: read, 7: unread} turns 5 to ✓✓ and
            // keeps waiting; once 7 reads too, read-status polling stops.
            var stillWaiting = false
            for ((id, isRead) in read) {
                val tick = receiptViews[id] ?: continue
                if (isRead) { tick.text = "✓✓"; tick.setTextColor(Color.rgb(160, 230, 255)) }
                else stillWaiting = true
            }
            waitingReceipts = stillWaiting
        }
    }

    private fun pollRandom() = synchronized(pollLock) { pollRandomLocked() }

    private fun pollRandomLocked() {
        // While searching, the server reports whether a partner was found; an idle answer means
        // the search ended without one. Until the join has been answered the server may not know
        // of the search yet, so its status is not asked.
        if (randomState == "searching" && !joining) {
            val (state, cid) = mail.chatStatus()
            // chatLastId goes back to 0 so the new chat is fetched from its first message.
            if (state == "matched") { chatId = cid; chatLastId = 0L; main.post { showRandomState("chatting") } }
            else if (state == "idle") main.post {
                showRandomState("idle")
                statusView.text = "Никого не нашлось. Попробуйте ещё раз."
            }
        } else if (randomState == "chatting") {
            // page.last becomes the cursor for the next poll, the same way mailLastId works in
            // pollMail.
            val page = mail.chatMessages(chatId, chatLastId); chatLastId = page.last
            if (page.items.isNotEmpty()) main.post {
                for (m in page.items) addBubble("c${m.id}", m.mine, m.text, m.fileId)
            }
            // Zeroing chatId makes sendMessage refuse further sends into the closed chat.
            if (!page.active) { chatId = 0L; main.post { showRandomState("ended") } }
        }
    }

    // ── Two modes, two behaviours ──

    private fun startSearch() {
        // The previous conversation's bubbles and dedupe keys are wiped before a new stranger is
        // sought.
        clearMessages()
        // Entering searching before the join request lets the poller start checking chatStatus,
        // once the join is answered, even if join does not match at once.
        joining = true
        showRandomState("searching")
        thread {
            try {
                // A join can match immediately; otherwise the poller's chatStatus picks the match
                // up later.
                val (state, cid) = mail.chatJoin()
                if (state == "matched") { chatId = cid; chatLastId = 0L; main.post { showRandomState("chatting") } }
                // else the poller sees "searching" and waits for the match
            } catch (e: Exception) {
                main.post { showRandomState("idle"); statusView.text = e.message ?: "Ошибка сети." }
            } finally { joining = false }
        }
    }

    private fun stopChat() {
        // chatId is cleared and ended is shown even when the leave request fails.
        thread { try { mail.chatLeave() } catch (_: Exception) {}; chatId = 0L; main.post { showRandomState("ended") } }
    }

    private fun showRandomState(s: String) {
        // Set before the UI changes, so the header button's next click reads the new state.
        randomState = s
        statusView.visibility = View.VISIBLE
        when (s) {
            "searching" -> {
                statusView.text = "Ищем собеседника… Обычно это меньше минуты."
                actionBtn.text = "Отменить"; enableInput(false)
            }
            "chatting" -> {
                statusView.text = "Собеседник найден. Имя не показываем. Общайтесь, пока не " +
                    "завершите разговор."
                actionBtn.text = "Завершить"; enableInput(true)
            }
            "ended" -> {
                statusView.text = "Разговор завершён."
                actionBtn.text = "Найти собеседника"; enableInput(false)
            }
            else -> {
                // Any state string other than the three above, including idle, lands here.
                statusView.text = "Нажмите «Найти собеседника», и Лилэй соединит вас с человеком, " +
                    "который тоже нажал эту кнопку."
                actionBtn.text = "Найти собеседника"; enableInput(false)
            }
        }
    }

    // ── Sending; attaching ──

    private fun sendMessage(text: String, fileId: Long) = thread {
        try {
            if (mode == MODE_MAIL) mail.sendEmail(partnerEmail, text, fileId)
            else {
                // chatId 0 means no active chat; the exception message ends up in statusView.
                if (chatId == 0L) throw IllegalStateException("Разговор уже завершён.")
                mail.chatSend(chatId, text, fileId)
            }
            // Our own message comes back on the next poll; no bubble is added by hand.
        } catch (e: Exception) { main.post { statusView.visibility = View.VISIBLE; statusView.text = e.message ?: "Не отправилось." } }
    }

    private fun attach(uri: Uri) {
        val text = inputE.text.toString().trim(); inputE.setText("")
        statusView.visibility = View.VISIBLE; statusView.text = "Отправляю фото…"
        thread {
            try {
                val jpeg = compress(uri)
                val fileId = mail.upload(jpeg, "image/jpeg", "photo.jpg")
                if (mode == MODE_MAIL) mail.sendEmail(partnerEmail, text, fileId)
                else mail.chatSend(chatId, text, fileId)
                main.post { if (mode == MODE_MAIL) statusView.visibility = View.GONE else showRandomState(randomState) }
            } catch (e: Exception) {
                main.post { statusView.text = e.message ?: "Фото не отправилось."; if (inputE.text.isEmpty()) inputE.setText(text) }
            }
        }
    }

    private fun compress(uri: Uri): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the size without allocating pixels; the stream is opened
        // again below for the real decode.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Step the decoder down by powers of two before the exact scale below.
        var sample = 1
        // E.g. 4000×3000: 4000/2 = 2000 ≥ 1280 gives sample 2, 4000/4 = 1000 stops, so decoding
        // yields about 2000×1500. If bounds were unreadable the sizes are negative and sample
        // stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IllegalStateException("Это не изображение.")
        val bmp = fixOrientation(uri, decoded)
        // Continuing the example, 1280/2000 = 0.64 scales to 1280×960; images already within the
        // limit keep scale 1 and are not copied.
        val scale = minOf(1f, PHOTO_MAX_SIDE.toFloat() / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f)
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
        var quality = 82
        var out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Quality steps 82, 67, 52, 37; the loop ends once the JPEG is at most 900000 bytes or
        // quality is no longer above 40, so 37 is the last tried.
        while (out.size() > 900_000 && quality > 40) {
            quality -= 15; out = ByteArrayOutputStream(); scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        // MAX_FILE is 5 × 1024 × 1024 = 5242880 bytes, a hard limit checked after the quality
        // steps.
        if (out.size() > MAX_FILE) throw IllegalStateException("Фото слишком большое.")
        return out.toByteArray()
    }

    private fun fixOrientation(uri: Uri, bmp: Bitmap): Bitmap {
        // A missing stream or any EXIF read error counts as no rotation, as do orientation values
        // other than the three plain rotations.
        val degrees = try {
            contentResolver.openInputStream(uri)?.use { stream ->
                when (ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (_: Exception) { 0f }
        if (degrees == 0f) return bmp
        val m = Matrix().apply { postRotate(degrees) }
        // Rotates the whole bitmap into a new one with filtering; the unrotated bitmap is returned
        // unchanged when degrees is 0.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    // ── Calling ──

    private fun startCall() = startActivity(
        Intent(this, CallActivity::class.java).putExtra("mode", "out").putExtra("email", partnerEmail))

    // ── Messages ──

    private fun clearMessages() {
        listBox.removeAllViews(); shownKeys.clear()
        // receiptViews is left alone because clearMessages runs only from startSearch in random
        // mode, where no ticks are drawn.
        chatLastId = 0L
    }

    private fun addBubble(key: String, mine: Boolean, text: String, fileId: Long) {
        // Every bubble passes through here, so this single check is the dedupe for both modes.
        if (!shownKeys.add(key)) return
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(12), d(8), d(12), d(8))
            background = GradientDrawable().apply {
                cornerRadius = d(18).toFloat()
                setColor(if (mine) Color.rgb(44, 107, 255) else Color.WHITE)
            }
        }
        // The grey placeholder with a minimum height holds the slot until loadImage fills it or
        // hides it.
        if (fileId > 0) {
            val iv = ImageView(this).apply {
                adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.rgb(230, 230, 226)); minimumHeight = d(120)
            }
            bubble.addView(iv, LinearLayout.LayoutParams(d(220), ViewGroup.LayoutParams.WRAP_CONTENT))
            loadImage(fileId, iv, bubble)
        }
        if (text.isNotEmpty()) bubble.addView(TextView(this).apply {
            this.text = text; textSize = 15f
            setTextColor(if (mine) Color.WHITE else Color.rgb(30, 30, 28))
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The tick line. We only put it on MY bubbles, and only in mail mode.
        // Keying by the numeric id lets a later read-status find this exact view.
        if (mine && mode == MODE_MAIL) {
            // The id is read back from the "m<id>" key that pollMail builds.
            val id = key.removePrefix("m").toLongOrNull() ?: 0L
            val tick = TextView(this).apply {
                this.text = "✓"; textSize = 11f
                setTextColor(Color.rgb(200, 215, 255))
            }
            receiptViews[id] = tick
            // Any newly drawn tick restarts read-status polling in pollMail.
            waitingReceipts = true  // poll until the other side opens it
            bubble.addView(tick, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.END })
        }
        listBox.addView(bubble, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = if (mine) Gravity.END else Gravity.START; setMargins(0, d(4), 0, d(4)) })
        // Posting waits for layout, so the scroll reaches the bubble just added.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun loadImage(fileId: Long, iv: ImageView, bubble: LinearLayout) = thread {
        try {
            val bytes = mail.download(fileId)
            // decodeByteArray returns null for bytes that are not an image, which switches the
            // bubble to a plain file label.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            main.post {
                // Clearing the minimum height lets the view shrink to the real picture.
                if (bmp != null) { iv.setImageBitmap(bmp); iv.minimumHeight = 0 }
                else { iv.visibility = View.GONE; bubble.addView(TextView(this).apply { text = "📎 Файл"; textSize = 14f }) }
            }
        } catch (_: Exception) { main.post { iv.visibility = View.GONE } }
    }

    // ── UI ──

    private fun enableInput(on: Boolean) { inputE.isEnabled = on; attachBtn.isEnabled = on; sendBtn.isEnabled = on }

    /**
     * Builds the whole view tree in code and assigns every lateinit view, so it must run before
     * anything that reads them.
     */
    private fun buildUi(title: String) {
        val bg = Color.rgb(244, 243, 238)
        val ink = Color.rgb(30, 30, 28)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg); setPadding(d(8), d(8), d(8), d(8)) }
        setContentView(root)

        // Header: back · title · one action button whose meaning depends on the mode.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(Button(this@ChatActivity).apply { text = "←"; textSize = 18f; setOnClickListener { finish() } },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            titleView = TextView(this@ChatActivity).apply {
                text = title; textSize = 17f; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
                setPadding(d(8), 0, d(8), 0); maxLines = 1
            }
            // Width 0 with weight 1 gives the title all space left between the back and action
            // buttons.
            addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            actionBtn = Button(this@ChatActivity).apply {
                textSize = 13f
                // One button with two jobs: in mail mode it calls, in random mode it cancels or
                // ends a live chat, or starts a new search from idle or ended.
                setOnClickListener {
                    if (mode == MODE_MAIL) startCall()
                    else when (randomState) {
                        "searching", "chatting" -> stopChat()
                        else -> startSearch()
                    }
                }
            }
            addView(actionBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })

        statusView = TextView(this).apply {
            textSize = 13f; setTextColor(Color.rgb(107, 106, 100)); setPadding(d(8), d(6), d(8), d(6))
        }
        root.addView(statusView)
        // In mail mode the status line stays hidden until an error or a photo upload shows it.
        if (mode == MODE_MAIL) { actionBtn.text = "📞 Позвонить"; statusView.visibility = View.GONE }

        scroll = ScrollView(this)
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(d(4), d(4), d(4), d(8)) }
        scroll.addView(listBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the message list fill the space between header and input
        // row.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(d(6), d(6), d(6), d(6))
            attachBtn = Button(this@ChatActivity).apply { text = "📎"; textSize = 18f; setOnClickListener { pick.launch("image/*") } }
            addView(attachBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            inputE = EditText(this@ChatActivity).apply {
                hint = "Сообщение"; textSize = 15f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                maxLines = 4; background = null; setPadding(d(8), d(6), d(8), d(6))
            }
            addView(inputE, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            sendBtn = Button(this@ChatActivity).apply {
                text = "→"; textSize = 18f
                setOnClickListener {
                    // Text that is empty after trimming sends nothing; the field is cleared before
                    // the send thread starts.
                    val t = inputE.text.toString().trim(); if (t.isEmpty()) return@setOnClickListener
                    inputE.setText(""); sendMessage(t, 0)
                }
            }
            addView(sendBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Stops the loop for good; pending worker threads may still post to views that are no longer
     * shown.
     */
    override fun onDestroy() { main.removeCallbacks(pollTask); super.onDestroy() }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_TITLE = "title"
        const val MODE_MAIL = "mail"
        const val MODE_RANDOM = "random"
        /**
         * One tick every three seconds drives both inbox and anonymous-chat polling.
         */
        private const val POLL_MS = 3000L
        /**
         * Longest side, in pixels, of an uploaded photo after sampling and scaling.
         */
        private const val PHOTO_MAX_SIDE = 1280
        private const val MAX_FILE = 5 * 1024 * 1024
    }
}
