/*
 * Checks the workbench for solo01's single plan: the upload progress, the full task list, and the
 * buttons that open a shot guide, general footage and the upload center.
 */
package cloud.weltarel.capture.v2

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkbenchTest : AppHarness() {
    @Test
    fun theWorkbenchShowsProgressAndOpensAShotTheGeneralFootageAndTheUploadCenter() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        assertTrue(main.shows("已上传 0 / 2 条") && main.shows("开始这条拍摄"))
        main.tap("查看全部 2 条任务")
        assertTrue(main.shows("姜饼人装饰"))
        // Index 1 opens the second shot's guide, the one showing 手部特写.
        main.tap("查看拍摄指引", 1)
        follow(main, TaskActivity::class.java).waitUntilShows("手部特写")
        main.tap("补拍场地、产品等通用素材")
        follow(main, SharedCaptureActivity::class.java).waitUntilShows("出炉画面")
        main.tap("查看今日素材")
        follow(main, UploadCenterActivity::class.java).waitUntilShows("第一段素材，从拍摄开始")
    }
}
