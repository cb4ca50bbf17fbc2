package cloud.weltarel.capture.v2

import android.content.Intent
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
        waitFor("the upload", 15) { captures().single().optString("status") == "uploaded" }

        val shot = cloud("GET", "mobile/shots/s-bake-1", token = cloudToken("solo01"))
        assertEquals("[\"shot_1\"]", shot.getJSONArray("uploaded_usages").toString())
        assertTrue(captures().single().optString("sha256").length == 64)
    }
}
