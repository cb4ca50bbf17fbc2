/*
 * Drives the screen for one shooting task. It fetches the task JSON, falling back to a cached
 * copy, works out which planned shot slot still needs footage, and rebuilds the whole view tree
 * inside one scrolling column whenever state changes. Footage comes from the camera activity or a
 * document picker, and both paths lead into inspectSelected, which records the video in the local
 * capture store, runs a quality check on a background thread and shows a confirmation panel. Only
 * the confirm button in that panel queues the upload. Local rows are keyed by one-based usage
 * strings of the form shot_N, and their in-flight upload states are reconciled with WorkManager,
 * which triggers a reload when anything changes.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mutable fields below carry the current selection between the launcher callbacks, the
 * quality-check thread and the render methods, so the slot fields must be set before a launcher is
 * fired.
 */
class TaskActivity : CaptureBaseActivity() {
    /**
     * Lazy, so the column is created on first access in onCreate when it is added to the scroll
     * view; every render clears it and fills it again.
     */
    private val root: LinearLayout by lazy { column(this) }
    private lateinit var scrollView: ScrollView
    /**
     * Read from the launching intent. A missing extra becomes an empty string, which is still used
     * to build the request path and the cache key.
     */
    private lateinit var shotId: String
    private var task = JSONObject()
    /**
     * Replaced from the task's quality_rules on every render and handed to the quality checker; it
     * is an empty object when the task has none.
     */
    private var qualityRules = JSONObject()
    /**
     * The video under inspection. The quality-check callback compares against it to drop reports
     * that arrive for an earlier selection.
     */
    private var selected: Uri? = null
    /**
     * Zero-based slot index; every usage string is built as shot_ followed by this value plus one.
     */
    private var activeSlotIndex = 0
    private var showAllSlots = false
    private var showLocalCaptures = false
    /**
     * Wall-clock time of the last camera launch. Zero means there is no pending camera session for
     * onResume to recover.
     */
    private var captureStartedAt = 0L
    private var activeSlotName = ""
    /**
     * Capture-store id of the selected video, used when saving quality results and when enqueueing
     * the upload.
     */
    private var selectedRecordId = ""
    /**
     * Capture id from the launching intent. The first render consumes it and then clears it.
     */
    private var requestedCaptureId = ""
    private val captureStore by lazy { LocalCaptureStore(this) }
    /**
     * Assigned inside showSelectionPanel. queueSelectedUpload writes to it and is only reachable
     * from a button in that panel.
     */
    private lateinit var materialStatus: TextView
    private lateinit var selectionPanel: LinearLayout
    /**
     * Gates the upload button. It is reset to false for every new selection and after enqueueing.
     */
    private var qualityAccepted = false
    private lateinit var localCapturesPanel: LinearLayout

