/*
 * Uploads one local video through a resumable multipart session inside a WorkManager worker, then
 * waits for the cloud job that processes it. doWork checks the account, measures and hashes the
 * file, then reuses or opens a session. The session id is kept in shared preferences under a key
 * built from the shot and URI. The worker PUTs only the parts the server has not recorded,
 * completes the session and polls the job. Progress is mirrored to LocalCaptureStore and to a
 * foreground notification. Every request first passes ensureActiveAccount, so a logout or account
 * switch mid-upload ends as a login failure rather than a retry.
 */
package cloud.weltarel.capture.v2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.IOException
import java.security.MessageDigest

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink

import org.json.JSONObject

class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val client = CloudHttp.client(context, readTimeoutSeconds = 120, writeTimeoutSeconds = 300)
    private val store = SessionStore(context)
    /**
     * Maps an upload key to its resumable session id; the entry outlives retries so an interrupted
     * upload resumes the same session.
     */
    private val state = context.getSharedPreferences("hyy_upload_state", Context.MODE_PRIVATE)
    private val captures = LocalCaptureStore(context)
    /**
     * Set once per run from the store; ensureActiveAccount re-reads the store to detect a change.
     */
    private var uploadToken: String = ""

    override fun doWork(): Result {
        // A missing token or a different account fails outright, without retry and before any
        // capture status is touched.
        if (store.token.isBlank() || inputData.getString("account_key") != store.accountKey) return Result.failure()
        uploadToken = store.token
        val uri = inputData.getString("uri")?.let(Uri::parse) ?: return Result.failure()
        val shotId = inputData.getString("shot_id") ?: return Result.failure()
        val usage = inputData.getString("usage") ?: "candidate"
        val captureId = inputData.getString("capture_id").orEmpty()
        // If foreground promotion fails, the error is ignored and the upload continues.
        runCatching { setForegroundAsync(foregroundInfo(captureId, 0)).get() }
        val size = runCatching {
            // A null descriptor yields null and fails the capture; an unknown length of -1 is
            // caught by the size check below.
            applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()
            ?: return failed(captureId, "无法读取本机视频，请检查原片是否被删除或访问权限是否失效")
        if (size <= 0) return failed(captureId, "本机视频大小异常")
        // Reads the whole file once before any network call.
        val sha = runCatching { sha256(uri) }.getOrNull() ?: return failed(captureId, "无法校验本机视频完整性")
        if (captureId.isNotBlank()) captures.saveChecksum(captureId, sha)
        // The same shot and URI give the same key across retries, so a retried run finds its
        // stored session.
        val key = "${shotId}_$uri".hashCode().toString()
        if (captureId.isNotBlank()) captures.update(captureId, "uploading", 1)
        return try {
            var sessionId = state.getString(key, "").orEmpty()
            if (sessionId.isBlank()) {
                val body = JSONObject()
                    .put("filename", "capture-${System.currentTimeMillis()}.mp4")
                    .put("mime_type", "video/mp4")
                    .put("kind", "video")
                    .put("size_bytes", size)
                    .put("sha256", sha)
                    .put("shot_id", shotId)
                    .put("usage", usage)
                // The new id is stored before any part is sent.
                sessionId = postJson("${store.baseUrl}uploads/resumable-sessions", body).getString("session_id")
                state.edit().putString(key, sessionId).apply()
            }
            // The server's list of uploaded parts decides what remains; part numbers are 1-based,
            // matching the loop.
            val session = getJson("${store.baseUrl}uploads/resumable-sessions/$sessionId")
            val partSize = session.getLong("part_size_bytes")
            val partCount = session.getInt("part_count")
            val uploaded = session.getJSONArray("uploaded_parts")
            val done = (0 until uploaded.length()).map { uploaded.getInt(it) }.toSet()
            for (part in 1..partCount) {
                if (part in done) continue
                val offset = (part - 1L) * partSize
                // The last part may be short, e.g. size 250, partSize 100, partCount 3: part 3
                // starts at 200 with length min(100, 50) = 50.
                val length = minOf(partSize, size - offset)
                putPart("${store.baseUrl}uploads/resumable-sessions/$sessionId/parts/$part", uri, offset, length)
                if (captureId.isNotBlank()) {
                    // Transfer progress stays within 1..95, e.g. part 2 of 3 gives 190 / 3 = 63,
                    // and part 1 of 200 gives 0, raised to 1.
                    val transferred = (part * 95 / maxOf(partCount, 1)).coerceAtLeast(1)
                    captures.update(captureId, "uploading", transferred)
                    runCatching { setForegroundAsync(foregroundInfo(captureId, transferred)).get() }
                }
            }
            val completed = postJson("${store.baseUrl}uploads/resumable-sessions/$sessionId/complete", JSONObject())
            // The empty string clears any earlier error text while the cloud job runs at 98.
            if (captureId.isNotBlank()) captures.update(captureId, "cloud_processing", 98, "")
            awaitCloudProcessing(completed.getString("job_id"))
            // The key is removed only after the job completes, so a polling timeout retries
            // against the same session.
            state.edit().remove(key).apply()
            if (captureId.isNotBlank()) captures.update(captureId, "uploaded", 100)
            Result.success()
        } catch (error: Exception) {
            // A stopped worker returns without updating the capture.
            if (isStopped) return Result.failure()
            if (error is UploadHttpException && error.statusCode == 410) {
                // The resumable session is gone on the server; forget its id
                // so the next attempt opens a new one.
                state.edit().remove(key).commit()
            }
            when {
                // Also catches the 401 thrown by ensureActiveAccount.
                error is UploadHttpException && error.statusCode in setOf(401, 403) ->
                    failed(captureId, "登录已过期，请重新登录后在“今日素材”中重试上传")
                error is UploadProcessingException ->
                    failed(captureId, "云端校验失败：${error.message}")
                // runAttemptCount starts at 0, so the first twelve runs that hit other errors
                // retry, and the thirteenth marks the capture failed.
                runAttemptCount < 12 -> {
                    if (captureId.isNotBlank()) {
                        captures.update(captureId, "queued", error = "网络中断，等待自动重试")
                    }
                    Result.retry()
                }
                else -> failed(captureId, error.message ?: "上传失败")
            }
        }
    }

    /**
     * Upload-complete only means the object reached storage. Polls the cloud
     * job until it completes, so the local capture stays in
     * {@code cloud_processing} until then; a failed job is reported with its
     * error code.
     */
    private fun awaitCloudProcessing(jobId: String) {
        // At most 40 polls with 3 s between them, about two minutes plus request time.
        repeat(40) {
            val job = getJson("${store.baseUrl}jobs/$jobId")
            // Any state other than completed or failed keeps polling.
            when (job.optString("state")) {
                "completed" -> return
                "failed" -> throw UploadProcessingException(
                    job.optString("error_code").ifBlank { "CLOUD_PROCESSING_FAILED" }
                )
            }
            Thread.sleep(3_000)
        }
        // As a plain IOException this takes the retry branch in doWork and keeps the stored
        // session.
        throw IOException("云端仍在校验素材，稍后自动继续确认")
    }

    private fun sha256(uri: Uri): String {
        val digest = MessageDigest.getInstance("SHA-256")
        applicationContext.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val length = input.read(buffer)
                if (length < 0) break
                // Reads of zero bytes are skipped; only -1 ends the loop.
                if (length > 0) digest.update(buffer, 0, length)
            }
        } ?: throw IOException("cannot open upload source")
        // Each byte becomes two lowercase hex digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun foregroundInfo(captureId: String, progress: Int): ForegroundInfo {
        val notifications = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "视频上传",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持大视频在后台安全上传"
            setShowBadge(false)
        }
        notifications.createNotificationChannel(channel)
        // The request code comes from the capture id, so each capture gets its own PendingIntent.
        val openApp = PendingIntent.getActivity(
            applicationContext,
            captureId.hashCode(),
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("海游游正在上传视频")
            .setContentText(if (progress > 0) "已上传 $progress%" else "正在准备安全上传")
            .setProgress(100, progress, progress <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .build()
        // Ids fall in 23000..27095; the same capture keeps one notification across updates.
        val id = NOTIFICATION_BASE_ID + (captureId.hashCode() and 0x0fff)
        // The typed constructor with the data-sync service type is used only on API 29 and above.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, notification)
        }
    }

    /**
     * Without a capture id, this only returns failure.
     */
    private fun failed(captureId: String, message: String): Result {
        if (captureId.isNotBlank()) captures.update(captureId, "failed", error = message)
        return Result.failure()
    }

    private fun putPart(url: String, uri: Uri, offset: Long, length: Long) {
        ensureActiveAccount()
        // Streams straight from the content URI; each writeTo opens a fresh stream and seeks to
        // the offset, so a repeated write sends the same bytes.
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                applicationContext.contentResolver.openInputStream(uri)!!.use { input ->
                    var skipped = 0L
                    // skip may move fewer bytes than asked, so this loops; a step of zero or less
                    // means the offset cannot be reached.
                    while (skipped < offset) {
                        val moved = input.skip(offset - skipped)
                        if (moved <= 0) throw IOException("cannot seek upload source")
                        skipped += moved
                    }
                    val buffer = ByteArray(256 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        // Checked on every buffer, so a logout aborts in the middle of a part.
                        ensureActiveAccount()
                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        // The source is shorter than the declared length.
                        if (read < 0) throw IOException("upload source ended early")
                        sink.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
        }
        val request = Request.Builder().url(url).header("Authorization", "Bearer $uploadToken").put(body).build()
        client.newCall(request).execute().use {
            // The server's response body goes into the message.
            if (!it.isSuccessful) throw UploadHttpException(it.code, "part upload ${it.code}: ${it.body?.string()}")
        }
    }

    private fun getJson(url: String): JSONObject {
        ensureActiveAccount()
        return executeJson(Request.Builder().url(url).header("Authorization", "Bearer $uploadToken").get().build())
    }

    private fun postJson(url: String, body: JSONObject): JSONObject {
        ensureActiveAccount()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $uploadToken").post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return executeJson(request)
    }

    /**
     * Non-2xx throws with its status; a successful but non-JSON or empty body makes JSONObject
     * throw, which doWork treats as a retryable error.
     */
    private fun executeJson(request: Request): JSONObject =
        client.newCall(request).execute().use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw UploadHttpException(it.code, "${it.code}: $text")
            JSONObject(text)
        }

    private fun ensureActiveAccount() {
        if (isStopped || store.token.isBlank() || inputData.getString("account_key") != store.accountKey) {
            // This synthetic 401 routes into doWork's login-expired failure.
            throw UploadHttpException(401, "上传已暂停，请重新登录原账号后继续")
        }
    }

    /**
     * Both types extend IOException; this one carries the HTTP status that doWork branches on.
     */
    private class UploadHttpException(val statusCode: Int, message: String) : IOException(message)
    /**
     * Its message is the job's error code, shown in the failure text.
     */
    private class UploadProcessingException(message: String) : IOException(message)

    companion object {
        private const val CHANNEL_ID = "weltarel_video_upload"
        private const val NOTIFICATION_BASE_ID = 23_000
    }
}
