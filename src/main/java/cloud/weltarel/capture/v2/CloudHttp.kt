package cloud.weltarel.capture.v2

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * HTTP clients for the cloud API. They trust the cloud's own certificate, res/raw/weltarel_cloud_direct,
 * and share one connection pool.
 */
object CloudHttp {
    private var shared: OkHttpClient? = null

    fun client(context: Context, readTimeoutSeconds: Long = 30, writeTimeoutSeconds: Long = 30): OkHttpClient =
        base(context).newBuilder()
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
            .build()

    @Synchronized
    private fun base(context: Context): OkHttpClient = shared ?: run {
        val certificate = context.resources.openRawResource(R.raw.weltarel_cloud_direct).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("weltarel_cloud_direct", certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .sslSocketFactory(tls.socketFactory, trust)
            .build()
            .also { shared = it }
    }
}
