/*
 * Tests the general-footage screen of project p-bake-dec. A camera take is uploaded into its
 * category, and a stored take whose video has been removed fails when it is checked again.
 */
package cloud.weltarel.capture.v2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedCaptureTest : AppHarness() {
    @Test
    fun generalFootageIsRecordedCheckedAndUploadedIntoItsCategory() {
        signedIn("solo01")
        val shared = open(SharedCaptureActivity::class.java, "project_id" to "p-bake-dec")
        shared.waitUntilShows("出炉画面")
        shared.tap("拍摄这个类别")
        recordWithCamera(shared, bytes = 6000)
        shared.waitUntilShows("确认上传到通用素材库")
        shared.tap("确认上传到通用素材库")
        waitFor("the upload") { captures().single().optString("status") == "uploaded" }
        // The usage is the category key shared_oven, and the server raises the upload count of the
        // first category to 1.
        assertEquals("shared_oven", captures().single().getString("usage"))
        val categories = cloud("GET", "mobile/projects/p-bake-dec/shared-capture", token = cloudToken("solo01")).getJSONArray("categories")
        assertEquals(1, categories.getJSONObject(0).getInt("upload_count"))
    }

    @Test
    fun aLocalTakeWhoseVideoWasRemovedFailsItsRecheck() {
        signedIn("solo01")
        // The record points at a removed video, so the recheck cannot read it and shows the
        // unreadable-material dialog instead of uploading.
        LocalCaptureStore(context).record("s-bake-1", "shared_oven", "出炉画面", removedVideo(), 4096)
        val shared = open(SharedCaptureActivity::class.java, "project_id" to "p-bake-dec")
        shared.waitUntilShows("重新检查并上传")
        shared.tap("重新检查并上传")
        waitFor("the failed check") { dialogShows("素材无法读取，请重新拍摄。") }
    }
}
