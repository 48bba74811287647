/*
 * Shows an admin list of users fetched from the server, filtered by the keyword field, and lets
 * the admin change a user's status, role or points. onViewCreated wires up the search field and a
 * RecyclerView adapter backed by the shared users list, then calls load. load replaces that list
 * with the first page of results and redraws it. Each row's action button opens a dialog whose
 * choices either open the user's detail screen or build a one-field patch for updateUser, which
 * calls load again on success so the rows show the server's new values.
 */
package com.gallenia.community.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.textfield.TextInputEditText
import com.gallenia.community.R
import com.gallenia.community.api.ApiClient
import com.gallenia.community.api.RequestBodies
import com.gallenia.community.model.User
import com.gallenia.community.util.Util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdminUsersFragment : Fragment() {

    /**
     * Uses the main dispatcher so code after a suspending call can touch views and the users list
     * directly. load and updateUser share this one scope, which onDestroy cancels.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var etKeyword: TextInputEditText
    /**
     * The adapter reads this list by position, so it must only change together with
     * notifyDataSetChanged, as load does.
     */
    private val users = mutableListOf<User>()
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_admin_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etKeyword = view.findViewById(R.id.etKeyword)
        // Only the search action reloads. Returning false for any other action leaves it to the
        // field's default handling.
        etKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { load(); true } else false
        }
        // Rows use plain anonymous holders, so bind looks up every view by id on each bind.
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun getItemCount(): Int = users.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, users[position])
        }
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(requireContext()); adapter = this@AdminUsersFragment.adapter
        }
        load()
    }

    /**
     * Runs at start, on search, and after each successful update. A blank keyword is sent as null
     * so no filter applies, and "  bob " is sent as "bob". The page is always 1 with size 100, so
     * matches beyond the first 100 are not listed.
     */
    fun load() {
        scope.launch {
            // Cancelling the scope also surfaces here as an exception, so isActive keeps the error
            // toast from showing after onDestroy.
            try {
                val resp = ApiClient.service.adminUsers(1, 100, etKeyword.text.toString().trim().ifEmpty { null })
                // On a nonzero code or missing data the current list stays as it is and the
                // server's message is shown.
                if (resp.code == 0 && resp.data != null) {
                    users.clear(); users.addAll(resp.data.list); adapter.notifyDataSetChanged()
                } else Util.toast(requireContext(), resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
        }
    }

    private fun bind(v: View, u: User) {
        v.findViewById<TextView>(R.id.tvUsername).text = u.username
        // Any status other than 1 is shown as banned.
        val statusStr = if (u.status == 1) "正常" else "已封禁"
        // An empty account is shown as a dash.
        v.findViewById<TextView>(R.id.tvInfo).text = "账号 ${u.account.ifEmpty { "-" }} · Lv.${u.level} · ${u.points}分 · $statusStr"
        val roleTv = v.findViewById<TextView>(R.id.tvRole)
        // The role label is hidden for every role except the two admin values.
        when (u.role) {
            "superadmin" -> { roleTv.text = "站长"; roleTv.visibility = View.VISIBLE }
            "admin" -> { roleTv.text = "管理员"; roleTv.visibility = View.VISIBLE }
            else -> roleTv.visibility = View.GONE
        }
        val iv = v.findViewById<ImageView>(R.id.ivAvatar)
        // Without an avatar path the placeholder is set directly, after clearing a load still
        // pending for the row's earlier user. Glide.with(this) ties the request to the fragment's
        // lifecycle.
        if (u.avatar.isNotEmpty()) Glide.with(this).load(ApiClient.imageUrl(u.avatar)).transform(CircleCrop()).placeholder(R.drawable.ic_person).into(iv) else { Glide.with(this).clear(iv); iv.setImageResource(R.drawable.ic_person) }
        v.findViewById<TextView>(R.id.btnAction).text = "管理"
        // Listeners are set again on every bind so a recycled row acts on the user it now shows.
        v.findViewById<TextView>(R.id.btnAction).setOnClickListener { showManageDialog(u) }
        v.setOnClickListener {
            startActivity(Intent(requireContext(), UserDetailActivity::class.java).putExtra("user_id", u.id))
        }
    }

    /**
     * The order of the options fixes the indexes handled below: 0 status, 1 role, 2 points, 3
     * profile.
     */
    private fun showManageDialog(u: User) {
        val options = arrayOf(
            if (u.status == 1) "🚫 封禁用户" else "✅ 解封用户",
            if (u.role == "admin") "⬇️ 取消管理员" else "⬆️ 设为管理员",
            "💎 调整积分",
            "👤 查看主页",
        )
        AlertDialog.Builder(requireContext()).setTitle("管理用户：${u.username}").setItems(options) { _, which ->
            when (which) {
                // Status 1 is sent as 0, and any other status is sent as 1.
                0 -> updateUser(u, mapOf("status" to if (u.status == 1) 0 else 1))
                // Only "admin" is sent as "user". Every other role, superadmin included, is sent
                // as "admin".
                1 -> updateUser(u, mapOf("role" to if (u.role == "admin") "user" else "admin"))
                2 -> showPointsDialog(u)
                3 -> startActivity(Intent(requireContext(), UserDetailActivity::class.java).putExtra("user_id", u.id))
            }
        }.show()
    }

    private fun showPointsDialog(u: User) {
        // Accepts digits only and starts with the user's current points.
        val et = EditText(requireContext()).apply { hint = "输入新的积分值"; inputType = InputType.TYPE_CLASS_NUMBER; setText(u.points.toString()); setPadding(dp(24), dp(16), dp(24), dp(16)) }
        // Text that does not parse as an Int, such as an empty field, is sent as 0 points.
        AlertDialog.Builder(requireContext()).setTitle("调整积分：${u.username}").setView(et)
            .setPositiveButton("确定") { _, _ -> updateUser(u, mapOf("points" to (et.text.toString().toIntOrNull() ?: 0))) }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Each map entry becomes one field of the JSON body. On success the whole list is reloaded
     * rather than only this row, and on failure the list is left as it is.
     */
    private fun updateUser(u: User, patch: Map<String, Any>) {
        scope.launch {
            try {
                val resp = ApiClient.service.adminUpdateUser(u.id, RequestBodies.json(*patch.map { it.key to it.value }.toTypedArray()))
                if (resp.code == 0) { Util.toast(requireContext(), resp.msg); load() } else Util.toast(requireContext(), resp.msg)
            } catch (e: Exception) { if (isActive) Util.toast(requireContext(), "网络错误") }
        }
    }
    /**
     * Converts dp to pixels by screen density and truncates the result, so 24 at density 2.75
     * gives 66.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Ends the calls still running, so no reply reaches the fragment once it is gone. */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
