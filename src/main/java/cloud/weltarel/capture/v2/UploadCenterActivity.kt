/*
 * Shows the locally stored captures with their upload state and lets the user act on each, plus
 * videos in shared storage that match this account's file prefix but were never registered. Each
 * render clears the root column and rebuilds every card from LocalCaptureStore, so any state
 * change only needs another render call. WorkManager jobs tagged "capture-upload" are folded back
 * into record statuses by reconcile. A recovered video joins the flow once chooseShot registers it
 * against a shot from the "shots_json" extra, and it then drops out of the recovered list because
 * its URI is registered.
 */
package cloud.weltarel.capture.v2

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.text.DateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class UploadCenterActivity : CaptureBaseActivity() {
    /**
     * One MediaStore row from findUnregisteredVideos, carrying what the recovered card shows and
     * what registration needs.
     */
    private data class RecoveredVideo(
        val uri: Uri,
        val name: String,
        val sizeBytes: Long,
        val durationMs: Long,
        val width: Int,
        val height: Int
    )

    private val root by lazy { column(this) }
    private val captures by lazy { LocalCaptureStore(this) }
    /**
     * A missing or unparsable "shots_json" extra gives an empty array, which makes chooseShot show
     * its no-tasks dialog instead of a picker.
     */
    private val shots by lazy { runCatching { JSONArray(intent.getStringExtra("shots_json").orEmpty()) }.getOrElse { JSONArray() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(this).apply { addView(root) })
        // Rebuilding the column would jump the scroll view to the top, so the offset is saved
        // first and restored in a post, which runs after the new children have been laid out.
        captures.observe(this) {
            val scroll = root.parent as? ScrollView
            val y = scroll?.scrollY ?: 0
            render()
            scroll?.let { view -> view.post { view.scrollTo(0, y) } }
        }
        // Re-renders only when reconcile reports a changed status, so progress events that leave
        // every status unchanged do not rebuild the screen.
        WorkManager.getInstance(this).getWorkInfosByTagLiveData("capture-upload").observe(this) { works ->
            if (reconcile(works.orEmpty())) render()
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        root.removeAllViews()
        root.addView(secondaryButton(this, "返回拍摄任务") { finish() })
        root.addView(labelText(this, "当前账号 · 本机素材"))
        root.addView(spacer(this, 5))
        root.addView(heading(this, "拍摄与上传", 24f))
        root.addView(spacer(this, 10))

        val records = captures.all()
        if (records.isEmpty()) root.addView(card(this) {
            addView(heading(this@UploadCenterActivity, "第一段素材，从拍摄开始", 21f))
            addView(spacer(this@UploadCenterActivity, 10))
            addView(bodyText(this@UploadCenterActivity, "拍下的视频会先保存在手机。回看确认后，再上传到工作室。"))
            addView(spacer(this@UploadCenterActivity, 14))
            addView(primaryButton(this@UploadCenterActivity, "去拍摄") { finish() })
        })
        // Worked example: statuses uploaded, queued and failed give 3 local, 1 cloud, 1 in
        // progress and 1 pending, and the final flag is true because a failed record exists.
        root.addView(compactStatus(this,
            "本机 ${records.size} · 云端 ${records.count { it.optString("status") == "uploaded" }}",
            "上传中 ${records.count { it.optString("status") in setOf("queued", "uploading", "cloud_processing") }} · 待处理 ${records.count { it.optString("status") == "failed" }}",
            records.any { it.optString("status") == "failed" }))

        if (records.isNotEmpty()) {
            root.addView(labelText(this, "已登记素材"))
            root.addView(spacer(this, 8))
            records.forEach(::renderCapture)
        }

        // A failing MediaStore query, for example without media read permission, yields an empty
        // list, so the section shows its nothing-found message rather than crashing.
        val recovered = runCatching { findUnregisteredVideos() }.getOrDefault(emptyList())
        root.addView(spacer(this, 8))
        root.addView(labelText(this, "找回漏登记视频"))
        root.addView(spacer(this, 8))
        if (recovered.isEmpty()) root.addView(bodyText(this, "没有发现漏登记视频。", 13f))
        else {
            root.addView(card(this) {
                addView(heading(this@UploadCenterActivity, "发现 ${recovered.size} 条尚未进入上传流程", 19f))
                addView(spacer(this@UploadCenterActivity, 6))
                addView(bodyText(this@UploadCenterActivity, "视频仍安全保存在手机中。先归入对应任务并完成质检，只有你点击“确认上传”后才会上传。", 14f))
            })
            recovered.forEach(::renderRecovered)
        }
    }

    private fun renderCapture(record: JSONObject) {
        val status = record.optString("status")
        val label = when (status) {
            "uploaded" -> "云端已收到"
            "cloud_processing" -> "云端校验中"
            "uploading" -> "上传中 ${record.optInt("progress")}%"
            "queued" -> "等待上传"
            "recorded" -> "手机已保存"
            "failed" -> "需要重试"
            else -> "待处理"
        }
        root.addView(card(this) {
            val head = LinearLayout(this@UploadCenterActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            head.addView(heading(this@UploadCenterActivity, record.optString("slot_name", "拍摄素材"), 17f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            head.addView(pill(this@UploadCenterActivity, label, status == "uploaded"))
            addView(head)
            addView(spacer(this@UploadCenterActivity, 7))
            val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.optLong("created_at")))
            // Size is shown in binary megabytes, so 5,242,880 bytes prints as 5.0 MB.
            addView(bodyText(this@UploadCenterActivity, String.format("$time · %.1f MB", record.optLong("size_bytes") / 1024.0 / 1024.0), 13f))
            val error = record.optString("error")
            if (error.isNotBlank()) {
                addView(spacer(this@UploadCenterActivity, 5))
                addView(bodyText(this@UploadCenterActivity, error, 13f).also { it.setTextColor(0xffb74b39.toInt()) })
            }
            addView(spacer(this@UploadCenterActivity, 10))
            addView(secondaryButton(this@UploadCenterActivity, "查看视频") { preview(Uri.parse(record.getString("uri"))) })
            // Only recorded captures get a button that opens TaskActivity with both the shot and
            // capture ids, and only failed ones get a retry; every other status offers only the
            // preview.
            when (status) {
                "recorded" -> addView(primaryButton(this@UploadCenterActivity, "进入任务质检并上传") {
                    startActivity(Intent(this@UploadCenterActivity, TaskActivity::class.java)
                        .putExtra("shot_id", record.getString("shot_id"))
                        .putExtra("capture_id", record.getString("id")))
                })
                "failed" -> addView(primaryButton(this@UploadCenterActivity, "重新上传") { retry(record) })
            }
        })
    }

    private fun renderRecovered(video: RecoveredVideo) {
        root.addView(card(this) {
            addView(heading(this@UploadCenterActivity, video.name, 17f))
            addView(spacer(this@UploadCenterActivity, 6))
            // Duration uses integer division, so 65,900 ms shows as 65 seconds.
            addView(bodyText(this@UploadCenterActivity, String.format("${video.durationMs / 1000}秒 · ${video.width}×${video.height} · %.1f MB", video.sizeBytes / 1024.0 / 1024.0), 13f))
            addView(spacer(this@UploadCenterActivity, 10))
            addView(secondaryButton(this@UploadCenterActivity, "查看视频") { preview(video.uri) })
            addView(primaryButton(this@UploadCenterActivity, "归入任务并进行质检") { chooseShot(video) })
        })
    }

    private fun chooseShot(video: RecoveredVideo) {
        if (shots.length() == 0) {
            AlertDialog.Builder(this).setTitle("没有可选任务").setMessage("请返回拍摄计划刷新任务后再试。").setPositiveButton("知道了", null).show()
            return
        }
        // Labels follow the array order, so the index the dialog reports maps straight back to the
        // same shot object.
        val labels = Array(shots.length()) { index -> shots.getJSONObject(index).let { "${it.optString("code")} · ${it.optString("topic")}" } }
        AlertDialog.Builder(this)
            .setTitle("这条视频属于哪个任务？")
            .setItems(labels) { _, index ->
                val shot = shots.getJSONObject(index)
                // The slot is "recovered_" plus a 13-digit millisecond time, 23 characters, so
                // take(40) leaves it unchanged.
                val slot = "recovered_${System.currentTimeMillis()}".take(40)
                // After this the video's URI is in the store, so the next findUnregisteredVideos
                // call no longer lists it.
                val id = captures.record(shot.getString("id"), slot, "找回素材 · ${shot.optString("code")}", video.uri, video.sizeBytes)
                // check throws IllegalStateException if the store returns a blank id, so
                // TaskActivity is never opened for a capture that was not registered.
                check(id.isNotBlank())
                startActivity(Intent(this, TaskActivity::class.java).putExtra("shot_id", shot.getString("id")))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun retry(record: JSONObject) {
        // The same capture id, URI, shot and usage are queued again; the render that follows
        // reflects whatever status the queue has written by then.
        UploadQueue.enqueue(this, record.getString("id"), Uri.parse(record.getString("uri")), record.getString("shot_id"), record.getString("usage"), true)
        render()
    }

    private fun preview(uri: Uri) {
        // The read grant lets the external player open a content URI it could not otherwise read.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun findUnregisteredVideos(): List<RecoveredVideo> {
        // Registration is matched by the URI's string form, so a stored URI only counts if it
        // matches the string that ContentUris builds from the collection and the row id.
        val registered = captures.all().map { it.optString("uri") }.toSet()
        val found = ArrayList<RecoveredVideo>()
        val projection = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DATE_ADDED)
        // Only videos from the last 14 days named with this account's prefix
        val cutoff = System.currentTimeMillis() / 1000 - 14 * 24 * 60 * 60
        // DATE_ADDED is in seconds, which is why the cutoff divides milliseconds by 1000; in LIKE
        // each underscore matches any single character and % matches any run, and results come
        // newest first.
        contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? AND ${MediaStore.Video.Media.DATE_ADDED} >= ?", arrayOf("HYY_${SessionStore(this).accountKey.take(12)}_%", cutoff.toString()), "${MediaStore.Video.Media.DATE_ADDED} DESC")?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val widthCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
            val heightCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
            while (cursor.moveToNext()) {
                val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idCol))
                if (uri.toString() !in registered) found.add(RecoveredVideo(uri, cursor.getString(nameCol), cursor.getLong(sizeCol), cursor.getLong(durationCol), cursor.getInt(widthCol), cursor.getInt(heightCol)))
            }
        }
        return found
    }

    private fun reconcile(works: List<WorkInfo>): Boolean {
        // Work ids are UUIDs, keyed by their string form to match the stored "work_id"; records
        // without a known job are skipped.
        val byId = works.associateBy { it.id.toString() }
        var changed = false
        captures.all().forEach { item ->
            val info = byId[item.optString("work_id")] ?: return@forEach
            val current = item.optString("status")
            // RUNNING keeps "cloud_processing" rather than stepping back to "uploading"; ENQUEUED
            // and BLOCKED fall into "queued".
            val next = when (info.state) {
                WorkInfo.State.SUCCEEDED -> "uploaded"
                WorkInfo.State.RUNNING -> if (current == "cloud_processing") current else "uploading"
                WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> "failed"
                else -> "queued"
            }
            if (next != current) {
                // Progress is set to 100 only for uploaded; a failure keeps any existing error
                // text and otherwise stores a default message.
                captures.update(item.getString("id"), next, if (next == "uploaded") 100 else null, if (next == "failed") item.optString("error").ifBlank { "上传中断，视频仍保存在手机中。" } else item.optString("error"))
                changed = true
            }
        }
        return changed
    }
}
