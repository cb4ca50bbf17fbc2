/*
 * Tests the upload center opened from the workbench: retrying a failed upload, and taking in a
 * camera video that MediaStore holds but LocalCaptureStore does not.
 */
package cloud.weltarel.capture.v2

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadCenterTest : AppHarness() {
    @Test
    fun aFailedUploadIsRetriedAndItsNewStatusShows() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        val store = LocalCaptureStore(context)
        val id = store.record("s-bake-1", "shot_2", "切面特写", video("cut.mp4"), 4096)
        store.update(id, "failed", error = "网络中断")
        main.tap("刷新任务和上传状态")
        // After the refresh, the one failed take makes this button's count 1.
        main.waitUntilShows("质检并确认上传（1）")
        main.tap("质检并确认上传（1）")
        val center = follow(main, UploadCenterActivity::class.java)
        assertTrue(center.shows("需要重试") && center.shows("网络中断"))
        center.tap("重新上传")
        center.waitUntilShows("云端已收到")
        assertEquals("uploaded", store.find(id)!!.getString("status"))
    }

    @Test
    fun anUnregisteredCameraVideoIsRecoveredIntoAShotAndOpensItsTask() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        // Only the file carrying this account's key prefix counts as unregistered. The file with
        // the other key is ignored, so exactly 1 is reported.
        video("HYY_${SessionStore(context).accountKey.take(12)}_1797000000000.mp4")
        video("HYY_0123456789ab_1797000000000.mp4")
        main.tap("查看今日素材")
        val center = follow(main, UploadCenterActivity::class.java)
        assertTrue(center.shows("发现 1 条尚未进入上传流程"))
        center.tap("归入任务并进行质检")
        waitFor("the shot list") { dialogShows("B02 · 姜饼人装饰") }
        (dialogs().last() as AlertDialog).listView.performItemClick(null, 1, 1)
        follow(center, TaskActivity::class.java).waitUntilShows("本条素材 1 条")
        assertEquals("s-bake-2", captures().single().getString("shot_id"))
        // Once the video is filed under a shot, the center finds no unregistered videos left.
        center.waitUntilShows("没有发现漏登记视频。")
        center.tap("进入任务质检并上传")
        follow(center, TaskActivity::class.java).waitUntilShows("确认上传这条视频")
    }
}