    /**
     * A result without a data Uri means nothing was captured, so the callback exits. The task is
     * rendered again before inspection, so selectionPanel belongs to the fresh layout that
     * showSelectionPanel then fills.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data ?: return@registerForActivityResult
        selectedRecordId = result.data?.getStringExtra("capture_id").orEmpty()
        // Skipped until a task has loaded, which is detected by its id field.
        if (task.has("id")) renderFocusedTask(task)
        inspectSelected(uri)
        // The footage from an interrupted recording is still inspected; this dialog only warns the
        // user to review it.
        if (result.data?.getBooleanExtra("recording_interrupted", false) == true) {
            AlertDialog.Builder(this)
                .setTitle("录制曾中断")
                .setMessage("中断前的视频已保留。请回看确认句子是否完整，必要时补拍后再上传。")
                .setPositiveButton("检查视频", null)
                .show()
        }
    }

    private val pickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Persisting read access lets the stored Uri be reopened later for restore, preview
            // and upload. Providers that refuse the request are ignored through runCatching.
            runCatching {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            inspectSelected(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras are read before load runs, because load builds its request path from shotId.
        shotId = intent.getStringExtra("shot_id").orEmpty()
        requestedCaptureId = intent.getStringExtra("capture_id").orEmpty()
        scrollView = ScrollView(this).apply { addView(root) }
        setContentView(scrollView)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Without a camera launch since the last recovery there is nothing to look for, so the
        // method returns.
        val startedAt = captureStartedAt
        if (startedAt <= 0) return
        // Pick up a recording made since the camera was opened in case no result came back.
        root.postDelayed({
            val fallback = captureStore.forShot(shotId).firstOrNull {
                it.optLong("created_at") >= startedAt - 1_000 && it.optString("status") == "recorded"
            }
            // Cleared in every case, so a later resume does not repeat the lookup.
            captureStartedAt = 0L
            // Skipped when the row's id already equals selectedRecordId, so a capture that is
            // already being inspected is not restored a second time.
            if (fallback != null && fallback.optString("id") != selectedRecordId) restoreCapture(fallback)
        }, 300)
    }

    private fun load() {
        root.removeAllViews()
        root.addView(title(this, "正在加载拍摄任务…"))
        // On success the raw response is cached under shot-<id> and rendered on the UI thread.
        ApiClient(this).get("mobile/shots/$shotId") { result ->
            result.onSuccess { response ->
                TaskCache(this).put("shot-$shotId", response.toString())
                runOnUiThread { render(response as JSONObject) }
            }
            result.onFailure { error ->
                runOnUiThread {
                    // Authorization and not-found errors bypass the cache, so the cached copy is
                    // not used for them. Any other failure falls back to the cached copy, with a
                    // banner inserted at the top of the column.
                    val noCache = error is ApiFailure && error.statusCode in setOf(401, 403, 404)
                    val response = if (noCache) null else TaskCache(this).get("shot-$shotId")
                    if (response != null) {
                        render(JSONObject(response))
                        root.addView(compactStatus(this, "正在使用已缓存任务", "联网后上传", true), 0)
                        return@runOnUiThread
                    }
                    // With no usable cache the screen becomes an error page that offers a retry or
                    // a return to the list.
                    root.removeAllViews()
                    root.addView(title(this, "任务加载失败"))
                    root.addView(bodyText(this, ApiClient.friendlyError(error)))
                    root.addView(spacer(this, 18))
                    root.addView(primaryButton(this, "重新加载") { load() })
                    root.addView(secondaryButton(this, "返回任务列表") { finish() })
                }
            }
        }
    }

    /**
     * Single rendering entry point for load; it passes straight to renderFocusedTask.
     */
    private fun render(item: JSONObject) = renderFocusedTask(item)

