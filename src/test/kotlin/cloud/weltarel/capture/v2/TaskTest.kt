/*
 * Tests TaskActivity for a single shot: slot progress and server counts, keeping a gallery video
 * that fails the check, deleting local takes, and rechecking a take whose video is gone. Tests
 * fill LocalCaptureStore directly, open the activity by shot_id and wait for text that shows the
 * load has finished.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskTest : AppHarness() {
    @Test
    fun aShotTaskShowsItsSlotsTheNextSlotAndWhatTheServerHasReceived() {
        signedIn("studio01")
        val task = open(TaskActivity::class.java, "shot_id" to "s-tea-1")
        task.waitUntilShows("开场口播")
        // s-tea-1 has two slots and nothing uploaded. s-home-1 already has its one slot on the
        // server, so it shows as complete.
        assertTrue(task.shows("镜头 1 / 2") && task.shows("云端已收到 0 / 2") && task.shows("本条素材 0 条"))
        task.tap("查看全部 2 个镜头")
        assertTrue(task.shows("制作过程") && task.shows("拍店员冲泡乌龙茶底，手部入镜。"))
        val done = open(TaskActivity::class.java, "shot_id" to "s-home-1")
        done.waitUntilShows("全部镜头已上传")
        assertTrue(done.shows("云端已收到 1 / 1"))
    }

    @Test
    fun aGalleryTakeThatFailsTheQualityCheckCanStillBeUsed() {
        signedIn("studio01")
        val task = open(TaskActivity::class.java, "shot_id" to "s-tea-1")
        task.waitUntilShows("开场口播")
        task.tap("从相册选择已拍视频")
        // The picked 1920×1080 clip is landscape, which breaks only the portrait rule.
        answer(task, Intent().setData(video("landscape.mp4", width = 1920, height = 1080)))
        tapInDialog("仍然使用")
        task.waitUntilShows("已确认仍然使用。")
        assertTrue(task.shows("请竖屏拍摄：当前视频是横屏。"))
        val quality = captures().single()
        // Choosing to use it anyway marks the capture both accepted and overridden, and the upload
        // button stays enabled.
        assertTrue(quality.getBoolean("quality_accepted") && quality.getBoolean("quality_overridden"))
        assertTrue(views(task.window.decorView).filterIsInstance<android.widget.Button>().single { it.text == "确认上传这条视频" }.isEnabled)
    }

    @Test
    fun aLocalTakeIsDeletedOnlyWhileItIsNotUploading() {
        signedIn("studio01")
        val store = LocalCaptureStore(context)
        val recorded = video("kept.mp4")
        store.record("s-tea-1", "shot_1", "开场口播", recorded, 4096)
        // The pause makes the two record times differ. The list then shows the uploading take
        // first, so delete index 0 hits it and index 1 hits the recorded take.
        Thread.sleep(5)
        val uploading = store.record("s-tea-1", "shot_2", "制作过程", video("sending.mp4"), 4096)
        store.update(uploading, "uploading", 40)
        val task = open(TaskActivity::class.java, "shot_id" to "s-tea-1")
        task.waitUntilShows("本条素材 2 条")
        task.tap("查看素材和上传状态")
        task.tap("删除这条本机素材", 0)
        // Deleting the uploading take is refused with a dialog. The recorded take goes only after
        // the deletion is confirmed.
        waitFor("the refusal") { dialogShows("素材正在上传或校验") }
        tapInDialog("知道了")
        task.tap("删除这条本机素材", 1)
        tapInDialog("确认删除")
        assertEquals(listOf(uploading), captures().map { it.getString("id") })
        // Deleting the take also removes its video row from MediaStore, not just the stored
        // record.
        assertFalse(context.contentResolver.query(recorded, arrayOf(MediaStore.Video.Media._ID), null, null, null)!!.use { it.count > 0 })
    }

    @Test
    fun aLocalTakeWhoseVideoWasRemovedFailsItsRecheck() {
        signedIn("studio01")
        // This is the same unreadable-video recheck as in SharedCaptureTest, reached here through
        // the task's material list.
        LocalCaptureStore(context).record("s-tea-1", "shot_1", "开场口播", removedVideo(), 4096)
        val task = open(TaskActivity::class.java, "shot_id" to "s-tea-1")
        task.waitUntilShows("本条素材 1 条")
        task.tap("查看素材和上传状态")
        task.tap("重新检查并上传")
        waitFor("the failed check") { dialogShows("素材无法读取，请重新拍摄。") }
    }
}
