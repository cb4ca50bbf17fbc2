/*
 * Keeps a per-account list of capture records as one JSON array string in SharedPreferences, and
 * lets a lifecycle owner react when that list changes. Every public read and write takes the
 * shared lock, reads the whole array, works on it and, for writes, commits the whole array back,
 * so two calls never interleave their read-modify-write. Rows are found by their generated id,
 * except in record, which matches on shot and uri.
 */
package cloud.weltarel.capture.v2

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class LocalCaptureStore(context: Context) {
    /**
     * The preferences file name ends with the account key, so each account gets its own array of
     * rows.
     */
    private val prefs = context.getSharedPreferences("hyy_captures_${SessionStore(context).accountKey}", Context.MODE_PRIVATE)

    // SharedPreferences listeners are weakly referenced; the lifecycle observer keeps
    // a strong reference to the listener until ON_DESTROY.
    fun observe(owner: LifecycleOwner, onChange: () -> Unit) {
        // Only a change to the records key reaches onChange; other keys in the same file are
        // ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY) onChange()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) prefs.unregisterOnSharedPreferenceChangeListener(listener)
        })
    }

    fun record(shotId: String, usage: String, slotName: String, uri: Uri, sizeBytes: Long): String = synchronized(lock) {
        val rows = readRows()
        // A repeat call for the same shot and uri reuses that row, so recording one file twice
        // gives one row and the same returned id.
        val existing = rows.firstOrNull { it.optString("shot_id") == shotId && it.optString("uri") == uri.toString() }
        val id = existing?.optString("id").orEmpty().ifBlank { UUID.randomUUID().toString() }
        // On reuse, the existing row is changed in place and keeps its status, created_at and
        // progress; a new row starts as recorded, with progress 0 and the current time.
        val row = (existing ?: JSONObject())
            .put("id", id)
            .put("shot_id", shotId)
            .put("usage", usage)
            .put("slot_name", slotName)
            .put("uri", uri.toString())
            .put("size_bytes", sizeBytes)
            .put("status", existing?.optString("status").orEmpty().ifBlank { STATUS_RECORDED })
            .put("created_at", existing?.optLong("created_at")?.takeIf { it > 0 } ?: System.currentTimeMillis())
            .put("progress", existing?.optInt("progress", 0) ?: 0)
        // Only a new row is appended; a reused one is already in the list.
        if (existing == null) rows.add(row)
        writeRows(rows)
        id
    }

    fun update(id: String, status: String, progress: Int? = null, error: String = "", workId: String? = null) = synchronized(lock) {
        val rows = readRows()
        val row = rows.firstOrNull { it.optString("id") == id }
        if (row != null) {
            row.put("status", status)
            // Progress is clamped, so 150 is stored as 100 and -5 as 0; null leaves the stored
            // value alone.
            if (progress != null) row.put("progress", progress.coerceIn(0, 100))
            // error is always written, so a call without it clears any earlier message.
            row.put("error", error)
            workId?.let { row.put("work_id", it) }
            row.put("updated_at", System.currentTimeMillis())
        }
        writeRows(rows)
    }

    fun saveQuality(id: String, report: LocalQualityReport, accepted: Boolean, overridden: Boolean = false) = synchronized(lock) {
        val rows = readRows(); val row = rows.firstOrNull { it.optString("id") == id }
        if (row != null) {
            // Replaces any earlier quality object with a snapshot of the report.
            row.put("quality", JSONObject()
                .put("passed", report.passed).put("duration_ms", report.durationMs).put("width", report.width)
                .put("height", report.height).put("has_audio", report.hasAudio).put("warnings", JSONArray(report.warnings)))
            row.put("quality_accepted", accepted).put("quality_overridden", overridden)
                .put("quality_checked_at", System.currentTimeMillis()).put("updated_at", System.currentTimeMillis())
        }
        writeRows(rows)
    }

    fun markUploadConfirmed(id: String) = synchronized(lock) {
        val rows = readRows(); val row = rows.firstOrNull { it.optString("id") == id }
        row?.put("upload_confirmed", true)?.put("upload_confirmed_at", System.currentTimeMillis())?.put("updated_at", System.currentTimeMillis())
        writeRows(rows)
    }

    fun saveChecksum(id: String, sha256: String) = synchronized(lock) {
        val rows = readRows(); val row = rows.firstOrNull { it.optString("id") == id }
        row?.put("sha256", sha256)?.put("updated_at", System.currentTimeMillis()); writeRows(rows)
    }

    // Rows are returned as deep copies so callers cannot change the stored ones.
    @Throws(JSONException::class)
    fun confirmedFailures(): List<JSONObject> = synchronized(lock) {
        // Only rows that markUploadConfirmed has flagged and that are also in failed status are
        // returned.
        readRows().filter { it.optBoolean("upload_confirmed") && it.optString("status") == STATUS_FAILED }
            .map { JSONObject(it.toString()) }
    }

    fun forShot(shotId: String): List<JSONObject> = synchronized(lock) {
        // Newest first by created_at; rows without it count as 0 and sort last.
        readRows().filter { it.optString("shot_id") == shotId }.sortedByDescending { it.optLong("created_at") }
            .map { JSONObject(it.toString()) }
    }

    fun all(): List<JSONObject> = synchronized(lock) {
        readRows().sortedByDescending { it.optLong("created_at") }.map { JSONObject(it.toString()) }
    }

    fun containsUri(uri: Uri): Boolean = synchronized(lock) { readRows().any { it.optString("uri") == uri.toString() } }

    fun find(id: String): JSONObject? = synchronized(lock) {
        readRows().firstOrNull { it.optString("id") == id }?.let { JSONObject(it.toString()) }
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites it.
     */
    fun remove(id: String) = synchronized(lock) { writeRows(readRows().filter { it.optString("id") != id }) }

    private fun readRows(): MutableList<JSONObject> {
        // A missing key parses as an empty array, and an unparseable string also yields an empty
        // list, so the next write replaces it.
        val array = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        // Elements that are not JSON objects are dropped here, so they are gone after the next
        // write.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.toMutableList()
    }

    private fun writeRows(rows: List<JSONObject>) {
        val array = JSONArray(); rows.forEach { array.put(it) }
        // Synchronous commit; a failed write throws instead of being lost silently.
        if (!prefs.edit().putString(KEY, array.toString()).commit()) {
            error("LOCAL_CAPTURE_STATE_WRITE_FAILED")
        }
    }

    companion object {
        private const val KEY = "records"
        const val STATUS_RECORDED = "recorded"
        const val STATUS_QUEUED = "queued"
        const val STATUS_UPLOADING = "uploading"
        const val STATUS_UPLOADED = "uploaded"
        const val STATUS_CLOUD_PROCESSING = "cloud_processing"
        const val STATUS_FAILED = "failed"
        /**
         * The lock lives in the companion, so every instance shares it, across all accounts.
         */
        private val lock = Any()
    }
}