    /**
     * Rebuilds the screen from the task JSON and the local capture rows, and is called again after
     * either expand toggle. It also resends the prompter activation silently, recreates both
     * panels (discarding any inspection panel shown before), starts upload reconciliation and
     * restores a capture requested by the intent once.
     */
    private fun renderFocusedTask(item: JSONObject) {
        task = item
        activatePrompter(false)
        qualityRules = item.optJSONObject("quality_rules") ?: JSONObject()
        root.removeAllViews()

        // normalizedPlan guarantees at least one slot, so getJSONObject(nextIndex) below always
        // has an element.
        val shotPlan = normalizedPlan(item.optJSONArray("shot_plan"))
        val uploaded = uploadedSlots(item, shotPlan.length())
        val localRows = captureStore.forShot(shotId)

        // First slot that is neither uploaded on the server nor already on its way there.
        val pendingIndex = (0 until shotPlan.length()).firstOrNull { index ->
            val usage = "shot_${index + 1}"
            val local = localRows.filter { it.optString("usage") == usage }.maxByOrNull { it.optLong("created_at") }
            index !in uploaded && local?.optString("status") !in setOf("uploaded", "queued", "uploading", "cloud_processing")
        }
        val nextIndex = pendingIndex ?: 0
        val slot = shotPlan.getJSONObject(nextIndex)
        // A slot counts as received if the server lists it or if any local row for it is uploaded,
        // not only the newest row.
        val uploadedCount = (0 until shotPlan.length()).count { index ->
            index in uploaded || localRows.any { it.optString("usage") == "shot_${index + 1}" && it.optString("status") == "uploaded" }
        }
        val isComplete = pendingIndex == null
        val name = slot.optString("name", "镜头 ${nextIndex + 1}")
        // A missing duration defaults to 8 seconds, and anything below 3 is raised to 3; for
        // example, 2 becomes 3.
        val duration = slot.optInt("duration_seconds", 8).coerceAtLeast(3)

        root.addView(labelText(this, item.optString("code", "当前任务")))
        root.addView(spacer(this, 5))
        root.addView(heading(this, item.optString("topic"), 24f))
        root.addView(spacer(this, 10))
        root.addView(bodyText(this, "01 拍摄  →  02 回看  →  03 上传", 13f))
        root.addView(spacer(this, 10))
        root.addView(
            compactStatus(
                this,
                "镜头 ${nextIndex + 1} / ${shotPlan.length()}",
                "云端已收到 $uploadedCount / ${shotPlan.length()}",
                !isComplete && uploadedCount == 0,
            ),
        )

        // isComplete means no slot is pending, but some slots may still be queued or uploading.
        // That is why a second heading is shown when uploadedCount is below the slot count.
        root.addView(card(this) {
            addView(labelText(this@TaskActivity, if (isComplete) "本条已拍齐" else "现在拍这个", 0xFFB74B39.toInt()))
            addView(spacer(this@TaskActivity, 8))
            if (isComplete) {
                addView(heading(this@TaskActivity, if (uploadedCount == shotPlan.length()) "全部镜头已上传" else "已拍齐，仍在上传", 22f))
                addView(spacer(this@TaskActivity, 8))
                addView(bodyText(this@TaskActivity, "收工前请查看素材和上传状态，确认全部镜头云端已收到。上传失败可重试，请保留手机原片。", 15f))
            } else {
                addView(heading(this@TaskActivity, name, 22f))
                addView(spacer(this@TaskActivity, 9))
                addView(bodyText(this@TaskActivity, slot.optString("guide", "按提示稳定拍摄。"), 16f).apply {
                    setTextColor(0xFF182022.toInt())
                    setLineSpacing(0f, 1.25f)
                })
                addView(spacer(this@TaskActivity, 9))
                addView(pill(this@TaskActivity, "建议录制约 $duration 秒", true))
                addView(spacer(this@TaskActivity, 15))
                addView(primaryButton(this@TaskActivity, "开始拍摄") { startCapture(nextIndex, slot) })
                // The picker callback has no slot context, so this action sets the slot index and
                // name before launching it.
                addView(secondaryButton(this@TaskActivity, "从相册选择已拍视频") {
                    activeSlotIndex = nextIndex
                    activeSlotName = name
                    pickerLauncher.launch(arrayOf("video/*"))
                })
            }
        })

        root.addView(
            secondaryButton(this, "发送稿件到另一台提词器") {
                activatePrompter(true)
            },
        )
        // New panels are created on every render. showSelectionPanel and renderLocalCaptures fill
        // them, and showSelectionPanel returns early if no render has happened yet.
        selectionPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(selectionPanel)
        localCapturesPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(localCapturesPanel)
        // Rows still in the recorded or failed state are counted as awaiting a quality check.
        val uncheckedCount = localRows.count { it.optString("status") in setOf("recorded", "failed") }
        root.addView(compactStatus(this, "本条素材 ${localRows.size} 条", if (uncheckedCount > 0) "待质检 $uncheckedCount" else "状态正常", uncheckedCount > 0))
        if (localRows.isNotEmpty()) {
            root.addView(
                secondaryButton(this, if (showLocalCaptures) "收起素材" else "查看素材和上传状态") {
                    showLocalCaptures = !showLocalCaptures
                    renderFocusedTask(item)
                },
            )
        }
        if (showLocalCaptures) renderLocalCaptures(localRows)
        root.addView(
            secondaryButton(this, if (showAllSlots) "收起全部镜头" else "查看全部 ${shotPlan.length()} 个镜头") {
                showAllSlots = !showAllSlots
                renderFocusedTask(item)
            },
        )
        // Each slot card reflects the newest local row for that slot, chosen by created_at.
        if (showAllSlots) {
            root.addView(labelText(this, "全部镜头"))
            root.addView(spacer(this, 8))
            for (index in 0 until shotPlan.length()) {
                val slotData = shotPlan.getJSONObject(index)
                val latest = localRows.filter { it.optString("usage") == "shot_${index + 1}" }.maxByOrNull { it.optLong("created_at") }
                renderSlot(index, slotData, index in uploaded, latest)
            }
        }
        // Runs after the views exist. If it changes any state it calls load, which renders again
        // and reconciles the rows read at that point.
        reconcileUploadStates(localRows)
        // The intent's capture id is cleared before use, so later renders do not reopen it. It is
        // honoured only if the stored record belongs to this shot, and the post defers the restore
        // until the current render finishes.
        if (requestedCaptureId.isNotBlank()) {
            val capture = captureStore.find(requestedCaptureId)
            requestedCaptureId = ""
            if (capture != null && capture.optString("shot_id") == shotId) {
                root.post { restoreCapture(capture) }
            }
        }
    }

