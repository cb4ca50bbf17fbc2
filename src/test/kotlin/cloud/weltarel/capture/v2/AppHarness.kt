package cloud.weltarel.capture.v2

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** Starts the cloud stand-in for each test and drives the app's screens as a user would. */
abstract class AppHarness {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    private var server: Process? = null
    protected lateinit var apiBase: String

    @Before
    fun startCloud() {
        startServer()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // A connected, validated network, as WorkManager's network constraint asks for.
        val network = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Android starts the manifest's providers with the app (WorkManager's start-up among them);
        // Robolectric starts one when it is first asked for, and keeps WorkManager's instance from
        // the previous test's app.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")?.close()
    }

    @After
    fun stopCloud() {
        WorkManager.getInstance(context).cancelAllWork().result.get()
        stopServer()
    }

    protected fun startServer() {
        val process = ProcessBuilder("python3", "${System.getProperty("weltarel.stubs")}/cloud_api.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the cloud stand-in did not start")
        server = process
        apiBase = line.substringAfter("listening on ").trim()
        System.setProperty("weltarel.api_base", apiBase)
    }

    protected fun stopServer() {
        server?.destroy()
        server?.waitFor(5, TimeUnit.SECONDS)
        server = null
    }

    /** Runs the main looper, moving its clock on by [advanceMs] a turn, until [condition] holds. */
    protected fun waitFor(what: String, seconds: Long = 20, advanceMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what; local takes: ${captures()}")
    }

    protected fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    protected fun screen(activity: Activity): String =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.ifEmpty { it.hint ?: "" } }

    protected fun Activity.shows(text: String) = screen(this).contains(text)

    protected fun Activity.waitUntilShows(text: String, seconds: Long = 20) =
        waitFor("\"$text\" on a screen that shows:\n${screen(this)}", seconds) { shows(text) }

    protected fun Activity.tap(label: String, index: Int = 0) {
        val buttons = views(window.decorView).filterIsInstance<Button>().filter { it.isShown && it.text.toString() == label }
        if (buttons.size <= index) fail("no button \"$label\"; the screen shows:\n${screen(this)}")
        buttons[index].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun MainActivity.signIn(username: String, password: String, button: String = "进入拍摄任务") {
        val fields = views(window.decorView).filterIsInstance<EditText>()
        fields[0].setText(username)
        fields[1].setText(password)
        tap(button)
    }

    /** Signs in through the login screen and waits for the first screen after it. */
    protected fun startSignedIn(username: String, expect: String): MainActivity =
        signedIn(username).apply { waitUntilShows(expect) }

    protected fun signedIn(username: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.signIn(username, PASSWORD)
        waitFor("the sign-in") { SessionStore(context).token.isNotBlank() }
        return main
    }

    protected fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T =
        Robolectric.buildActivity(type, Intent(context, type).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** Follows the activity that [from] started last, as Android would. */
    protected fun <T : Activity> follow(from: Activity, type: Class<T>, forResult: Boolean = false): T {
        val started = if (forResult) shadowOf(from).peekNextStartedActivityForResult()?.intent else shadowOf(from).nextStartedActivity
        assertEquals(type.name, started?.component?.className)
        return Robolectric.buildActivity(type, started).setup().get()
    }

    /** Answers the activity that [from] started for a result last, as the camera or gallery would. */
    protected fun answer(from: Activity, data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        val started = shadowOf(from).nextStartedActivityForResult ?: fail("nothing was started for a result") as Nothing
        shadowOf(from).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        return started.intent
    }

    /**
     * Records through CameraActivity, started by [from]: the camera app writes [bytes] to the video
     * it was given (none: nothing saved) and answers [resultCode]; CameraActivity's answer goes back.
     */
    protected fun recordWithCamera(from: Activity, bytes: Int, resultCode: Int = Activity.RESULT_OK): Intent {
        val camera = follow(from, CameraActivity::class.java, forResult = true)
        camera.tap("开始录制")
        val output = shadowOf(camera).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        if (bytes > 0) {
            context.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(bytes) { i -> i.toByte() }) }
            describe(output)
        }
        val cameraApp = answer(camera, null, resultCode)
        assertTrue(camera.isFinishing)
        answer(from, shadowOf(camera).resultIntent, shadowOf(camera).resultCode)
        return cameraApp
    }

    protected fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    protected fun dialogShows(text: String) =
        dialogs().any { dialog -> views(dialog.window!!.decorView).filterIsInstance<TextView>().any { it.text.contains(text) } }

    protected fun tapInDialog(label: String) {
        waitFor("a dialog with \"$label\"") { dialogShows(label) }
        dialogs().flatMap { views(it.window!!.decorView) }.filterIsInstance<Button>().last { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun captures() = LocalCaptureStore(context).all()

    /** A video in the stand-in MediaStore, with the metadata that Robolectric's retriever reports. */
    protected fun video(name: String, bytes: Int = 4096, durationMs: Long = 8_000, width: Int = 1080, height: Int = 1920, audio: Boolean = true): Uri {
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
        })!!
        context.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(bytes) { i -> (i * 31).toByte() }) }
        describe(uri, durationMs, width, height, audio)
        return uri
    }

    /** A video that was removed from the phone after the app recorded it; it can no longer be read. */
    protected fun removedVideo(): Uri = video("removed.mp4").also { uri ->
        context.contentResolver.delete(uri, null, null)
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, uri), IllegalArgumentException("no such file"))
    }

    protected fun describe(uri: Uri, durationMs: Long = 8_000, width: Int = 1080, height: Int = 1920, audio: Boolean = true, rotation: Int = 0) {
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$rotation")
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, if (audio) "yes" else "no")
    }

    /** Calls the stand-in directly, as the studio's other tools would. */
    protected fun cloud(method: String, path: String, body: JSONObject? = null, token: String = ""): JSONObject {
        val request = Request.Builder().url(apiBase + path).apply {
            if (token.isNotBlank()) header("Authorization", "Bearer $token")
            if (body != null) method(method, body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        return CloudHttp.client(context).newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    protected fun cloudToken(username: String): String =
        cloud("POST", "auth/mobile-login", JSONObject().put("username", username).put("password", PASSWORD)).getString("access_token")

    companion object {
        const val PASSWORD = "capture2026"
    }
}

/** Stands in for the device's MediaStore: rows in memory, files in a temporary folder. */
class FakeMediaStore : ContentProvider() {
    private val folder by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true
    override fun getType(uri: Uri) = "video/mp4"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows += ContentValues(values).apply {
            put(MediaStore.Video.Media._ID, id)
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        return Uri.withAppendedPath(uri, "$id")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        val id = uri.lastPathSegment?.toLongOrNull()
        rows.filter { row -> id == null || row.getAsLong(MediaStore.Video.Media._ID) == id }
            .filter { row -> args == null || row.getAsString(MediaStore.Video.Media.DISPLAY_NAME).startsWith(args[0].removeSuffix("%")) }
            .filter { file(it.getAsLong(MediaStore.Video.Media._ID)).length() > 0 }
            .forEach { row ->
                cursor.addRow(projection!!.map { column ->
                    if (column == MediaStore.Video.Media.SIZE) file(row.getAsLong(MediaStore.Video.Media._ID)).length() else row.get(column) ?: 0
                })
            }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri.lastPathSegment!!.toLong()), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val deleted = file(uri.lastPathSegment!!.toLong()).delete()
        return if (deleted) 1 else 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    private fun file(id: Long) = File(folder, "$id.mp4")
}
