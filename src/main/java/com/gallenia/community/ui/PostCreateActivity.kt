/*
 * Edits a post's board, title, content, tags, images and an optional poll. It sends them as a new
 * post, or as an update when started with a positive edit_post_id extra. Boards are fetched at
 * start, and so is the post itself when editing. Images are uploaded one at a time as they are
 * picked, and only their returned urls are kept. publish checks the form, builds one JSON body
 * from the fields and the images list, and closes the screen once the server accepts it. All
 * requests run in a main-thread scope that is cancelled in onDestroy.
 */
package com.gallenia.community.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.Board
import com.gallenia.community.model.Poll
import com.gallenia.community.model.PollOption
import com.gallenia.community.model.Post
import com.gallenia.community.util.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 发布 / 编辑帖子（extra edit_post_id 为编辑） */
class PostCreateActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * 0 means a new post; any positive id changes the title, loads that post and makes publish
     * call updatePost.
     */
    private var editPostId = 0L
    /**
     * Stays 0 until a board is chosen; publish refuses to send while it is not positive.
     */
    private var boardId = 0L
    /**
     * Filled by loadBoards in server order; the index of the item picked in the dialog maps
     * straight back into this list.
     */
    private val boards = mutableListOf<Board>()
    /**
     * Server urls of the attached images in the order added, from uploads and from the post being
     * edited; sent as the images field.
     */
    private val images = mutableListOf<String>()

    private lateinit var tvBoardSelect: TextView
    private lateinit var etTitle: TextInputEditText
    private lateinit var etContent: TextInputEditText
    private lateinit var etTags: TextInputEditText
    private lateinit var llImages: LinearLayout
    private lateinit var pollEditor: LinearLayout
    private lateinit var etPollQuestion: TextInputEditText
    private lateinit var llPollOptions: LinearLayout
    private lateinit var cbPollMulti: CheckBox

    /**
     * Registered as a field because activity-result launchers have to be registered before the
     * activity starts; a cancelled pick gives a null uri and does nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadImage(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_create)
        editPostId = intent.getLongExtra("edit_post_id", 0)

        tvBoardSelect = findViewById(R.id.tvBoardSelect)
        etTitle = findViewById(R.id.etTitle)
        etContent = findViewById(R.id.etContent)
        etTags = findViewById(R.id.etTags)
        llImages = findViewById(R.id.llImages)
        pollEditor = findViewById(R.id.pollEditor)
        etPollQuestion = findViewById(R.id.etPollQuestion)
        llPollOptions = findViewById(R.id.llPollOptions)
        cbPollMulti = findViewById(R.id.cbPollMulti)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnPublish).setOnClickListener { publish() }
        tvBoardSelect.setOnClickListener { chooseBoard() }
        findViewById<ImageView>(R.id.btnAddImage).setOnClickListener { pickImage.launch("image/*") }
        findViewById<ImageView>(R.id.btnPoll).setOnClickListener {
            // The button toggles the editor. Hiding it keeps the options typed so far, but poll()
            // then returns null, so a hidden poll is not sent.
            val show = pollEditor.visibility != View.VISIBLE
            pollEditor.visibility = if (show) View.VISIBLE else View.GONE
            // A new poll starts with two empty options.
            if (show && llPollOptions.childCount == 0) { addPollOption(""); addPollOption("") }
        }
        findViewById<TextView>(R.id.tvAddPollOption).setOnClickListener { addPollOption("") }

        val gridEmoji = findViewById<GridView>(R.id.gridEmoji)
        gridEmoji.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, EMOJIS)
        // The emoji goes in at the cursor; a negative selectionStart, as when the field has no
        // cursor, is raised to 0 so the emoji lands at the start.
        gridEmoji.setOnItemClickListener { _, _, position, _ ->
            etContent.text?.insert(etContent.selectionStart.coerceAtLeast(0), EMOJIS[position])
        }
        findViewById<ImageView>(R.id.btnEmoji).setOnClickListener {
            gridEmoji.visibility = if (gridEmoji.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Boards load for new and edited posts alike; if the list is still empty when the board
        // field is tapped, chooseBoard asks again.
        loadBoards()
        if (editPostId > 0) {
            findViewById<TextView>(R.id.tvTitle).text = "编辑帖子"
            loadPost()
        }
    }

    private fun loadBoards() {
        scope.launch {
            try {
                val resp = ApiClient.service.boards()
                if (resp.code == 0 && resp.data != null) { boards.clear(); boards.addAll(resp.data) }
            } catch (_: Exception) {}
        }
    }

    private fun chooseBoard() {
        if (boards.isEmpty()) { Util.toast(this, "板块加载中，请稍后"); loadBoards(); return }
        AlertDialog.Builder(this).setTitle("选择板块")
            .setItems(boards.map { "${it.icon} ${it.name}" }.toTypedArray()) { _, which -> selectBoard(boards[which].id, boards[which].name) }
            .show()
    }

    private fun selectBoard(id: Long, name: String) {
        boardId = id
        tvBoardSelect.text = "板块：$name"
    }

    private fun loadPost() {
        scope.launch {
            try {
                val resp = ApiClient.service.postDetail(editPostId)
                val p = resp.data
                // A non-zero code shows msg and closes the screen, since there is no post to edit;
                // a network failure keeps the screen open with an empty form.
                if (resp.code == 0 && p != null) fill(p) else { Util.toast(this@PostCreateActivity, resp.msg); finish() }
            } catch (_: Exception) { if (isActive) Util.toast(this@PostCreateActivity, "加载失败，请检查网络") }
        }
    }

    private fun fill(p: Post) {
        // A post with no board object still sets boardId; the label then reads 板块： with no name
        // after it.
        selectBoard(p.boardId, p.board?.name ?: "")
        etTitle.setText(p.title)
        etContent.setText(p.content)
        etTags.setText(p.tags.joinToString(" "))
        // addImage also appends to images, so the existing pictures are sent again when the edit
        // is published.
        p.images.forEach { addImage(it) }
        p.poll?.let { poll ->
            pollEditor.visibility = View.VISIBLE
            etPollQuestion.setText(poll.question)
            cbPollMulti.isChecked = poll.multi
            // Options are appended after any already in the editor; the poll button adds its two
            // blanks only when there are none, so opening it after fill adds nothing.
            poll.options.forEach { addPollOption(it.text) }
        }
    }

    private fun addPollOption(text: String) {
        val et = TextInputEditText(this)
        // Hints count from 1: with two options present, the new one reads 选项 3.
        et.hint = "选项 ${llPollOptions.childCount + 1}"
        et.setText(text)
        llPollOptions.addView(et)
    }

    /** Sends the picked image straight from its content stream; the reply's url goes into the post. */
    private fun uploadImage(uri: Uri) {
        scope.launch {
            try {
                // The whole image is read into memory; if the provider gives no stream, the upload
                // ends without a message.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
                // The extension is the MIME subtype, so image/png gives png; an unknown type, or
                // one with no slash, falls back to jpg.
                val ext = contentResolver.getType(uri)?.substringAfter("/", "jpg") ?: "jpg"
                val part = MultipartBody.Part.createFormData(
                    "file", "image.$ext", bytes.toRequestBody("image/*".toMediaTypeOrNull())
                )
                val resp = ApiClient.service.uploadImage(part)
                val url = resp.data?.get("url")
                // Only a reply with code 0 and a url attaches the image; any other reply shows the
                // server's msg.
                if (resp.code == 0 && url != null) addImage(url) else Util.toast(this@PostCreateActivity, resp.msg)
            } catch (_: Exception) { if (isActive) Util.toast(this@PostCreateActivity, "图片上传失败") }
        }
    }

    private fun addImage(url: String) {
        images.add(url)
        // 80dp in pixels: at density 2.0 each thumbnail is 160px square, with a 16px gap after it.
        val size = (80 * resources.displayMetrics.density).toInt()
        val iv = ImageView(this)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 10 }
        // ApiClient.imageUrl turns a server path into a full address before Glide loads it.
        Glide.with(this).load(ApiClient.imageUrl(url)).placeholder(R.drawable.ic_image).into(iv)
        llImages.addView(iv)
    }

    /** The poll when the editor is open with a question; options left blank are dropped. */
    private fun poll(): Poll? {
        val question = etPollQuestion.text.toString().trim()
        // Needs both an open editor and a question; options typed under an empty question are not
        // sent.
        if (pollEditor.visibility != View.VISIBLE || question.isEmpty()) return null
        // Each child is cast to TextInputEditText, which holds because addPollOption is the only
        // place that adds children here.
        val options = (0 until llPollOptions.childCount)
            .map { (llPollOptions.getChildAt(it) as TextInputEditText).text.toString().trim() }
            .filter { it.isNotEmpty() }
        return Poll(question = question, multi = cbPollMulti.isChecked, options = options.map { PollOption(it) })
    }

    private fun publish() {
        val title = etTitle.text.toString().trim()
        val content = etContent.text.toString().trim()
        // Tags split on ASCII or full-width commas, whitespace and #, and drop empty pieces and
        // repeats: "#星空, 流星 星空" gives [星空, 流星].
        val tags = etTags.text.toString().split(Regex("[,，\\s#]+")).filter { it.isNotEmpty() }.distinct()
        val poll = poll()
        // Checks run in this order and only the first failure is shown; a poll must keep at least
        // two non-blank options.
        when {
            boardId <= 0 -> { Util.toast(this, "请选择板块"); return }
            title.isEmpty() -> { Util.toast(this, "请输入标题"); return }
            content.isEmpty() -> { Util.toast(this, "请输入内容"); return }
            poll != null && poll.options.size < 2 -> { Util.toast(this, "投票至少需要2个选项"); return }
        }
        // images.toList() takes a copy, so an upload that finishes after this point does not
        // change the body being sent. A null poll is left out, because RequestBodies.json drops
        // null values.
        val body = RequestBodies.json(
            "title" to title, "content" to content, "board_id" to boardId,
            "tags" to tags, "images" to images.toList(), "poll" to poll
        )
        scope.launch {
            try {
                // The same body goes to updatePost when editing and to createPost otherwise; in
                // both cases the screen closes on code 0.
                val resp = if (editPostId > 0) ApiClient.service.updatePost(editPostId, body)
                else ApiClient.service.createPost(body)
                if (resp.code == 0) {
                    Util.toast(this@PostCreateActivity, if (editPostId > 0) "修改成功" else "发布成功")
                    finish()
                } else Util.toast(this@PostCreateActivity, resp.msg)
            } catch (_: Exception) { if (isActive) Util.toast(this@PostCreateActivity, "网络错误") }
        }
    }

    companion object {
        /**
         * The grid shows these strings and the click handler inserts the one at the clicked
         * position, so this list's order is also the grid's order.
         */
        private val EMOJIS = listOf(
            "😀", "😂", "🥰", "😎", "🤔", "😭", "😡", "👍", "👏", "🙏", "🎉", "🔥", "❤️", "⭐", "🌙", "🚀"
        )
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