    /**
     * Returns the server plan unchanged when it has entries. A null or empty array becomes a
     * single 45-second full-take slot.
     */
    private fun normalizedPlan(source: JSONArray?): JSONArray {
        if (source != null && source.length() > 0) return source
        return JSONArray().put(
            JSONObject()
                .put("name", "完整口播")
                .put("guide", "手机竖屏固定，人物看镜头完整念完开场钩子和正文。")
                .put("duration_seconds", 45),
        )
    }

    /**
     * Converts the uploaded_usages strings into slot indices through CaptureProgress, passing the
     * slot count along; a missing array gives an empty list.
     */
    private fun uploadedSlots(item: JSONObject, total: Int): Set<Int> {
        val usages = item.optJSONArray("uploaded_usages") ?: JSONArray()
        return CaptureProgress.uploadedSlots(
            List(usages.length()) { index -> usages.optString(index) },
            total,
        )
    }

    /**
     * Returns a label and whether the pill shows as complete. Server completion wins over any
     * local status, only uploaded counts as complete, and an empty or unknown status means the
     * slot is not yet shot.
     */
    private fun slotState(serverCompleted: Boolean, localStatus: String): Pair<String, Boolean> = when {
        serverCompleted || localStatus == "uploaded" -> "已上传" to true
        localStatus == "uploading" -> "上传中" to false
        localStatus == "cloud_processing" -> "云端校验中" to false
        localStatus == "queued" -> "等待上传" to false
        localStatus == "recorded" -> "已拍待传" to false
        localStatus == "failed" -> "上传失败" to false
        else -> "待拍" to false
    }

