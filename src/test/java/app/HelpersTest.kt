/*
 * Checks three helpers outside the camera flow: HttpGetRequest against a local HTTPS server,
 * NoiseReductionFeature against shadowed camera characteristics, and StoreHolder's single store.
 * The HTTPS test makes its own self-signed certificate and trusts it only while the test runs.
 */
package app

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import app.http.HttpGetRequest
import app.resources.StoreHolder
import camera.NoiseReductionFeature
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plugin.CameraProperties

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /** A TLS context whose self-signed certificate for 127.0.0.1 only this test trusts. */
    private fun testTls(): SSLContext {
        // Only the unused name is kept; keytool then writes a fresh PKCS12 keystore there.
        val store = File.createTempFile("test", ".p12").apply { delete() }
        ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret", "-keypass", "secret"
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { load(FileInputStream(store), "secret".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "secret".toCharArray()) }.keyManagers
        // The trust side is built from the same keystore, so the one self-signed certificate is
        // what gets trusted.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    @Test
    fun httpGetSendsQueryAndHeadersAndReturnsTheResponse() {
        val tls = testTls()
        var seenQuery: String? = null
        var seenHeader: String? = null
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                seenQuery = exchange.requestURI.rawQuery
                seenHeader = exchange.requestHeaders.getFirst("X-Token")
                // A non-ASCII body sent as UTF-8 bytes with status 201 shows that both the code
                // and the body come back unchanged.
                val body = "olá".toByteArray()
                exchange.sendResponseHeaders(201, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HttpsURLConnection's default factory is JVM-wide, so it is swapped for the test's own
        // and restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val url = "https://127.0.0.1:${server.address.port}/p?z=1"
            // The extra parameters are expected after the URL's own z=1 in map order, with the
            // space in x y encoded as a plus sign.
            val request = HttpGetRequest(url, linkedMapOf("a" to "x y", "b" to "2")).addHeader("X-Token", "t")
            // execute runs on a separate thread, because the Robolectric test thread counts as the
            // main thread, where the request refuses to run.
            val response = Executors.newSingleThreadExecutor().submit<app.http.HttpResponse> { request.execute() }.get()
            assertEquals(201, response.code)
            assertEquals("olá", response.body)
            assertEquals("z=1&a=x+y&b=2", seenQuery)
            assertEquals("t", seenHeader)

            // On the main thread it refuses before any connection.
            seenQuery = null
            val refused = runCatching { request.execute() }.exceptionOrNull()
            assertEquals(IllegalStateException::class.java, refused?.javaClass)
            assertNull(seenQuery)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.stop(0)
        }
    }

    @Test
    fun noiseReductionIsFastOnlyWhereTheCameraListsModes() {
        val manager = Phone.cameraManager
        fun characteristics(modes: IntArray?) = Phone.characteristics {
            if (modes != null) set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, modes)
        }
        // Modes 0, 1 and 2 are listed, and the feature is expected to pick 1, Android's
        // NOISE_REDUCTION_MODE_FAST.
        val withModes = characteristics(intArrayOf(0, 1, 2))
        shadowOf(manager).addCamera("0", withModes)
        var device: CameraDevice? = null
        // A real open device is needed to get a CaptureRequest.Builder; idling the main looper
        // delivers onOpened.
        manager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { device = camera }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()

        val builder = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        NoiseReductionFeature(CameraProperties(withModes)).updateBuilder(builder)
        assertEquals(1, builder.get(CaptureRequest.NOISE_REDUCTION_MODE))

        // An empty list and a missing key both leave the request's noise reduction mode unset.
        for (modes in listOf(IntArray(0), null)) {
            val untouched = device!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            NoiseReductionFeature(CameraProperties(characteristics(modes))).updateBuilder(untouched)
            assertNull(untouched.get(CaptureRequest.NOISE_REDUCTION_MODE))
        }
    }

    @Test
    fun storeHolderCreatesTheStoreOnce() {
        assertSame(StoreHolder.instance.store, StoreHolder.instance.store)
    }
}
