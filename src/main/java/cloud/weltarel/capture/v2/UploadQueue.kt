/*
 * Schedules one WorkManager upload job per capture and keeps the local capture record in step with
 * it. `enqueue` first checks the stored status and returns the existing work id when the capture
 * is already in flight or done; otherwise it builds a network-constrained request, marks the
 * capture confirmed and queued with the new work id in `LocalCaptureStore`, then submits it as
 * unique work named after the capture. `resumeConfirmedFailures` pushes every confirmed failure
 * back through `enqueue` with `replace` set.
 */
package cloud.weltarel.capture.v2

import android.content.Context
import android.net.Uri

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONException

object UploadQueue {

    /**
     * Locks on the object so the read of the stored status and the write of the new work id cannot
     * interleave between two callers in this process.
     */
    @Synchronized
    fun enqueue(
        context: Context,
        captureId: String,
        uri: Uri,
        shotId: String,
        usage: String,
        replace: Boolean = false,
    ): UUID {
        val store = LocalCaptureStore(context)
        val existing = store.find(captureId)
        // Already queued or done: reuse the stored work id if it parses.
        if (!replace && existing?.optString("status") in setOf("queued", "uploading", "cloud_processing", "uploaded")) {
            // A missing or malformed `work_id` makes `UUID.fromString` throw, which is swallowed
            // here so a fresh request is built instead.
            runCatching { UUID.fromString(existing?.optString("work_id")) }.getOrNull()?.let { return it }
        }
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(
                Data.Builder()
                    .put("uri", uri.toString())
                    .put("shot_id", shotId)
                    .put("usage", usage)
                    .put("capture_id", captureId)
                    .put("account_key", SessionStore(context).accountKey)
                    .build()
            )
            .addTag("capture-upload")
            .addTag("capture-$captureId")
            .build()
        // The capture is marked confirmed and queued before the work is submitted, so the store
        // already reflects the queued state when the worker starts.
        store.markUploadConfirmed(captureId)
        val workId = request.id
        store.update(captureId, "queued", 0, workId = workId.toString())
        // The unique name matches the per-capture tag; REPLACE cancels any existing job for this
        // capture, KEEP leaves one in place.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "capture-$captureId",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
        return workId
    }

    /**
     * `getString` throws when a failure record lacks any of the four fields; records already
     * re-enqueued before that stay queued.
     */
    @Throws(JSONException::class)
    fun resumeConfirmedFailures(context: Context): Int {
        val failures = LocalCaptureStore(context).confirmedFailures()
        failures.forEach {
            enqueue(
                context = context,
                captureId = it.getString("id"),
                uri = Uri.parse(it.getString("uri")),
                shotId = it.getString("shot_id"),
                usage = it.getString("usage"),
                replace = true,
            )
        }
        return failures.size
    }
}
