/*
 * Tests that a take recorded through the system video camera is registered in LocalCaptureStore
 * and reaches the quality check. Each test opens task s-bake-1, taps record and answers the camera
 * request through recordWithCamera with a byte count and result code, then reads the store through
 * captures().
 */
package cloud.weltarel.capture.v2

import android.app.Activity
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraTest : AppHarness() {
    @Test
    fun aTakeRecordedWithTheCameraIsRegisteredAndReachesTheQualityCheck() {
        signedIn("solo01")
        val task = open(TaskActivity::class.java, "shot_id" to "s-bake-1")
        task.waitUntilShows("口播开场")
        task.tap("开始拍摄")
        val camera = recordWithCamera(task, bytes = 8192)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        // The capture intent must ask for facing 1, the value Android uses for the front camera.
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        task.waitUntilShows("基础格式检查通过。请回放确认画面清晰、口播完整且人声可听清，再上传。")
        val take = captures().single()
        // The stored size is the string "8192", the same byte count the camera answer wrote.
        assertEquals(listOf("shot_1", "recorded", "8192"), listOf(take.getString("usage"), take.getString("status"), take.getString("size_bytes")))
        val name = context.contentResolver.query(android.net.Uri.parse(take.getString("uri")), arrayOf(MediaStore.Video.Media.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        // The display name must be HYY_ plus the first 12 characters of the account key and end in
        // .mp4. UploadCenterTest relies on this prefix to find unregistered videos.
        assertTrue(name, name.startsWith("HYY_${SessionStore(context).accountKey.take(12)}_") && name.endsWith(".mp4"))
    }

    @Test
    fun anInterruptedRecordingKeepsItsPartAndACancelledOneLeavesNothing() {
        signedIn("solo01")
        val task = open(TaskActivity::class.java, "shot_id" to "s-bake-1")
        task.waitUntilShows("口播开场")
        task.tap("开始拍摄")
        // A cancelled result with zero bytes leaves no capture. One with 2048 bytes raises a
        // dialog whose check button keeps the partial take.
        recordWithCamera(task, bytes = 0, resultCode = Activity.RESULT_CANCELED)
        assertTrue(captures().isEmpty())
        task.tap("开始拍摄")
        recordWithCamera(task, bytes = 2048, resultCode = Activity.RESULT_CANCELED)
        tapInDialog("检查视频")
        assertEquals(1, captures().size)
        task.waitUntilShows("确认上传这条视频")
    }
}
