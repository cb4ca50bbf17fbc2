/*
 * Runs the capture app's main flow in one activity. Every screen is built in code inside one
 * scrolling column above a bottom navigation bar, and the flow moves from login to clients, to
 * projects, to one project's shot list, or hands the phone to the prompter activity. Each screen
 * method sets `screen` and calls reset() to clear the column. It then draws a loading card, which
 * the ApiClient callback replaces after posting back with runOnUiThread. SessionStore holds the
 * token, device mode, pause flag and last project, which onCreate and onResume read to decide what
 * to rebuild. Expired sessions go through recoverExpiredSession, and successful shot lists are
 * cached in TaskCache for an offline fallback.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : CaptureBaseActivity() {
    /**
     * Name of the screen currently drawn. Back handling, reset()'s tab highlight and onResume's
     * shot refresh all branch on it; the values set here are "clients", "projects", "shots",
     * "account", "login" and "prompter_standby".
     */
    private var screen = "clients"

    private lateinit var api: ApiClient
    private lateinit var store: SessionStore
    private lateinit var updateManager: AppUpdateManager

    /**
     * The only child of the ScrollView, so every screen scrolls; each screen clears it through
     * reset() and refills it.
     */
    private val root by lazy { column() }
    /**
     * Set by loadShots; onResume uses the project pair to refresh the open shot list.
     */
    private var currentProjectId = ""
    private var currentProjectName = ""
    /**
     * Set by loadProjects; back from the shot list returns to this client's projects, and
     * renderClients compares the id to decide whether to skip a one-client list.
     */
    private var currentClientId = ""
    private var currentClientName = ""
    /**
     * Stays false until the first onResume finishes, so that resume does not request the shot list
     * a second time after onCreate already did.
     */
    private var resumedOnce = false
    private lateinit var navigation: BottomNavigationView
    /**
     * Shared by both login buttons, so a second tap on either one is ignored while a request is
     * pending.
     */
    private var loginInProgress = false
    /**
     * Set by openPrompterMode and read once by onResume, so the first resume after a launch does
     * not start the prompter again.
     */
    private var prompterLaunchPending = false
    /**
     * While true, a list with a single client or a single project is skipped. It is cleared when a
     * single project is auto-entered and when the user picks "switch plan"; a successful login
     * sets it again.
     */
    private var quickEntry = true
    /**
     * Rows last drawn by renderSimplifiedShots; the upload tab passes them to
     * UploadCenterActivity.
     */
    private var latestShots = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = ApiClient(this)
        store = SessionStore(this)
        updateManager = AppUpdateManager(this, api)
        // Item ids 101, 102 and 103 are the tasks, uploads and account tabs; reset() checks items
        // by these same ids.
        navigation = BottomNavigationView(this).apply {
            setBackgroundColor(Color.WHITE)
            menu.add(0, 101, 0, "拍摄任务").setIcon(R.drawable.ic_tasks)
            menu.add(0, 102, 1, "素材上传").setIcon(R.drawable.ic_uploads)
            menu.add(0, 103, 2, "我的").setIcon(R.drawable.ic_account)
            setOnItemSelectedListener { item ->
                when (item.itemId) {
                    // The tasks tab reopens the remembered project when there is one, otherwise
                    // the client list.
                    101 -> {
                        if (store.lastProjectId.isNotBlank()) {
                            loadShots(store.lastProjectId, store.lastProjectName)
                        } else {
                            loadClients()
                        }
                        true
                    }

                    102 -> {
                        startActivity(
                            Intent(this@MainActivity, UploadCenterActivity::class.java)
                                .putExtra("shots_json", latestShots.toString())
                        )
                        // Returning false keeps the previous tab checked, because this tab opens
                        // another activity instead of drawing a screen here.
                        false
                    }

                    else -> {
                        accountScreen()
                        true
                    }
                }
            }
        }
        // The ScrollView gets height 0 with weight 1, so it fills whatever space the wrap-content
        // navigation bar leaves at the bottom.
        val frame = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                ScrollView(this@MainActivity).apply {
                    addView(root)
                    isFillViewport = true
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                navigation,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        setContentView(frame)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from shots goes to the current client's projects, or to clients when none
                // is known. Back from projects goes to clients, and every other screen closes the
                // activity.
                when (screen) {
                    "shots" -> {
                        if (currentClientId.isNotBlank()) {
                            loadProjects(currentClientId, currentClientName)
                        } else {
                            loadClients()
                        }
                    }

                    "projects" -> loadClients()
                    "prompter_standby" -> finish()
                    else -> finish()
                }
            }
        })
        updateManager.checkForUpdate()
        // Startup order: with no token, show login. In prompter mode, show standby when paused,
        // otherwise launch the prompter. In capture mode, open the last project if one is stored,
        // otherwise the client list.
        if (store.token.isBlank()) {
            loginScreen()
        } else if (store.deviceMode == "prompter") {
            if (store.prompterPaused) {
                prompterStandbyScreen()
            } else {
                openPrompterMode()
            }
        } else if (store.lastProjectId.isNotBlank()) {
            loadShots(
                store.lastProjectId,
                store.lastProjectName.ifBlank { "上次拍摄计划" }
            )
        } else {
            loadClients()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, before any screen logic.
        updateManager.resumePendingInstall()
        // Prompter devices return early, so the capture rebuild below never runs for them. Trace:
        // openPrompterMode sets the flag, and the next unpaused resume only clears it. A later
        // unpaused resume, with the flag already false, calls openPrompterMode again, which sets
        // the flag once more.
        if (store.token.isNotBlank() && store.deviceMode == "prompter") {
            // 刚从这里打开提词器时，返回后不再重复打开
            if (prompterLaunchPending && !store.prompterPaused) {
                prompterLaunchPending = false
            } else if (store.prompterPaused) {
                prompterStandbyScreen()
            } else {
                openPrompterMode()
            }
            resumedOnce = true
            return
        }
        // The column is empty only when nothing has been drawn in this activity yet, for example
        // when onCreate launched the prompter instead of a screen. A capture device then gets its
        // last project or the client list.
        if (store.token.isNotBlank() &&
            store.deviceMode == "capture" &&
            root.childCount == 0
        ) {
            if (store.lastProjectId.isNotBlank()) {
                loadShots(
                    store.lastProjectId,
                    store.lastProjectName.ifBlank { "上次拍摄计划" }
                )
            } else {
                loadClients()
            }
        }
        // Coming back from a task or upload activity refetches the shot list so completion and
        // upload counts are current. The first resume is skipped because onCreate already started
        // that request.
        if (resumedOnce &&
            store.token.isNotBlank() &&
            screen == "shots" &&
            currentProjectId.isNotBlank()
        ) {
            loadShots(currentProjectId, currentProjectName)
        }
        resumedOnce = true
    }

    /**
     * Shared preamble of every screen. It removes the previous views and hides the bar while
     * logged out. It checks the account tab only on the account screen and the tasks tab on all
     * others. It restores the default padding that the login, standby and client screens override.
     */
    private fun reset() {
        root.removeAllViews()
        navigation.visibility = if (store.token.isBlank()) View.GONE else View.VISIBLE
        navigation.menu.findItem(if (screen == "account") 103 else 101).isChecked = true
        root.setPadding(dp(20), dp(24), dp(20), dp(24))
    }

    private fun accountScreen() {
        screen = "account"
        reset()
        brandHeader(
            "青禾拍摄 PRO",
            "我的工作台",
            "拍好素材，其余交给工作室。"
        )
        root.addView(card {
            addView(labelText("当前账号"))
            addView(spacer(8))
            addView(heading(store.lastUsername, 22f))
            addView(spacer(8))
            addView(bodyText("当前设备：拍摄手机 · 版本 2.0.0"))
        })
        root.addView(prompterEntryButton())
        // Clearing quickEntry makes the next client and project lists show in full, even with a
        // single entry, so another plan can be chosen.
        root.addView(secondaryButton("切换拍摄计划") {
            quickEntry = false
            loadClients()
        })
        root.addView(card {
            addView(heading("双机拍摄，三步完成", 19f))
            addView(spacer(10))
            addView(
                bodyText(
                    "1. 两台手机登录同一个账号\n" +
                        "2. 另一台切换为提词器，核对任务稿件\n" +
                        "3. 先录制，再启动提词滚动；拍后回看并上传"
                )
            )
            addView(spacer(10))
            addView(
                bodyText(
                    "收工前确认素材均显示“云端已收到”。原片请保留到工作室验收完成。",
                    13f
                )
            )
        })
        root.addView(secondaryButton("退出登录") {
            // The store is cleared only from the positive button; cancelling leaves the session as
            // it is.
            AlertDialog.Builder(this)
                .setTitle("退出当前账号？")
                .setMessage(
                    "手机素材会保留在当前账号下。未完成的上传需要重新登录同一账号后继续。"
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("退出登录") { _, _ -> store.clear(); loginScreen() }
                .show()
        })
    }

    /**
     * A blank description skips both its spacer and its text, so the header ends right after the
     * title.
     */
    private fun brandHeader(kicker: String, title: String, description: String = "") {
        root.addView(labelText(kicker))
        root.addView(spacer(6))
        root.addView(heading(title, 25f))
        if (description.isNotBlank()) {
            root.addView(spacer(5))
            root.addView(bodyText(description, 14f))
        }
        root.addView(spacer(14))
    }

    /**
     * Only appends a card. The next reset() in the response callback removes it.
     */
    private fun showLoading(text: String) {
        root.addView(card {
            addView(labelText("正在加载"))
            addView(spacer(8))
            addView(bodyText(text))
        })
    }

    /**
     * The retry callback re-runs the loader that failed, which clears the column again before
     * redrawing.
     */
    private fun showError(text: String, retry: () -> Unit) {
        root.addView(card {
            addView(labelText("暂时无法加载", 0xFFB74B39.toInt()))
            addView(spacer(8))
            addView(bodyText(text))
            addView(spacer(14))
            addView(secondaryButton("重新尝试", retry))
        })
    }

    private fun field(hintText: String, password: Boolean = false) = EditText(this).apply {
        hint = hintText
        textSize = 16f
        setSingleLine(true)
        setTextColor(0xFF182022.toInt())
        setHintTextColor(0xFF89928F.toInt())
        setPadding(dp(16), dp(4), dp(16), dp(4))
        background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(Color.WHITE)
            setStroke(dp(1), 0xFFDDE3DF.toInt())
        }
        // The password flag adds the password variation on top of plain text input; otherwise the
        // normal variation is used.
        inputType = InputType.TYPE_CLASS_TEXT or
            if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_NORMAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(54)
        ).also { it.bottomMargin = dp(12) }
    }

    private fun loginScreen(notice: String? = null) {
        screen = "login"
        reset()

        // Called on every login screen, before performLogin reads store.baseUrl.
        store.useCloudService()

        root.setPadding(dp(24), dp(54), dp(24), dp(36))
        root.addView(labelText("青禾  /  CAPTURE PRO"))
        root.addView(spacer(12))
        root.addView(heading("好内容，\n从这一镜开始。", 34f))
        root.addView(spacer(12))
        root.addView(
            bodyText(
                "拍摄任务 · 双机提词 · 素材上传\n登录工作室为你准备的账号，即可开始。",
                15f
            )
        )
        root.addView(spacer(30))
        // Prefills the last username and moves the cursor to its end, so typing continues after
        // it.
        val account = field("客户账号").apply { setText(store.lastUsername) }
        if (account.text.isNotBlank()) account.setSelection(account.text.length)
        val password = field("密码", true)
        val show = CheckBox(this).apply {
            text = "显示密码"
            setTextColor(0xFF66716E.toInt())
            setOnCheckedChangeListener { _, visible ->
                val base = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // The input type is rebuilt from the password base each time, adding the visible
                // variation only while checked. The selection is then set to the end of the text.
                password.inputType =
                    if (visible) base or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else base
                password.setSelection(password.text.length)
            }
        }
        val keep = CheckBox(this).apply {
            text = "保持登录 30 天"
            isChecked = store.keepSignedIn
            setTextColor(0xFF182022.toInt())
        }
        val status = bodyText(notice ?: "使用工作室分配的客户账号登录。", 14f)
        // A passed notice, such as the expired-session message, is shown in amber in place of the
        // default hint.
        if (notice != null) status.setTextColor(0xFF9A5A00.toInt())
        // Declared lateinit so each click lambda can pass its own button to performLogin, which
        // disables and relabels exactly that button.
        lateinit var primary: Button
        lateinit var prompterOnly: Button
        primary = primaryButton("进入拍摄任务") {
            val username = account.text.toString().trim()
            val secret = password.text.toString()
            when {
                // Checks run before any network call. A username under 3 characters after
                // trimming, or a blank password, only updates the status text.
                username.length < 3 -> status.text = "请输入正确的客户账号。"
                secret.isBlank() -> status.text = "请输入密码。"
                else -> performLogin(
                    username,
                    secret,
                    keep.isChecked,
                    "capture",
                    primary,
                    status
                )
            }
        }
        // Same checks as the primary button, but logs in with mode "prompter", so success launches
        // the prompter instead of loading plans.
        prompterOnly = secondaryButton("这台手机仅作为提词器") {
            val username = account.text.toString().trim()
            val secret = password.text.toString()
            when {
                username.length < 3 -> status.text = "请输入正确的客户账号。"
                secret.isBlank() -> status.text = "请输入密码。"
                else -> performLogin(
                    username,
                    secret,
                    keep.isChecked,
                    "prompter",
                    prompterOnly,
                    status
                )
            }
        }
        root.addView(card {
            addView(account)
            addView(password)
            addView(show)
            addView(keep)
            addView(spacer(6))
            addView(status)
            addView(spacer(16))
            addView(primary)
            addView(prompterOnly)
        })
        root.addView(
            bodyText(
                "视频会安全上传到客户专属素材库，工作室收到后自动归档。",
                13f
            )
        )
    }

    private fun performLogin(
        username: String,
        password: String,
        keepSignedIn: Boolean,
        mode: String,
        button: Button,
        status: TextView
    ) {
        // Guard shared by both buttons; the flag is cleared first thing in the callback, whatever
        // the result.
        if (loginInProgress) return
        loginInProgress = true
        button.isEnabled = false
        // The label is saved before it is replaced, so the callback can restore it after success
        // or failure.
        val label = button.text
        button.text = "正在连接云端…"
        status.text = "正在验证账号，请稍候。"
        api.login(store.baseUrl, username, password, keepSignedIn) { result ->
            runOnUiThread {
                loginInProgress = false
                button.isEnabled = true
                button.text = label
                result.onSuccess {
                    // 换了账号时先清掉上一个账号的会话数据
                    if (store.lastUsername != username) store.clear()
                    store.lastUsername = username
                    store.keepSignedIn = keepSignedIn
                    store.token = it.getString("access_token")
                    store.deviceMode = mode
                    // A fresh login always starts unpaused and with quickEntry on, so
                    // single-client and single-project lists are skipped again.
                    store.prompterPaused = false
                    quickEntry = true
                    if (mode == "prompter") {
                        openPrompterMode()
                    } else {
                        // Capture logins call UploadQueue.resumeConfirmedFailures before any list
                        // is loaded.
                        UploadQueue.resumeConfirmedFailures(this)
                        // The same account reopens its last plan, as after an expired session.
                        if (store.lastProjectId.isNotBlank()) {
                            loadShots(store.lastProjectId, store.lastProjectName.ifBlank { "上次拍摄计划" })
                        } else {
                            loadClients()
                        }
                    }
                }
                result.onFailure {
                    // On failure the form stays in place; only the status text changes to the
                    // message from ApiClient.friendlyError.
                    status.text = ApiClient.friendlyError(it)
                }
            }
        }
    }

    /**
     * Returns true when it has handled the error by logging out, so callers skip their own error
     * screen. Errors that are not ApiFailure always return false. A 401 counts as expired whatever
     * its detail code, and so does a 500 whose detail code is "TOKEN_EXPIRED".
     */
    private fun recoverExpiredSession(error: Throwable): Boolean {
        val failure = error as? ApiFailure ?: return false
        val expired = failure.statusCode == 401 ||
            failure.detailCode in setOf(
                "SESSION_EXPIRED",
                "SESSION_REVOKED",
                "TOKEN_EXPIRED",
                "TOKEN_INVALID",
                "AUTH_REQUIRED"
            )
        if (!expired) return false

        // The store is cleared before the login screen opens, and that screen shows the notice in
        // amber.
        store.clear()
        loginScreen("登录已过期，请重新登录后继续；上次拍摄计划会自动恢复。")
        return true
    }

    private fun openPrompterMode() {
        // Writes the mode and unpauses, then sets prompterLaunchPending so the resume that follows
        // this launch does not start PrompterActivity again.
        store.deviceMode = "prompter"
        store.prompterPaused = false
        prompterLaunchPending = true
        // The "receiver_mode" extra is always true when this activity starts the prompter.
        startActivity(Intent(this, PrompterActivity::class.java).putExtra("receiver_mode", true))
    }

    private fun prompterStandbyScreen() {
        screen = "prompter_standby"
        reset()
        root.setPadding(dp(24), dp(54), dp(24), dp(36))
        brandHeader(
            "同账号双手机提词",
            "提词器已暂停",
            "稿件和滚动速度都已保留，可以随时继续。"
        )
        root.addView(card {
            addView(labelText("提词器设备", 0xFFB74B39.toInt()))
            addView(spacer(8))
            addView(heading("继续当前提词", 22f))
            addView(spacer(7))
            addView(
                bodyText(
                    "重新进入后会恢复最近稿件。蓝牙遥控器可以在进入前或进入后连接。"
                )
            )
            addView(spacer(14))
            // Goes back through openPrompterMode, so the pending flag is set as on every launch.
            addView(primaryButton("重新进入提词器") { openPrompterMode() })
        })
        root.addView(secondaryButton("将这台手机切换为拍摄端") {
            // Switching to capture writes the mode first, so later resumes take the capture
            // branch. It then opens the last project or the client list.
            store.deviceMode = "capture"
            store.prompterPaused = false
            if (store.lastProjectId.isNotBlank()) {
                loadShots(
                    store.lastProjectId,
                    store.lastProjectName.ifBlank { "上次拍摄计划" }
                )
            } else {
                loadClients()
            }
        })
        root.addView(secondaryButton("退出当前账号") {
            // Unlike the account screen, this logout clears the store at once, with no
            // confirmation dialog.
            store.clear()
            loginScreen()
        })
    }

    /**
     * Shared button on the account, client and project screens; every tap ends in
     * openPrompterMode.
     */
    private fun prompterEntryButton() = secondaryButton("将这台手机切换为提词器") {
        store.deviceMode = "prompter"
        store.prompterPaused = false
        openPrompterMode()
    }

    private fun loadClients() {
        screen = "clients"
        reset()
        root.setPadding(dp(20), dp(22), dp(20), dp(36))
        brandHeader("选择本次拍摄所属客户", "开始今天的拍摄", "先选择客户，再进入已确认的月度拍摄计划。")
        showLoading("正在读取客户和拍摄计划…")
        // Expects a JSON array of clients. The cast in onSuccess would throw on any other type.
        api.get("mobile/clients") { result ->
            runOnUiThread {
                result.onSuccess { renderClients(it as JSONArray) }
                result.onFailure { error ->
                    if (!recoverExpiredSession(error)) {
                        reset()
                        brandHeader("客户加载失败", "无法读取拍摄任务")
                        showError(ApiClient.friendlyError(error)) { loadClients() }
                        root.addView(secondaryButton("退出当前账号") {
                            store.clear()
                            loginScreen()
                        })
                    }
                }
            }
        }
    }

    private fun renderClients(rows: JSONArray) {
        reset()
        brandHeader("选择本次拍摄所属客户", "开始今天的拍摄", "先选择客户，再进入已确认的月度拍摄计划。")

        // 只有一个客户时直接进入，不展示列表
        // Not when its plans were already open, so back from them stays on this list.
        if (quickEntry && rows.length() == 1 && rows.getJSONObject(0).getString("id") != currentClientId) {
            val only = rows.getJSONObject(0)
            loadProjects(only.getString("id"), only.getString("name"))
            return
        }

        // With no rows an error card is shown and the loop draws nothing, but the prompter and
        // logout buttons are still appended.
        if (rows.length() == 0) showError("当前账号还没有分配客户，请联系工作室。") { loadClients() }
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            root.addView(card {
                // The industry label falls back to the same default text when the field is missing
                // or blank.
                addView(labelText(item.optString("industry", "客户项目").ifBlank { "客户项目" }))
                addView(spacer(8))
                addView(heading(item.getString("name"), 21f))
                addView(spacer(12))
                addView(primaryButton("查看拍摄计划") {
                    loadProjects(
                        item.getString("id"),
                        item.getString("name")
                    )
                })
            })
        }
        root.addView(prompterEntryButton())
        root.addView(secondaryButton("退出当前账号") {
            store.clear(); loginScreen()
        })
    }

    private fun loadProjects(clientId: String, clientName: String) {
        screen = "projects"
        // Remembered so back from the shot list returns here and renderClients can tell that this
        // client's plans were already open.
        currentClientId = clientId
        currentClientName = clientName
        reset()
        brandHeader(clientName, clientName, "选择本次需要完成的拍摄计划。")
        showLoading("正在读取计划进度…")
        api.get("mobile/clients/$clientId/projects") { result ->
            runOnUiThread {
                result.onSuccess {
                    // Clears the loading card before drawing the projects.
                    reset()
                    brandHeader(clientName, clientName, "选择本次需要完成的拍摄计划。")
                    val projects = it as JSONArray

                    // 只有一个计划时直接进入
                    if (quickEntry && projects.length() == 1) {
                        // Clearing quickEntry here means later list loads show in full. Back from
                        // the shot list then shows this single project instead of reopening it.
                        quickEntry = false
                        val only = projects.getJSONObject(0)
                        loadShots(only.getString("id"), only.getString("name"))
                        // Leaves only this lambda. loadShots has already redrawn the column, so
                        // the prompter button is not appended.
                        return@onSuccess
                    }

                    for (i in 0 until projects.length()) renderProject(projects.getJSONObject(i))
                    // An empty list shows an error card whose retry reloads the same client; the
                    // prompter button is still added after it.
                    if (projects.length() == 0) {
                        showError("目前没有可执行的拍摄计划。") {
                            loadProjects(
                                clientId,
                                clientName
                            )
                        }
                    }
                    root.addView(prompterEntryButton())
                }
                result.onFailure { error ->
                    if (!recoverExpiredSession(error)) {
                        reset()
                        showError(ApiClient.friendlyError(error)) {
                            loadProjects(clientId, clientName)
                        }
                    }
                }
            }
        }
    }

    private fun renderProject(item: JSONObject) {
        // optInt gives 0 when a field is missing, so a project without counts reads "0 / 0".
        val completed = item.optInt("shot_completed")
        val total = item.optInt("shot_total")
        root.addView(card {
            // Finished needs at least one shot. For example, 0/0 shows "进行中", while 5/5 and 6/5
            // show "已完成".
            val finished = completed >= total && total > 0
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    heading(item.getString("name"), 20f),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(pill(if (finished) "已完成" else "进行中", finished))
            })
            addView(spacer(7))
            addView(bodyText("已完成 $completed / $total 条", 14f))
            addView(spacer(14))
            // The label reads "继续拍摄" once any shot is completed, and "开始拍摄" otherwise.
            addView(primaryButton(if (completed > 0) "继续拍摄" else "开始拍摄") {
                loadShots(
                    item.getString("id"),
                    item.getString("name")
                )
            })
        })
    }

    private fun loadShots(projectId: String, projectName: String) {
        screen = "shots"
        currentProjectId = projectId
        currentProjectName = projectName
        // Each load starts with the full task list collapsed.
        showAllShots = false
        // Persisted so startup, the tasks tab, a resume with an empty column and a fresh capture
        // login all reopen this project.
        store.lastProjectId = projectId
        store.lastProjectName = projectName
        reset()
        brandHeader(projectName, projectName, "按顺序逐条完成；已上传的任务会自动标记。")
        showLoading("正在同步最新拍摄进度…")
        api.get("mobile/projects/$projectId/shots") { result ->
            runOnUiThread {
                result.onSuccess { renderShots(projectId, projectName, it as JSONArray) }
                result.onFailure { error ->
                    if (!recoverExpiredSession(error)) {
                        val httpFailure = error as? ApiFailure
                        // Errors that are not ApiFailure get status 0, so network-style failures
                        // fall back to the cache; only 403 and 404 skip it.
                        val httpStatus = httpFailure?.statusCode ?: 0
                        // 无权限或计划不存在时不使用离线缓存
                        val cached = if (httpStatus in setOf(403, 404)) {
                            null
                        } else {
                            TaskCache(this).get("project-$projectId")
                        }
                        if (cached != null) {
                            // Cached rows are drawn without being written back. The banner is
                            // inserted at index 0, so it sits above the header.
                            renderSimplifiedShots(projectId, projectName, JSONArray(cached))
                            root.addView(
                                compactStatus(
                                    "离线任务列表",
                                    "可继续已缓存任务",
                                    true
                                ),
                                0
                            )
                        } else {
                            reset()
                            brandHeader(projectName, "无法恢复上次拍摄")
                            showError(ApiClient.friendlyError(error)) {
                                loadShots(
                                    projectId,
                                    projectName
                                )
                            }
                            root.addView(secondaryButton("重新选择客户和计划") {
                                // Clearing the remembered project sends startup and the tasks tab
                                // to the client list instead of this failing plan.
                                store.lastProjectId = ""
                                store.lastProjectName = ""
                                loadClients()
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggled by the expand button and reset to false by loadShots. It controls both the full list
     * and the shared-material button.
     */
    private var showAllShots = false

    private fun renderShots(projectId: String, projectName: String, rows: JSONArray) {
        // Only successful responses reach the cache, under the same "project-<id>" key that
        // loadShots reads on failure.
        TaskCache(this).put("project-$projectId", rows.toString())
        renderSimplifiedShots(projectId, projectName, rows)
    }

    private fun renderSimplifiedShots(projectId: String, projectName: String, rows: JSONArray) {
        reset()
        // Kept so the upload tab in the bottom bar passes the same rows as the buttons on this
        // screen.
        latestShots = rows
        // Counts server rows marked completed; a row without the field counts as not done.
        val done = (0 until rows.length()).count { rows.getJSONObject(it).optBoolean("completed") }
        // Local recordings are counted by status. Queued, uploading and cloud-processing ones are
        // in flight, while recorded and failed ones still need user action.
        val localShots = LocalCaptureStore(this).all()
        val inFlight = localShots.count {
            it.optString("status") in setOf(
                "queued",
                "uploading",
                "cloud_processing"
            )
        }
        val actionCount = localShots.count {
            it.optString("status") in setOf("recorded", "failed")
        }
        // Index of the first row that is not completed, or null when every row is done or there
        // are no rows. For rows [done, open, open], next is 1.
        val next = (0 until rows.length()).firstOrNull { !rows.getJSONObject(it).optBoolean("completed") }
        brandHeader("拍摄工作台", projectName, "每次完成一个镜头，清楚看到每一步进度。")
        val progress = LinearProgressIndicator(this).apply {
            // With no rows, max becomes 1 and progress 0, so the bar is drawn empty.
            max = rows.length().coerceAtLeast(1)
            setProgress(done)
            setIndicatorColor(0xFF176B60.toInt())
            trackColor = 0xFFE5F1ED.toInt()
            trackCornerRadius = dp(4)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(6)
            ).also { it.bottomMargin = dp(18) }
        }
        root.addView(progress)
        // The status row is highlighted only while some recordings still need action.
        root.addView(
            compactStatus(
                "已上传 $done / ${rows.length()} 条",
                "素材 ${localShots.size} · 待处理 $actionCount",
                actionCount > 0
            )
        )
        root.addView(card {
            addView(labelText(if (next == null) "本批任务已完成" else "下一步", 0xFFB74B39.toInt()))
            addView(spacer(8))
            // Empty rows are checked before next == null, so an empty plan shows "in preparation"
            // even though the label above says "finished".
            if (rows.length() == 0) {
                addView(heading("拍摄计划准备中", 22f))
                addView(bodyText("工作室安排任务后会显示在这里，请稍后刷新。"))
            } else if (next == null) {
                addView(heading("今天的拍摄已经完成", 22f))
                addView(spacer(7))
                addView(bodyText("请到“今日素材”确认上传状态，或进入全部任务补拍。"))
            } else {
                val item = rows.getJSONObject(next)
                // A row without a code falls back to its 1-based position. With next = 1 this
                // gives "任务 2".
                val code = item.optString("code", "任务 ${next + 1}")
                addView(labelText(code))
                addView(spacer(6))
                val topic = item.optString("topic")
                addView(heading(topic, 22f))
                addView(spacer(7))
                addView(bodyText("打开后会按镜头告诉你怎么拍。", 14f))
                addView(spacer(14))
                addView(primaryButton("开始这条拍摄") {
                    startActivity(Intent(this@MainActivity, TaskActivity::class.java).putExtra(
                        "shot_id",
                        item.getString("id")
                    ))
                })
            }
        })
        // With pending actions the upload centre opens from a primary button labelled with the
        // count. Otherwise a secondary button shows the in-flight count, or none when nothing is
        // uploading.
        root.addView(
            if (actionCount > 0) primaryButton("质检并确认上传（$actionCount）") {
                startActivity(Intent(this@MainActivity, UploadCenterActivity::class.java)
                    .putExtra("shots_json", rows.toString()))
            } else secondaryButton(
                if (inFlight > 0) "查看上传进度（$inFlight）" else "查看今日素材"
            ) {
                startActivity(Intent(this@MainActivity, UploadCenterActivity::class.java)
                    .putExtra("shots_json", rows.toString()))
            }
        )
        // The shared-material capture button appears only while the full list is expanded.
        if (showAllShots) root.addView(secondaryButton("补拍场地、产品等通用素材") {
            startActivity(
                Intent(this@MainActivity, SharedCaptureActivity::class.java)
                    .putExtra("project_id", projectId)
            )
        })
        root.addView(secondaryButton(
            if (showAllShots) "收起全部任务" else "查看全部 ${rows.length()} 条任务"
        ) {
            // The toggle redraws from the rows already held, with no network request, and keeps
            // the same project.
            showAllShots = !showAllShots
            renderSimplifiedShots(projectId, projectName, rows)
        })
        // Refresh goes through loadShots, which resets the toggle and updates the cache on
        // success.
        root.addView(secondaryButton("刷新任务和上传状态") { loadShots(projectId, projectName) })
        if (showAllShots) {
            root.addView(spacer(6))
            root.addView(labelText("全部任务"))
            root.addView(spacer(8))
            // Every row gets a card with a status pill. Completed rows offer re-checking or
            // reshooting, the others the shooting guide, and both open TaskActivity with the row
            // id.
            for (index in 0 until rows.length()) {
                val item = rows.getJSONObject(index)
                val completed = item.optBoolean("completed")
                root.addView(card {
                    addView(LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            labelText(item.optString("code", "任务 ${index + 1}")),
                            LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f
                            )
                        )
                        addView(pill(if (completed) "已完成" else "待拍摄", completed))
                    })
                    addView(spacer(8))
                    addView(heading(item.optString("topic"), 19f))
                    addView(spacer(12))
                    addView(secondaryButton(if (completed) "检查或补拍" else "查看拍摄指引") {
                        startActivity(Intent(this@MainActivity, TaskActivity::class.java).putExtra(
                            "shot_id", item.getString("id")))
                    })
                })
            }
        }
        // Appended last, so for an empty plan the error and its retry appear below the buttons.
        if (rows.length() == 0) showError("计划里还没有拍摄任务。") { loadShots(projectId, projectName) }
    }
}
