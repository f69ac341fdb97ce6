package xyz.alranix.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun setOnline() {
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start(): MainActivity {
        setOnline()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startLoadsHomeWithBridgeAndUserAgent() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        assertEquals("https://webapp.example", shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("AndroidDownloadBridge"))
        assertTrue(webView.settings.userAgentString.endsWith(" AI-Doucang-Android/1.0"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertNotNull(shadow.downloadListener)
        assertNotNull(shadow.webViewClient)
        assertNotNull(shadow.webChromeClient)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorView).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }
}
