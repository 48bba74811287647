/*
 * Lets the user edit their profile. onCreate fills the fields from the cached session user.
 * Picking an image copies it into the cache directory and shows it as a preview, and save then
 * uploads that avatar before sending the name and bio. pendingAvatarPath links the picker to save
 * and is cleared only after a successful upload, so a save that fails before that point uploads
 * the image again next time. All network calls run in one main-thread scope that onDestroy
 * cancels.
 */
package com.gallenia.community.ui

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.util.Session
import com.gallenia.community.util.Util
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class EditProfileActivity : AppCompatActivity() {

    private lateinit var ivAvatar: ImageView
    private lateinit var etUsername: TextInputEditText
    private lateinit var etBio: TextInputEditText
    /**
     * Runs on the main dispatcher, so code after each suspending service call can show toasts and
     * call finish directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Absolute path of the copied image that is waiting to be uploaded; null means the avatar is
     * unchanged.
     */
    private var pendingAvatarPath: String? = null

    /**
     * If the user cancels (null uri) or the copy fails, the earlier pending avatar and its preview
     * stay as they were.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val file = copyToCache(uri)
            if (file != null) {
                pendingAvatarPath = file
                Glide.with(this).load(File(file)).transform(CircleCrop())
                    .placeholder(R.drawable.ic_person).into(ivAvatar)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        ivAvatar = findViewById(R.id.ivAvatar)
        etUsername = findViewById(R.id.etUsername)
        etBio = findViewById(R.id.etBio)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnSave).setOnClickListener { save() }
        findViewById<TextView>(R.id.tvChangeAvatar).setOnClickListener { pickAvatar.launch("image/*") }

        // With no cached user, the fields stay empty and the avatar keeps whatever the layout
        // sets.
        Session.cachedUser()?.let { u ->
            etUsername.setText(u.username)
            etBio.setText(u.bio)
            if (u.avatar.isNotEmpty()) {
                Glide.with(this).load(ApiClient.imageUrl(u.avatar)).transform(CircleCrop())
                    .placeholder(R.drawable.ic_person).into(ivAvatar)
            } else ivAvatar.setImageResource(R.drawable.ic_person)
        }
    }

    private fun copyToCache(uri: Uri): String? {
        return try {
            // Returns null from inside the try when no stream can be opened for the uri.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            // The extension comes from the MIME type: "image/png" gives "png", a type with no
            // slash gives "jpg", and a null type gives "jpg".
            val ext = contentResolver.getType(uri)?.substringAfter("/", "jpg") ?: "jpg"
            // The timestamp gives each pick a new file name instead of overwriting the last one.
            val out = File(cacheDir, "avatar_${System.currentTimeMillis()}.$ext")
            out.writeBytes(bytes)
            out.absolutePath
        } catch (e: Exception) { null }
    }

    private fun save() {
        val username = etUsername.text.toString().trim()
        // Only the username is required; an empty bio is sent as it is.
        if (username.isEmpty()) {
            Util.toast(this, "昵称不能为空")
            return
        }
        scope.launch {
            try {
                // 先上传头像（如果换过）
                pendingAvatarPath?.let { path ->
                    val f = File(path)
                    val part = MultipartBody.Part.createFormData(
                        "file", f.name, f.asRequestBody("image/*".toMediaTypeOrNull())
                    )
                    val r = ApiClient.service.uploadAvatar(part)
                    // Returning here skips updateProfile, so the name and bio are not saved when
                    // the avatar upload fails.
                    if (r.code != 0) { Util.toast(this@EditProfileActivity, r.msg); return@launch }
                    // Cleared so that a retry after a failed profile update does not upload the
                    // same image again.
                    pendingAvatarPath = null
                }
                // 更新昵称 + 个性签名
                val body = RequestBodies.str(
                    "username" to username,
                    "bio" to etBio.text.toString().trim()
                )
                val res = ApiClient.service.updateProfile(body)
                // Code 0 with null data also counts as failure and shows the server message.
                if (res.code == 0 && res.data != null) {
                    Session.saveUser(res.data)            // 同步本地缓存
                    Util.toast(this@EditProfileActivity, "保存成功")
                    finish()
                } else Util.toast(this@EditProfileActivity, res.msg)
            } catch (e: Exception) {
                // Once the scope is cancelled, isActive is false, so the cancellation from
                // onDestroy shows no error toast.
                if (isActive) Util.toast(this@EditProfileActivity, "保存失败：${e.message ?: "网络错误"}")
            }
        }
    }

    /** Ends the calls still running, so no reply reaches the screen once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
