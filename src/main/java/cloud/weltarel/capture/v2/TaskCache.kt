package cloud.weltarel.capture.v2

import android.content.Context

/**
 * The last good copy of a plan's shot list ("project-<id>") and of a shot ("shot-<id>"), shown when
 * the server can't be reached.
 */
class TaskCache(context: Context) {
    private val prefs = context.getSharedPreferences("weltarel_task_cache", Context.MODE_PRIVATE)

    fun put(key: String, json: String) {
        prefs.edit().putString(key, json).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)
}
