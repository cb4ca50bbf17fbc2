/*
 * Checks the update path from MainActivity once version 2.0.1 is accepted. While unknown-source
 * installs are denied, the app opens that system setting. After the permission is granted and the
 * activity resumes, it starts the package installer on the downloaded APK.
 */
package cloud.weltarel.capture.v2

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppHarness() {
    @Test
    fun anAcceptedUpdateIsDownloadedAndHandedToTheInstallerOnceInstallsAreAllowed() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the offer") { dialogShows("发现新版本 2.0.1") }
        tapInDialog("立即更新")
        waitFor("the install setting") { shadowOf(screen.get()).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.get()).nextStartedActivity.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming, as when the user comes back from settings, is what should trigger
        // the install intent.
        screen.pause().resume()
        val install = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is served through the app's own authority, packageName plus .updates. Its bytes
        // must equal the file under the weltarel.stubs directory.
        assertEquals("${context.packageName}.updates", install.data!!.authority)
        assertArrayEquals(
            File("${System.getProperty("weltarel.stubs")}/updates/capture-pro-201.apk").readBytes(),
            context.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() },
        )
    }
}
