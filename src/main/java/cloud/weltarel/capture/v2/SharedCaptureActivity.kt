/*
 * Loads a project's shared-material checklist from the API and shows one card per category,
 * followed by cards for shared captures already stored on the device. From any card the user can
 * record or pick a video, have it quality-checked, and queue it for upload. Records in
 * LocalCaptureStore are found by the payload's anchor_shot_id and a usage string made of "shared_"
 * plus the category code, cut to 40 characters; startCamera, inspect and queueSelectedUpload each
 * build that usage the same way. activeCategory, selected and selectedRecordId carry the current
 * choice from the camera or picker result, through the background check, to the upload button.
 * Every render rebuilds the whole view tree and reconciles local upload states with WorkManager,
 * which can trigger one more load.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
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

class SharedCaptureActivity : CaptureBaseActivity() {
    /**
     * The single column that load and render clear and refill; onCreate wraps it in scrollView.
     */
    private val root by lazy { column(this) }
    private lateinit var scrollView: ScrollView
    /**
     * Empty when the launching intent has no project_id extra; it goes into the API path as it is.
     */
    private val projectId by lazy { intent.getStringExtra("project_id").orEmpty() }
    /**
     * Last checklist response; empty until render runs, so anchor_shot_id reads as an empty string
     * and categories as an empty array before then.
     */
    private var payload: JSONObject = JSONObject()
    /**
     * Category that the next capture, check or upload is filed under; a card button, a retry
     * button or onResume sets it before startCamera or inspect reads its code and name.
     */
    private var activeCategory: JSONObject = JSONObject()
    /**
     * Wall-clock time of the last camera launch, or 0 when no camera session is pending; onResume
     * uses it as the lower bound when looking for a new local recording.
     */
    private var captureStartedAt: Long = 0L
    private var selected: Uri? = null
    /**
     * Id of the local record for the selected video; inspect overwrites it with the id returned by
     * captureStore.record.
     */
    private var selectedRecordId: String = ""
    /**
     * True once the current video passed the check or the user chose to use it anyway; it gates
     * the upload button and is reset by each inspect and after queuing.
     */
    private var qualityAccepted = false
    /**
     * Created at the end of render, so showSelection does nothing before the first successful
     * load.
     */
    private lateinit var selectionPanel: LinearLayout
    private lateinit var status: TextView

    private val captureStore by lazy { LocalCaptureStore(this) }

    /**
     * Only a result whose intent carries a data Uri is inspected; the capture_id extra is stored
     * first, but inspect then replaces it with the id from captureStore.record.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let {
            selectedRecordId = result.data?.getStringExtra("capture_id").orEmpty()
            inspect(it)
        }
    }

    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Persisting read access lets the stored uri be reopened later for preview, retry and
            // upload; if the provider refuses, the failure is ignored and the video is still
            // inspected.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            inspect(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scrollView = ScrollView(this).apply { addView(root) }
        setContentView(scrollView)
        load()
    }

    override fun onResume() {
        super.onResume()
        // A start time of 0 means no camera session is pending, so nothing is looked up.
        val startedAt = captureStartedAt
        if (startedAt <= 0L) return
        // Pick up a recording the camera saved locally since the capture was started.
        root.postDelayed({
            // Only records with status "recorded" created no earlier than one second before launch
            // match; for example, a launch at 100000 ms accepts records from 99000 ms on.
            val shotId = payload.optString("anchor_shot_id")
            val recorded = captureStore.forShot(shotId)
                .firstOrNull { it.optLong("created_at") >= startedAt - 1_000L && it.optString("status") == "recorded" }
            // Cleared whether or not a record is found, so a later resume does not search again.
            captureStartedAt = 0L
            // A record whose id already equals selectedRecordId is skipped so it is not inspected
            // twice; the category code is recovered from usage, and if no payload category has
            // that code, a minimal category is built from the code and slot_name.
            if (recorded != null && recorded.optString("id") != selectedRecordId) {
                val code = recorded.optString("usage").removePrefix("shared_")
                val categories = payload.optJSONArray("categories") ?: JSONArray()
                activeCategory = (0 until categories.length()).mapNotNull { categories.optJSONObject(it) }
                    .firstOrNull { it.optString("code") == code }
                    ?: JSONObject().put("code", code).put("name", recorded.optString("slot_name"))
                selectedRecordId = recorded.getString("id")
                inspect(Uri.parse(recorded.getString("uri")))
            }
        }, 300)
    }

    /**
     * Shows a loading title and fetches the checklist; both outcomes move to the UI thread before
     * touching views, and a failure shows the friendly error with reload and back buttons.
     */
    private fun load() {
        root.removeAllViews()
        root.addView(title("正在加载通用素材清单…"))
        ApiClient(this).get("mobile/projects/$projectId/shared-capture") { result ->
            result.onSuccess { runOnUiThread { render(it as JSONObject) } }
            result.onFailure {
                runOnUiThread {
                    root.removeAllViews()
                    root.addView(title("无法加载通用素材"))
                    root.addView(bodyText(ApiClient.friendlyError(it)))
                    root.addView(spacer(18))
                    root.addView(primaryButton("重新加载") { load() })
                    root.addView(secondaryButton("返回") { finish() })
                }
            }
        }
    }

    /**
     * Stores the response as payload and rebuilds the page; each category card's buttons set
     * activeCategory before starting the camera or picker, so the later result is filed under that
     * category.
     */
    private fun render(data: JSONObject) {
        payload = data
        root.removeAllViews()
        root.addView(labelText("${data.optString("client_name")} · 通用素材库"))
        root.addView(spacer(5))
        root.addView(heading("集中拍摄通用素材", 24f))
        root.addView(spacer(6))
        root.addView(bodyText("每类拍 1～3 条，后续视频可重复使用。", 14f))
        root.addView(spacer(14))
        val categories = data.optJSONArray("categories") ?: JSONArray()
        for (i in 0 until categories.length()) {
            val category = categories.getJSONObject(i)
            // upload_count only switches the label and button wording between a first shot and
            // another shot.
            val count = category.optInt("upload_count")
            root.addView(card {
                addView(labelText(if (count > 0) "已有 $count 条" else "建议拍摄"))
                addView(spacer(7))
                addView(heading(category.optString("name"), 19f))
                addView(spacer(7))
                addView(bodyText(category.optString("guide")))
                addView(spacer(12))
                addView(primaryButton(if (count > 0) "再拍一条" else "拍摄这个类别") {
                    activeCategory = category
                    startCamera()
                })
                addView(secondaryButton("从相册选择") {
                    activeCategory = category
                    pickerLauncher.launch(arrayOf("video/*"))
                })
            })
        }
        // Local record cards go between the category cards and selectionPanel; the panel is
        // created fresh here, so any earlier check result disappears on re-render.
        renderLocalSharedCaptures()
        selectionPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(selectionPanel)
    }

    private fun scrollToView(child: View) {
        // Posted so the scroll runs after layout has given the child its top; 18 dp of margin is
        // left above it, clamped at 0.
        scrollView.post { scrollView.smoothScrollTo(0, (child.top - dp(18)).coerceAtLeast(0)) }
    }

    /**
     * The timestamp is set before launch so onResume can find a recording made after this moment;
     * the duration defaults to 8 seconds when the category gives none.
     */
    private fun startCamera() {
        val shotId = payload.optString("anchor_shot_id")
        val usage = "shared_${activeCategory.optString("code")}".take(40)
        captureStartedAt = System.currentTimeMillis()
        cameraLauncher.launch(
            Intent(this, CameraActivity::class.java)
                .putExtra("prompt_title", activeCategory.optString("name"))
                .putExtra("shooting_guide", activeCategory.optString("guide"))
                .putExtra("prefer_front", false)
                .putExtra("duration_seconds", activeCategory.optInt("duration_seconds", 8))
                .putExtra("shot_id", shotId)
                .putExtra("usage", usage)
                .putExtra("slot_name", activeCategory.optString("name", "通用素材"))
        )
    }

    /**
     * Registers the uri as a local record first, so the video is tracked even if the check or
     * upload never finishes. The check then runs on a background thread with fixed rules: 3 to 90
     * seconds long, short edge of at least 720, vertical, audio optional.
     */
    private fun inspect(uri: Uri) {
        selected = uri
        qualityAccepted = false
        val shotId = payload.optString("anchor_shot_id")
        val usage = "shared_${activeCategory.optString("code")}".take(40)
        // A provider that gives no descriptor, or a file that can't be opened, records a size of 0.
        val sizeBytes = runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: 0L
        // This returned id is the one that saveQuality and queueSelectedUpload use later.
        selectedRecordId = captureStore.record(
            shotId = shotId,
            usage = usage,
            slotName = activeCategory.optString("name", "通用素材"),
            uri = uri,
            sizeBytes = sizeBytes,
        )
        // Upload controls stay hidden until the check finishes.
        showSelection("正在检查视频…", showUpload = false)
        val rules = JSONObject()
            .put("min_duration_ms", 3_000)
            .put("max_duration_ms", 90_000)
            .put("min_short_edge", 720)
            .put("require_vertical", true)
            .put("require_audio", false)
        thread {
            // Any exception from the checker becomes a failed report with a single
            // unreadable-material message and zero measurements.
            val report = runCatching { MaterialQualityChecker.inspect(this, uri, rules) }
                .getOrElse { LocalQualityReport(false, listOf("素材无法读取，请重新拍摄。"), 0L, 0, 0, false) }
            runOnUiThread {
                // A report for a video that is no longer selected is dropped.
                if (selected != uri) return@runOnUiThread
                qualityAccepted = report.passed
                // The stored acceptance matches report.passed unless the user overrides it in the
                // dialog below.
                captureStore.saveQuality(selectedRecordId, report, report.passed)
                showSelection(report.summary(), showUpload = true)
                // On failure the user can reshoot, which starts the camera again for the same
                // category, or accept anyway, which saves the report with overridden set and
                // enables the upload button.
                if (!report.passed) {
                    AlertDialog.Builder(this)
                        .setTitle("质检未通过")
                        .setMessage(report.summary() + "\n\n视频已保存在手机中，尚未上传。")
                        .setNegativeButton("返回重拍") { _, _ -> startCamera() }
                        .setPositiveButton("仍然使用") { _, _ ->
                            qualityAccepted = true
                            captureStore.saveQuality(selectedRecordId, report, true, overridden = true)
                            showSelection(report.summary() + "\n已确认仍然使用。", showUpload = true)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Replaces the panel content. status is reassigned each time, so queueSelectedUpload writes
     * into the newest card, and the upload button is disabled and its click ignored until
     * qualityAccepted is true.
     */
    private fun showSelection(message: String, showUpload: Boolean) {
        if (!::selectionPanel.isInitialized) return
        selectionPanel.removeAllViews()
        selectionPanel.addView(card {
            addView(labelText("质检结果 · ${activeCategory.optString("name")}"))
            addView(spacer(8))
            status = bodyText(message)
            addView(status)
            if (showUpload) {
                addView(spacer(14))
                addView(secondaryButton("预览") {
                    selected?.let {
                        // The read grant lets the external viewer open a content uri owned by this
                        // app or provider.
                        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(it, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                    }
                })
                addView(primaryButton(if (qualityAccepted) "确认上传到通用素材库" else "请先处理质检问题") {
                    if (qualityAccepted) queueSelectedUpload()
                }.apply { isEnabled = qualityAccepted })
                addView(bodyText("只有点击确认后才会上传。", 13f))
            }
        })
        scrollToView(selectionPanel)
    }

    /**
     * Lists every local record for the anchor shot whose usage starts with "shared_". Pending
     * counts every status except uploaded, so three rows with one uploaded show 1 uploaded and 2
     * pending.
     */
    private fun renderLocalSharedCaptures() {
        val shotId = payload.optString("anchor_shot_id")
        val rows = captureStore.forShot(shotId)
            .filter { it.optString("usage").startsWith("shared_") }
        // Reconciliation runs in the background; the counts below use the statuses as they are
        // now, and a changed status only appears after the reload it triggers.
        reconcileUploadStates(rows)
        val uploaded = rows.count { it.optString("status") == "uploaded" }
        val pending = rows.count { it.optString("status") != "uploaded" }
        root.addView(spacer(8))
        root.addView(card {
            addView(labelText("本机通用素材"))
            addView(spacer(7))
            addView(heading("已拍 ${rows.size} 条 · 已上传 $uploaded 条", 20f))
            addView(spacer(6))
            addView(bodyText("还有 $pending 条等待处理。每条素材都可以在上传前后查看。", 14f))
        })
        rows.forEach { record ->
            val status = record.optString("status")
            // Unknown statuses get a generic pending label; only the uploading label shows
            // progress.
            val label = when (status) {
                "uploaded" -> "云端已收到"
                "uploading" -> "上传中 ${record.optInt("progress")}%"
                "queued" -> "等待上传"
                "cloud_processing" -> "云端校验中"
                "failed" -> "上传失败"
                "recorded" -> "未上传"
                else -> "待处理"
            }
            root.addView(card {
                addView(labelText(label))
                addView(spacer(6))
                addView(heading(record.optString("slot_name", "通用素材"), 17f))
                addView(spacer(6))
                addView(bodyText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.optLong("created_at"))), 13f))
                val detail = record.optString("error")
                // A stored error, such as the interruption message set by reconcileUploadStates,
                // is shown in red.
                if (detail.isNotBlank()) addView(bodyText(detail, 13f).apply { setTextColor(0xFFB74B39.toInt()) })
                addView(spacer(10))
                addView(secondaryButton("查看这条视频") {
                    val uri = Uri.parse(record.getString("uri"))
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                })
                // Only recorded and failed records offer a retry, which resolves the category the
                // same way onResume does and inspects the stored uri again.
                if (status == "recorded" || status == "failed") {
                    addView(primaryButton("重新检查并上传") {
                        val code = record.optString("usage").removePrefix("shared_")
                        val categories = payload.optJSONArray("categories") ?: JSONArray()
                        activeCategory = (0 until categories.length()).mapNotNull { categories.optJSONObject(it) }
                            .firstOrNull { it.optString("code") == code }
                            ?: JSONObject().put("code", code).put("name", record.optString("slot_name"))
                        selectedRecordId = record.getString("id")
                        inspect(Uri.parse(record.getString("uri")))
                    })
                }
                addView(secondaryButton("删除本机这条视频") { confirmDeleteCapture(record) })
            })
        }
    }

    /**
     * The warning text depends on whether the record is uploaded. Confirming deletes the content
     * at the uri, ignores any failure, then removes the local record and reloads.
     */
    private fun confirmDeleteCapture(record: JSONObject) {
        val uploaded = record.optString("status") == "uploaded"
        AlertDialog.Builder(this)
            .setTitle("删除手机里的这条视频？")
            .setMessage(
                if (uploaded) "云端已经收到，删除不会影响工作室素材库。"
                else "这条视频尚未确认上传，删除后无法从 APP 恢复。"
            )
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ ->
                runCatching { contentResolver.delete(Uri.parse(record.getString("uri")), null, null) }
                captureStore.remove(record.getString("id"))
                load()
            }.show()
    }

    /**
     * Does nothing without a selection; a record whose stored status is failed is enqueued with
     * replace set.
     */
    private fun queueSelectedUpload() {
        val uri = selected ?: return
        val shotId = payload.optString("anchor_shot_id")
        val usage = "shared_${activeCategory.optString("code")}".take(40)
        val recordId = selectedRecordId
        val shouldRetry = captureStore.find(recordId)?.optString("status") == "failed"
        UploadQueue.enqueue(
            context = this,
            captureId = recordId,
            uri = uri,
            shotId = shotId,
            usage = usage,
            replace = shouldRetry,
        )
        // Reset so the current button cannot queue the same selection again before the reload.
        qualityAccepted = false
        status.text = "已确认，正在安全上传到客户通用素材库。"
        // Reloading after 700 ms rebuilds the page from the store so the new record state is
        // shown.
        root.postDelayed({ load() }, 700)
    }

    /**
     * Checks only rows that are queued, uploading or cloud_processing and have a work_id. Each
     * work state is mapped: SUCCEEDED becomes uploaded with progress 100; RUNNING keeps
     * cloud_processing or becomes uploading; ENQUEUED and BLOCKED become queued; FAILED,
     * CANCELLED, or work that cannot be found become failed.
     */
    private fun reconcileUploadStates(rows: List<JSONObject>) {
        val staleCandidates = rows.filter {
            it.optString("status") in setOf("queued", "uploading", "cloud_processing") &&
                it.optString("work_id").isNotBlank()
        }
        if (staleCandidates.isEmpty()) return
        thread {
            val manager = WorkManager.getInstance(this)
            var changed = false
            for (row in staleCandidates) {
                val previous = row.optString("status")
                val info = runCatching {
                    // get() blocks until WorkManager answers, which is why this loop runs on its
                    // own thread; a malformed UUID or a lookup failure yields null info.
                    manager.getWorkInfoById(UUID.fromString(row.getString("work_id"))).get()
                }.getOrNull()
                val next = when (info?.state) {
                    WorkInfo.State.SUCCEEDED -> "uploaded"
                    WorkInfo.State.RUNNING -> if (previous == "cloud_processing") "cloud_processing" else "uploading"
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> "queued"
                    WorkInfo.State.FAILED -> "failed"
                    WorkInfo.State.CANCELLED -> "failed"
                    null -> "failed"
                }
                if (next != previous) {
                    captureStore.update(
                        id = row.getString("id"),
                        status = next,
                        progress = if (next == "uploaded") 100 else null,
                        error = if (next == "failed") "上传任务已中断，视频仍保留在手机中，可以重新上传。" else row.optString("error"),
                    )
                    changed = true
                }
            }
            // load re-renders and calls this again; rows that already match their work state cause
            // no change, so the reloads stop.
            if (changed) runOnUiThread { load() }
        }
    }
}
