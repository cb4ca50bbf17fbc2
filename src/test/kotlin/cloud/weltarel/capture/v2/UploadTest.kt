/*
 * Tests background uploads through UploadQueue. A confirmed gallery take ends as uploaded with a
 * 64-character SHA-256, and three failure cases end as the worker maps them. The saved resumable
 * sessions in hyy_upload_state are keyed by the hashCode of shot id, underscore and URI, so a
 * session can be planted before enqueueing.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppHarness() {
    @Test
    fun aConfirmedTakeUploadsInTheBackgroundAndTheServerCountsIt() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        main.tap("开始这条拍摄")
        val task = follow(main, TaskActivity::class.java)
        task.waitUntilShows("口播开场")
        task.tap("从相册选择已拍视频")
        answer(task, Intent().setData(video("take.mp4", bytes = 1_500_000)))
        task.waitUntilShows("确认上传这条视频")
        task.tap("确认上传这条视频")
        // The 1,500,000-byte file is given a longer wait than the other checks.
        waitFor("the upload", 60) { captures().single().optString("status") == "uploaded" }
        val shot = cloud("GET", "mobile/shots/s-bake-1", token = cloudToken("solo01"))
        // The server now lists shot_1 as received for s-bake-1.
        assertEquals("[\"shot_1\"]", shot.getJSONArray("uploaded_usages").toString())
        assertTrue(captures().single().optString("sha256").length == 64)
    }

    @Test
    fun aVanishedSessionARejectedChecksumAndASignedOutAccountEndAsTheWorkerSays() {
        signedIn("solo01")
        val resume = context.getSharedPreferences("hyy_upload_state", android.content.Context.MODE_PRIVATE)
        val store = LocalCaptureStore(context)
        fun queue(name: String, session: String? = null): String {
            val uri = video(name)
            // The key is built the same way as the worker's own, so the worker resumes this
            // session instead of opening a new one.
            if (session != null) resume.edit().putString("s-bake-2_$uri".hashCode().toString(), session).commit()
            val id = store.record("s-bake-2", "shot_1", "手部特写", uri, 4096)
            UploadQueue.enqueue(context, id, uri, "s-bake-2", "shot_1")
            return id
        }
        val gone = queue("gone.mp4", session = "a-session-the-server-dropped")
        // This real session is opened with a checksum the 4096-byte file cannot match, so the
        // server rejects the upload with CHECKSUM_MISMATCH.
        val wrongChecksum = cloud("POST", "uploads/resumable-sessions", JSONObject().put("size_bytes", 4096).put("sha256", "0".repeat(64))
            .put("shot_id", "s-bake-2").put("usage", "shot_1"), cloudToken("solo01")).getString("session_id")
        val rejected = queue("rejected.mp4", session = wrongChecksum)
        waitFor("the retry and the rejection") {
            store.find(gone)?.optString("error") == "网络中断，等待自动重试" && store.find(rejected)?.optString("status") == "failed"
        }
        // The session the server dropped is removed from the saved state. The take returns to
        // queued for an automatic retry instead of failing.
        assertEquals("queued", store.find(gone)!!.getString("status"))
        assertTrue(resume.all.values.none { it == "a-session-the-server-dropped" })
        assertEquals("云端校验失败：CHECKSUM_MISMATCH", store.find(rejected)!!.getString("error"))
        // With a token the server has revoked, the upload fails with the expired-login message,
        // and s-bake-2 ends with no uploaded usages.
        SessionStore(context).token = "a-token-the-server-revoked"
        val signedOut = queue("signed-out.mp4")
        waitFor("the sign-out failure") { store.find(signedOut)?.optString("status") == "failed" }
        assertEquals("登录已过期，请重新登录后在“今日素材”中重试上传", store.find(signedOut)!!.getString("error"))
        assertEquals("[]", cloud("GET", "mobile/shots/s-bake-2", token = cloudToken("solo01")).getJSONArray("uploaded_usages").toString())
    }
}
