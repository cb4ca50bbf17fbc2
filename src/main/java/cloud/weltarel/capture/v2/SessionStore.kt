package cloud.weltarel.capture.v2

import android.content.Context
import java.security.MessageDigest

/**
 * The signed-in session, kept in SharedPreferences. The last plan is kept per account, so the same
 * account reopens it after clear() and another account starts without it.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("weltarel_session", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: cloudServiceBase()
        set(value) = prefs.edit().putString("base_url", value).apply()

    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()

    var lastUsername: String
        get() = prefs.getString("last_username", "").orEmpty()
        set(value) = prefs.edit().putString("last_username", value).apply()

    var keepSignedIn: Boolean
        get() = prefs.getBoolean("keep_signed_in", false)
        set(value) = prefs.edit().putBoolean("keep_signed_in", value).apply()

    /** "capture" or "prompter". */
    var deviceMode: String
        get() = prefs.getString("device_mode", null) ?: "capture"
        set(value) = prefs.edit().putString("device_mode", value).apply()

    var prompterPaused: Boolean
        get() = prefs.getBoolean("prompter_paused", false)
        set(value) = prefs.edit().putBoolean("prompter_paused", value).apply()

    var lastProjectId: String
        get() = prefs.getString("last_project_id_$accountKey", "").orEmpty()
        set(value) = prefs.edit().putString("last_project_id_$accountKey", value).apply()

    var lastProjectName: String
        get() = prefs.getString("last_project_name_$accountKey", "").orEmpty()
        set(value) = prefs.edit().putString("last_project_name_$accountKey", value).apply()

    /** One account on one server, in hex: the SHA-256 of the server address and the username. */
    val accountKey: String
        get() = MessageDigest.getInstance("SHA-256").digest("$baseUrl\n$lastUsername".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Ends the session; the account name and its last plan stay for the next sign-in. */
    fun clear() {
        prefs.edit().remove("token").remove("device_mode").remove("prompter_paused").apply()
    }

    fun useCloudService() {
        baseUrl = cloudServiceBase()
    }

    /** The system property weltarel.api_base replaces the cloud address, e.g. with a stand-in's. */
    private fun cloudServiceBase(): String = System.getProperty("weltarel.api_base") ?: BuildConfig.DEFAULT_API_BASE
}