    /**
     * The action buttons depend on the newest local row's status. Recorded or failed rows can be
     * inspected again, in-flight rows scroll to the captures panel, and any other status starts a
     * capture; every card also offers the picker.
     */
    private fun renderSlot(index: Int, slot: JSONObject, serverCompleted: Boolean, localRecord: JSONObject?) {
        val name = slot.optString("name", "镜头 ${index + 1}")
        val guide = slot.optString("guide", "按照提示稳定拍摄。")
        val duration = slot.optInt("duration_seconds", 8).coerceAtLeast(3)
        val localStatus = localRecord?.optString("status").orEmpty()
        val (stateText, complete) = slotState(serverCompleted, localStatus)
        root.addView(card(this) {
            addView(LinearLayout(this@TaskActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(labelText(this@TaskActivity, "镜头 ${index + 1}"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(pill(this@TaskActivity, stateText, complete))
            })
            addView(spacer(this@TaskActivity, 8))
            addView(heading(this@TaskActivity, name, 19f))
            addView(spacer(this@TaskActivity, 8))
            addView(bodyText(this@TaskActivity, guide))
            addView(spacer(this@TaskActivity, 8))
            addView(bodyText(this@TaskActivity, "建议拍摄约 $duration 秒", 13f))
            addView(spacer(this@TaskActivity, 14))
            when (localStatus) {
                "failed", "recorded" -> {
                    addView(primaryButton(this@TaskActivity, "质检并上传已拍视频") { localRecord?.let(::restoreCapture) })
                    addView(secondaryButton(this@TaskActivity, "重新拍摄一个版本") { startCapture(index, slot) })
                }
                "uploading", "queued", "cloud_processing" -> {
                    // localCapturesPanel is lateinit, hence this check. The panel stays empty
                    // unless the captures list is expanded.
                    addView(primaryButton(this@TaskActivity, "查看上传状态") { if (::localCapturesPanel.isInitialized) scrollToView(localCapturesPanel) })
                    addView(secondaryButton(this@TaskActivity, "补拍一个新版本") { startCapture(index, slot) })
                }
                else -> addView(primaryButton(this@TaskActivity, if (stateText == "已上传") "补拍一个新版本" else "拍摄这个镜头") { startCapture(index, slot) })
            }
            addView(secondaryButton(this@TaskActivity, "从相册选择") {
                activeSlotIndex = index
                activeSlotName = name
                pickerLauncher.launch(arrayOf("video/*"))
            })
        })
    }

    /**
     * Lists every local row with its status label, and uploading rows show the stored progress
     * percentage. Every card can preview or delete its video; only recorded or failed rows get a
     * re-check button.
     */
    private fun renderLocalCaptures(rows: List<JSONObject>) {
        localCapturesPanel.removeAllViews()
        localCapturesPanel.addView(spacer(this, 8))
        localCapturesPanel.addView(labelText(this, "本机素材与上传状态"))
        localCapturesPanel.addView(spacer(this, 8))
        if (rows.isEmpty()) {
            localCapturesPanel.addView(card(this) {
                addView(bodyText(this@TaskActivity, "还没有本机拍摄记录。完成第一个镜头后会显示在这里。"))
            })
            return
        }
        rows.forEach { row ->
            val status = row.optString("status")
            val label = when (status) {
                "uploading" -> "上传中 ${row.optInt("progress")}%"
                "uploaded" -> "云端已收到"
                "cloud_processing" -> "云端校验中"
                "queued" -> "等待上传"
                "recorded" -> "已拍摄 · 未上传"
                "failed" -> "上传失败"
                else -> "待处理"
            }
            localCapturesPanel.addView(card(this) {
                addView(LinearLayout(this@TaskActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(heading(this@TaskActivity, row.optString("slot_name", "拍摄素材"), 17f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(pill(this@TaskActivity, label, status == "uploaded"))
                })
                addView(spacer(this@TaskActivity, 7))
                val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(row.optLong("created_at")))
                // Converts bytes to mebibytes; for example, 5_242_880 bytes prints as 5.0 MB, and
                // a missing size prints 0.0.
                val sizeMb = row.optLong("size_bytes") / 1024.0 / 1024.0
                addView(bodyText(this@TaskActivity, "$time · %.1f MB".format(sizeMb), 13f))
                row.optString("error").takeIf { it.isNotBlank() }?.let {
                    addView(spacer(this@TaskActivity, 6))
                    addView(bodyText(this@TaskActivity, it, 13f).apply { setTextColor(0xFFB74B39.toInt()) })
                }
                addView(spacer(this@TaskActivity, 10))
                addView(secondaryButton(this@TaskActivity, "查看这条视频") { previewUri(Uri.parse(row.getString("uri"))) })
                if (status == "recorded" || status == "failed") {
                    addView(primaryButton(this@TaskActivity, "重新检查并上传") { restoreCapture(row) })
                }
                addView(
                    secondaryButton(
                        this@TaskActivity,
                        if (status == "uploaded") "仅删除手机本地文件" else "删除这条本机素材",
                    ) {
                        confirmDeleteCapture(row)
                    },
                )
            })
        }
    }

    private fun scrollToView(view: View) {
        // Posted so that layout has assigned view.top. The scroll target is offset by 18 dp and
        // clamped at zero, so the view lands slightly below the top edge.
        scrollView.post {
            scrollView.smoothScrollTo(0, (view.top - dp(this, 18)).coerceAtLeast(0))
        }
    }

    /**
     * Re-enters the inspection flow for a stored row by restoring its slot index, name and record
     * id. inspectSelected then replaces selectedRecordId with the id returned by
     * captureStore.record.
     */
    private fun restoreCapture(record: JSONObject) {
        val usage = record.optString("usage")
        // The usage shot_3 gives index 2. shot_0 gives -1, which is clamped to 0, and a usage that
        // does not match shot_<digits> also falls back to 0.
        val slotIndex = Regex("shot_(\\d+)").matchEntire(usage)?.groupValues?.getOrNull(1)
            ?.toIntOrNull()
            ?.minus(1)
            ?.coerceAtLeast(0)
            ?: 0
        activeSlotIndex = slotIndex
        activeSlotName = record.optString("slot_name", "当前镜头")
        selectedRecordId = record.optString("id")
        inspectSelected(Uri.parse(record.getString("uri")))
    }

    private fun confirmDeleteCapture(record: JSONObject) {
        val id = record.getString("id")
        // Re-reads the record from the store, so the in-flight check sees the current status
        // rather than the row captured when the card was drawn. A record that is already gone ends
        // the method silently.
        val current = captureStore.find(id) ?: return
        if (current.optString("status") in setOf("queued", "uploading", "cloud_processing")) {
            AlertDialog.Builder(this)
                .setTitle("素材正在上传或校验")
                .setMessage("请等上传完成后再删除手机原片，避免中断上传。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        val uploaded = record.optString("status") == "uploaded"
        AlertDialog.Builder(this)
            .setTitle("删除手机里的这条视频？")
            .setMessage(if (uploaded) "云端已经收到，不会删除工作室素材库中的文件。" else "这条视频尚未确认上传，删除后无法从APP恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ ->
                runCatching { contentResolver.delete(Uri.parse(record.getString("uri")), null, null) }
                captureStore.remove(record.getString("id"))
                load()
            }
            .show()
    }

    private fun startCapture(index: Int, slot: JSONObject) {
        activeSlotIndex = index
        activeSlotName = slot.optString("name", "镜头 ${index + 1}")
        // Stamped before launching, so onResume can recover the recording if no result comes back.
        captureStartedAt = System.currentTimeMillis()
        // Slot names containing any of these keywords set prefer_front, and in that case the
        // prompter activation is also resent silently.
        val preferFront = activeSlotName.contains("口播") || activeSlotName.contains("出镜") || activeSlotName.contains("结尾")
        if (preferFront) {
            activatePrompter(false)
        }
        cameraLauncher.launch(
            Intent(this, CameraActivity::class.java)
                .putExtra("prompt_title", activeSlotName)
                .putExtra("shooting_guide", slot.optString("guide"))
                .putExtra("prefer_front", preferFront)
                .putExtra("duration_seconds", slot.optInt("duration_seconds", 8))
                .putExtra("shot_id", shotId)
                .putExtra("usage", "shot_${index + 1}")
                .putExtra("slot_name", activeSlotName),
        )
    }

    private fun activatePrompter(showConfirmation: Boolean) {
        // Posts this shot as the active prompter script. With showConfirmation false the result is
        // ignored; otherwise a success or error dialog is shown on the UI thread.
        ApiClient(this).post("mobile/prompter/active", JSONObject().put("shot_id", shotId)) {
            if (!showConfirmation) return@post
            runOnUiThread {
                it.onSuccess {
                    AlertDialog.Builder(this)
                        .setTitle("已发送到提词器")
                        .setMessage("另一台手机使用同一账号进入提词器模式后，会自动显示当前稿件。")
                        .setPositiveButton("知道了", null)
                        .show()
                }
                it.onFailure { error ->
                    AlertDialog.Builder(this)
                        .setTitle("发送失败")
                        .setMessage(ApiClient.friendlyError(error))
                        .setPositiveButton("知道了", null)
                        .show()
                }
            }
        }
    }

    /**
     * Registers the video for the active slot in the capture store, clears acceptance and runs the
     * quality check off the main thread. Any exception from the checker becomes a failing report.
     * A failing report offers to reshoot the same slot or to accept anyway, and accepting saves
     * the quality result with an extra true flag.
     */
    private fun inspectSelected(uri: Uri) {
        selected = uri
        val usage = "shot_${activeSlotIndex + 1}"
        // openAssetFileDescriptor may return null or throw; both cases fall through to a size of
        // 0.
        val inputSize = runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: 0L
        selectedRecordId = captureStore.record(shotId, usage, activeSlotName.ifBlank { "镜头 ${activeSlotIndex + 1}" }, uri, inputSize)
        qualityAccepted = false
        showSelectionPanel("正在检查清晰度、方向、时长和声音…", false)
        thread {
            val report = runCatching { MaterialQualityChecker.inspect(this, uri, qualityRules) }
                .getOrElse {
                    LocalQualityReport(false, listOf("素材无法读取，请重新拍摄。"), 0, 0, 0, false)
                }
            runOnUiThread {
                // A report for a video that is no longer selected is dropped.
                if (selected != uri) return@runOnUiThread
                qualityAccepted = report.passed
                // The pass flag is stored before the panel is updated, so the stored record
                // matches what the upload button allows.
                captureStore.saveQuality(selectedRecordId, report, report.passed)
                showSelectionPanel(report.summary(), true)
                if (!report.passed) {
                    AlertDialog.Builder(this)
                        .setTitle("质检未通过")
                        .setMessage(report.summary() + "\n\n视频已保存在手机中，尚未上传。")
                        .setNegativeButton("返回重拍") { _, _ ->
                            startCapture(activeSlotIndex, taskPlanAt(activeSlotIndex))
                        }
                        .setPositiveButton("仍然使用") { _, _ ->
                            qualityAccepted = true
                            captureStore.saveQuality(selectedRecordId, report, true, true)
                            showSelectionPanel(report.summary() + "\n已确认仍然使用。", true)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Looks the slot up in the current task's normalized plan. An index out of range gives a
     * minimal slot carrying the active name.
     */
    private fun taskPlanAt(index: Int): JSONObject =
        normalizedPlan(task.optJSONArray("shot_plan")).optJSONObject(index)
            ?: JSONObject().put("name", activeSlotName).put("guide", "稳定拍摄")

    /**
     * Replaces the panel content and scrolls to it. With ready false only the status text shows,
     * so no upload button exists while a check is running, and the button stays disabled until
     * qualityAccepted is true.
     */
    private fun showSelectionPanel(statusText: String, ready: Boolean) {
        if (!::selectionPanel.isInitialized) return
        selectionPanel.removeAllViews()
        selectionPanel.addView(card(this) {
            addView(labelText(this@TaskActivity, "待上传 · ${activeSlotName.ifBlank { "当前镜头" }}"))
            addView(spacer(this@TaskActivity, 8))
            materialStatus = bodyText(this@TaskActivity, statusText, 14f)
            addView(materialStatus)
            if (ready) {
                addView(spacer(this@TaskActivity, 14))
                addView(secondaryButton(this@TaskActivity, "查看刚拍的视频") { previewSelected() })
                addView(primaryButton(this@TaskActivity, if (qualityAccepted) "确认上传这条视频" else "请先处理质检问题") { if (qualityAccepted) queueSelectedUpload() }.apply { isEnabled = qualityAccepted })
                addView(bodyText(this@TaskActivity, "只有点击确认后才会上传；上传后仍保留手机原视频。", 13f))
            }
        })
        scrollToView(selectionPanel)
    }

    private fun previewSelected() {
        selected?.let(::previewUri)
    }

    private fun previewUri(uri: Uri) {
        // Hands the Uri to any video viewer with a temporary read grant.
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    /**
     * Enqueues the selected video under the current record id and slot usage; the last argument
     * tells UploadQueue whether the stored record is in the failed state. Acceptance is cleared so
     * a second tap does nothing, and the reload 700 ms later redraws the screen with the new
     * status.
     */
    private fun queueSelectedUpload() {
        val uri = selected ?: return
        val id = selectedRecordId
        val usage = "shot_${activeSlotIndex + 1}"
        val record = captureStore.find(id)
        UploadQueue.enqueue(this, id, uri, shotId, usage, record?.optString("status") == "failed")
        qualityAccepted = false
        materialStatus.text = "已确认，正在安全上传。现在可以继续拍摄其他镜头。"
        root.postDelayed({ load() }, 700)
    }

    private fun reconcileUploadStates(rows: List<JSONObject>) {
        // Only in-flight rows that carry a work_id are checked.
        val candidates = rows.filter { it.optString("status") in setOf("queued", "uploading", "cloud_processing") && it.optString("work_id").isNotBlank() }
        if (candidates.isEmpty()) return
        // Sync local upload states with the WorkManager jobs behind them.
        thread {
            val workManager = WorkManager.getInstance(this)
            var changed = false
            candidates.forEach { row ->
                val previous = row.optString("status")
                // The lookup blocks, which is why it runs on a worker thread. A lookup that
                // throws, including one with an unparsable work_id, gives null, and null is
                // treated as failed.
                val info = runCatching { workManager.getWorkInfoById(UUID.fromString(row.getString("work_id"))).get() }.getOrNull()
                val nextStatus = when (info?.state) {
                    WorkInfo.State.SUCCEEDED -> "uploaded"
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED, null -> "failed"
                    // A RUNNING job keeps cloud_processing if that status is already set;
                    // otherwise it becomes uploading, so a queued row moves to uploading.
                    WorkInfo.State.RUNNING -> if (previous == "cloud_processing") "cloud_processing" else "uploading"
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> "queued"
                }
                if (nextStatus != previous) {
                    changed = true
                    // Progress is set to 100 on success and passed as null otherwise. The error
                    // text is replaced on failure; other states keep the existing message.
                    captureStore.update(
                        row.getString("id"),
                        nextStatus,
                        if (nextStatus == "uploaded") 100 else null,
                        if (nextStatus == "failed") "上传任务已中断，视频仍保留在手机中，可重新上传。" else row.optString("error"),
                    )
                }
            }
            // A single load runs after all rows are processed, not one per change.
            if (changed) runOnUiThread { load() }
        }
    }
}
