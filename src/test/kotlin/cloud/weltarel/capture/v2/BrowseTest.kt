/*
 * Robolectric tests that walk MainActivity from the client list into a plan's shot list and back,
 * and check the offline fallback. Every check rests on visible text, so the order of taps and back
 * presses decides which screen each assertion sees.
 */
package cloud.weltarel.capture.v2

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppHarness() {
    @Test
    fun clientsPlansAndShotsWithBackSteppingUpAndTheLastPlanReopening() {
        val main = startSignedIn("studio01", "蓝山家居")
        // Index 1 picks the second client's plan button. That client has more than one plan, so a
        // plan list appears instead of a shot list.
        main.tap("查看拍摄计划", 1)
        main.waitUntilShows("1 月新品预告")
        assertTrue(main.shows("12 月样板间") && main.shows("已完成 1 / 1 条"))
        main.tap("开始拍摄")
        main.waitUntilShows("新品沙发预告")
        // A shot with no code still lists in full.
        main.tap("查看全部 1 条任务")
        assertTrue(main.shows("全部任务"))
        // Each back press steps up one level: first from shots to plans, then from plans to
        // clients.
        main.onBackPressedDispatcher.onBackPressed()
        main.waitUntilShows("12 月样板间")
        main.onBackPressedDispatcher.onBackPressed()
        main.waitUntilShows("青禾茶饮")
        // A client with one plan opens that plan directly.
        main.tap("查看拍摄计划", 0)
        main.waitUntilShows("冬季新品：桂花乌龙")
        // A freshly built MainActivity lands on the same plan, so the last opened plan outlives
        // the activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().waitUntilShows("冬季新品：桂花乌龙")
    }

    @Test
    fun anAccountWithOneClientAndOnePlanOpensItsShotsDirectly() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        assertTrue(main.shows("圣诞季拍摄"))
    }

    @Test
    fun backFromTheOnlyClientsPlansShowsTheClientList() {
        val main = startSignedIn("home01", "1 月新品预告")
        main.onBackPressedDispatcher.onBackPressed()
        main.waitUntilShows("查看拍摄计划")
    }

    @Test
    fun withTheServerUnreachableTheShotListAndTheTaskComeFromTheCache() {
        val main = startSignedIn("solo01", "圣诞树根蛋糕")
        main.tap("开始这条拍摄")
        follow(main, TaskActivity::class.java).waitUntilShows("口播开场")
        // Only s-bake-1's task was opened while the server was up. With the server gone, that task
        // comes from the cache, while s-bake-2 has nothing cached and shows the connection error.
        stopServer()
        main.tap("刷新任务和上传状态")
        main.waitUntilShows("离线任务列表")
        assertTrue(main.shows("圣诞树根蛋糕"))
        val offline = open(TaskActivity::class.java, "shot_id" to "s-bake-1")
        offline.waitUntilShows("正在使用已缓存任务")
        assertTrue(offline.shows("口播开场"))
        open(TaskActivity::class.java, "shot_id" to "s-bake-2").waitUntilShows("暂时无法连接云端服务器")
    }
}
