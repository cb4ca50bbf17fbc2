/*
 * Sends JSON requests to a base URL held in SessionStore and hands each outcome to a callback as a
 * Result. login saves the base URL first, and later calls resolve their paths against it, adding a
 * bearer token from the same store when one is set. Successful bodies are parsed as a JSON array
 * or object, non-2xx answers become ApiFailure with the server's detail code, and friendlyError
 * turns any failure into a user-facing message. Callbacks run on OkHttp's background threads, not
 * the caller's.
 */
package cloud.weltarel.capture.v2

import android.content.Context
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(context: Context) {
    private val store = SessionStore(context)
    private val client: OkHttpClient = CloudHttp.client(context)

    fun login(baseUrl: String, username: String, password: String, keepSignedIn: Boolean, done: (Result<JSONObject>) -> Unit) {
        // Saved before the request is sent, so the new base URL stays even if login fails.
        store.baseUrl = baseUrl
        request("auth/mobile-login", "POST", JSONObject().put("username", username).put("password", password).put("keep_signed_in", keepSignedIn), false, done)
    }

    fun health(done: (Result<JSONObject>) -> Unit) = request("health", "GET", null, false, done)
    fun checkUpdate(done: (Result<JSONObject>) -> Unit) = request("app-updates/android?version_code=${BuildConfig.VERSION_CODE}&channel=capture-pro", "GET", null, false, done)
    /**
     * Typed Any because the body may parse to either a JSONArray or a JSONObject.
     */
    fun get(path: String, done: (Result<Any>) -> Unit) = request(path, "GET", null, true, done)
    fun post(path: String, body: JSONObject, done: (Result<JSONObject>) -> Unit) = request(path, "POST", body, true, done)

    private fun <T> request(path: String, method: String, body: JSONObject?, auth: Boolean, done: (Result<T>) -> Unit) {
        // Leading slashes are stripped, so a base of x/api/ and a path of /health give
        // x/api/health; the base must end with a slash itself.
        val builder = Request.Builder().url(store.baseUrl + path.trimStart('/'))
        // With a blank token the header is left out and the call goes out unauthenticated.
        if (auth && store.token.isNotBlank()) builder.header("Authorization", "Bearer ${store.token}")
        // Any method other than POST is built as a GET; a POST with a null body sends {}.
        if (method == "POST") builder.post((body ?: JSONObject()).toString().toRequestBody(JSON))
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) = done(Result.failure(error))
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A connection that drops while the body is read fails like one that drops
                    // before the answer.
                    val text = try {
                        it.body?.string().orEmpty()
                    } catch (error: IOException) {
                        done(Result.failure(error))
                        return
                    }
                    if (!it.isSuccessful) {
                        // A body that is not JSON or has no detail field yields "", so an HTML 502
                        // page becomes HTTP_502.
                        val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
                        val code = detail.ifBlank { "HTTP_${it.code}" }
                        done(Result.failure(ApiFailure(it.code, code, code)))
                        return
                    }
                    // A body whose trimmed text starts with [ parses as JSONArray, anything else
                    // as JSONObject; an empty or malformed body comes back as a failure.
                    @Suppress("UNCHECKED_CAST")
                    done(runCatching { if (text.trim().startsWith("[")) JSONArray(text) else JSONObject(text) } as Result<T>)
                }
            }
        })
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * ApiFailure detail codes are matched first, and unknown codes are shown raw; network
         * exception types follow, with anything else showing its message or class name.
         */
        fun friendlyError(error: Throwable): String = when (error) {
            is ApiFailure -> when (error.detailCode) {
                "TOKEN_EXPIRED", "AUTH_REQUIRED", "SESSION_REVOKED", "SESSION_EXPIRED", "TOKEN_INVALID" -> "登录已过期，请重新登录后继续拍摄。"
                "PROJECT_NOT_FOUND", "SHOT_NOT_FOUND" -> "拍摄任务已更新，请返回列表刷新。"
                "LOGIN_RATE_LIMITED" -> "尝试次数过多，请 15 分钟后再试。"
                "LOGIN_FAILED" -> "账号或密码不正确。"
                "USER_INACTIVE" -> "账号已停用，请联系工作室管理员。"
                else -> "服务器返回错误：${error.detailCode}"
            }
            is SocketTimeoutException -> "连接云端超时，请检查手机网络后重试。"
            is ConnectException -> "暂时无法连接云端服务器，请稍后重试。"
            is UnknownHostException -> "网络无法解析服务器地址，请切换网络后重试。"
            is SSLException -> "安全连接失败，请确认手机日期和时间正确。"
            is IllegalArgumentException -> "服务器地址格式不正确。"
            else -> "连接失败：${error.message ?: error.javaClass.simpleName}"
        }
    }
}
