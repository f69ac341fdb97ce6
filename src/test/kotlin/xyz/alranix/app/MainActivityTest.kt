/*
 * Drives MainActivity under Robolectric through start-up and splash, offline handling, link
 * routing, back navigation, file upload, downloads, image saving, theme sync and recreation. Each
 * test builds a fresh activity with controller or start, which first gives the active network
 * internet access so the home URL loads. The tests then reach the WebView's clients, download
 * listener and JavaScript bridge through Robolectric shadows and call them as the WebView or the
 * page would. Results are read back from shadow state: started intents, permission requests,
 * enqueued DownloadManager requests, ContentResolver statements and toasts. toastAfter polls the
 * main looper because bridge calls may show their toast from a worker thread.
 */
package xyz.alranix.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Expected home URL: it is compared with lastLoadedUrl and relative download URLs are resolved
     * against it, so it must match what MainActivity loads.
     */
    private val home = "https://webapp.example"

    /**
     * Adds the INTERNET capability to the active network in the shadow ConnectivityManager;
     * without it the activity starts in its offline state, as the offline test relies on.
     */
    private fun setOnline() {
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * setOnline must run before setup, because the activity decides between loading home and
     * showing the error view while setup drives it through create, start and resume.
     */
    private fun controller(online: Boolean = true): ActivityController<MainActivity> {
        if (online) setOnline()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun start(): MainActivity = controller().get()

    private fun MainActivity.webView(): WebView = findViewById(R.id.webView)

    /**
     * Returns the visibility constant rather than the view, so assertions compare directly with
     * View.VISIBLE or View.GONE.
     */
    private fun MainActivity.view(id: Int): Int = findViewById<View>(id).visibility

    /** Calls a method of the registered bridge as the page's JavaScript does. */
    private fun MainActivity.bridge(method: String, vararg args: Any?) {
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidDownloadBridge")
        // Parameter types come from the arguments: a Boolean maps to primitive boolean, anything
        // else, null included, to String, so updateTheme(true) finds a boolean parameter and
        // downloadUrl(url, name) finds the two-String method.
        val types = args.map { if (it is Boolean) Boolean::class.javaPrimitiveType else String::class.java }
        // The method is looked up and invoked by reflection on the test thread, not through
        // JavaScript; isAccessible lets the call through even when the bridge's class is not
        // public.
        bridge.javaClass.getMethod(method, *types.toTypedArray())
            .apply { isAccessible = true }
            .invoke(bridge, *args)
    }

    /**
     * Minimal request for calling the WebViewClient directly; only the URL and the main-frame flag
     * vary, the other fields are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Chooser parameters with a fixed mode and accept types; title and filename hint are null and
     * capture is off.
     */
    private fun params(mode: Int, vararg types: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** Opens the page's file chooser; what it is handed back is collected in the returned list. */
    private fun MainActivity.choose(params: FileChooserParams): MutableList<List<Uri>?> {
        // Each callback invocation appends one entry, either the URI list or null, so a page
        // answered twice would show up as two entries.
        val received = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it?.toList()) }
        // Calls the chrome client directly; depending on the params the activity either starts a
        // picker for result at once or asks for a permission first.
        shadowOf(webView()).webChromeClient.onShowFileChooser(webView(), callback, params)
        return received
    }

    /**
     * Takes the next activity started for result off the shadow's queue, so successive calls see
     * successive intents.
     */
    private fun MainActivity.startedForResult(): Intent =
        shadowOf(this).nextStartedActivityForResult.intent

    /**
     * Replays the most recent permission request with one grant or deny result, reusing its
     * request code so the activity can match it to the pending action.
     */
    private fun MainActivity.answerPermission(granted: Boolean) {
        val asked = shadowOf(this).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    /** Runs [action] and waits for the toast it shows, from the main thread or a worker. */
    private fun toastAfter(action: () -> Unit): String? {
        // Counting toasts instead of comparing texts still detects the same message shown twice in
        // a row.
        val before = ShadowToast.shownToastCount()
        action()
        // Up to 500 rounds of 10 ms, about five seconds: each round runs the main looper so toasts
        // posted from a worker get shown, then checks whether the count rose. Null means no new
        // toast appeared in time.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > before) return ShadowToast.getTextOfLatestToast()
            Thread.sleep(10)
        }
        return null
    }

    /**
     * Reads every request the shadow DownloadManager recorded, looking each up by id from 0 until
     * requestCount.
     */
    private fun MainActivity.downloads(): List<DownloadManager.Request> {
        val dm = shadowOf(getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        return (0 until dm.requestCount).map { dm.getRequest(it.toLong()) }
    }

    /**
     * Counting requests before the call isolates the ones left by earlier steps; null means no new
     * request, or more than one, was enqueued.
     */
    private fun MainActivity.downloadOf(url: String?, name: String?): Pair<String, String>? {
        val before = downloads().size
        bridge("downloadUrl", url, name)
        val request = downloads().drop(before).singleOrNull() ?: return null
        return shadowOf(request).uri.toString() to shadowOf(request).title.toString()
    }

    /**
     * NO_WRAP keeps the base64 on one line; for example image/png with bytes 1, 2, 3, 4 gives
     * data:image/png;base64,AQIDBA==.
     */
    private fun dataUrl(mime: String, bytes: ByteArray) =
        "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * The save tests expect the first media insert to return this URI; output streams registered
     * on it receive what the activity writes.
     */
    private val mediaUri = Uri.parse("content://media/external_primary/images/media/1")

    // Start.
    @Test
    fun startLoadsHomeWithBridgeAndUserAgent() {
        val activity = start()
        val webView = activity.webView()
        val shadow = shadowOf(webView)
        assertEquals(home, shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface("AndroidDownloadBridge"))
        // The default user agent is kept with a suffix appended; the download test checks that the
        // same suffix reaches bridge downloads.
        assertTrue(webView.settings.userAgentString.endsWith(" AI-Doucang-Android/1.0"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(shadow.downloadListener)
        assertNotNull(shadow.webViewClient)
        assertNotNull(shadow.webChromeClient)
        assertEquals(View.GONE, activity.view(R.id.errorView))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The splash holds the first frame until the first page finishes.
        val observer = activity.findViewById<View>(android.R.id.content).viewTreeObserver
        // dispatchOnPreDraw returns true while a listener cancels drawing, which is how the splash
        // stays up; after onPageFinished it returns false.
        assertTrue("splash kept", observer.dispatchOnPreDraw())
        shadow.webViewClient.onPageFinished(webView, home)
        assertFalse("splash gone", observer.dispatchOnPreDraw())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletFollowsTheSensor() {
        // The sw600dp qualifier makes this a tablet configuration, so orientation is not locked to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, start().requestedOrientation)
    }

    // Offline and load errors.
    @Test
    fun offlineStartShowsErrorViewAndRetryLoadsHome() {
        val activity = controller(online = false).get()
        assertEquals(View.VISIBLE, activity.view(R.id.errorView))
        assertEquals(View.GONE, activity.view(R.id.webView))
        assertEquals(View.GONE, activity.view(R.id.progressBar))
        // Offline, no URL is loaded at all rather than loaded behind the error view.
        assertNull(shadowOf(activity.webView()).lastLoadedUrl)
        // The splash lets the error view and its Retry button show.
        val observer = activity.findViewById<View>(android.R.id.content).viewTreeObserver
        assertFalse("splash gone", observer.dispatchOnPreDraw())

        // Retry rechecks connectivity, so going online first is what lets it hide the error view
        // and load home.
        setOnline()
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, activity.view(R.id.errorView))
        assertEquals(View.VISIBLE, activity.view(R.id.webView))
        assertEquals(home, shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorShowsErrorViewAndProgressFollowsThePage() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // The progress bar follows onPageStarted and onPageFinished.
        client.onPageStarted(webView, home, null)
        assertEquals(View.VISIBLE, activity.view(R.id.progressBar))
        client.onPageFinished(webView, home)
        assertEquals(View.GONE, activity.view(R.id.progressBar))

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource failure (mainFrame false) leaves the page shown; only a main-frame error
        // swaps in the error view and hides the progress bar.
        client.onReceivedError(webView, request("$home/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, activity.view(R.id.errorView))
        assertEquals(View.VISIBLE, activity.view(R.id.webView))
        client.onReceivedError(webView, request(home), error)
        assertEquals(View.VISIBLE, activity.view(R.id.errorView))
        assertEquals(View.GONE, activity.view(R.id.webView))
        assertEquals(View.GONE, activity.view(R.id.progressBar))
    }

    // Link routing.
    @Test
    fun appLinksStayAndOtherLinksOpenElsewhere() {
        val activity = start()
        val client = shadowOf(activity.webView()).webViewClient
        // False lets the WebView load the URL itself; true means the activity handled it by
        // starting an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("$home/notes")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request("https://other.example/a")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/a", started.dataString)
    }

    @Test
    fun hostRulesAndNoAppForALink() {
        val activity = start()
        val client = shadowOf(activity.webView()).webViewClient
        val leaves = { url: String ->
            client.shouldOverrideUrlLoading(activity.webView(), request(url))
        }
        // Subdomains of home and of oldsite.example stay in the WebView, while xwebapp.example,
        // which only ends with the same letters, leaves, so the host match respects the dot
        // boundary.
        assertFalse(leaves("https://a.webapp.example/x"))
        assertFalse(leaves("https://oldsite.example/x"))
        assertFalse(leaves("https://m.oldsite.example/x"))
        assertTrue(leaves("https://xwebapp.example/x"))
        // No app for the link: nothing throws, and the WebView still does not load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(leaves("mailto:someone@webapp.example"))
    }

    // Back.
    @Test
    fun backWalksHistoryThenNeedsASecondPressToExit() {
        val activity = start()
        val shadow = shadowOf(activity.webView())
        // Two history entries make canGoBack true, so the first press walks back instead of
        // starting the exit flow.
        shadow.pushEntryToHistory(home)
        shadow.pushEntryToHistory("$home/notes")
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With no history left, the first press only shows a toast and the next press finishes the
        // activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.toast_press_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // File upload.
    @Test
    fun fileChooserOpensByTypeAndHandsBackThePickedFiles() {
        val activity = start()
        // Several images go to the system photo picker capped at 10; the picks arrive as ClipData
        // and are handed back together in one callback.
        val several = activity.choose(params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*"))
        val picker = activity.startedForResult()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        assertEquals(10, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val a = Uri.parse("content://media/picker/1")
        val b = Uri.parse("content://media/picker/2")
        val clip = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(a, b)), several)

        val one = activity.choose(params(FileChooserParams.MODE_OPEN, "application/pdf"))
        val content = activity.startedForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("*/*", content.type)
        val pdf = Uri.parse("content://docs/report.pdf")
        shadowOf(activity).receiveResult(content, Activity.RESULT_OK, Intent().setData(pdf))
        assertEquals(listOf(listOf(pdf)), one)
    }

    @Test
    fun oneImageOffersTheCameraOnceAllowedAndHandsBackItsPhoto() {
        val activity = start()
        val received = activity.choose(params(FileChooserParams.MODE_OPEN, "image/*"))
        // A single image first asks for CAMERA; the chooser is started only after the answer
        // arrives.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.answerPermission(granted = true)

        val chooser = activity.startedForResult()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", gallery.type)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target is a FileProvider URI; RESULT_OK with null data means the camera
        // wrote there, so that URI is what the page receives.
        assertEquals("xyz.alranix.app.fileprovider", photo.authority)

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), received)
    }

    @Test
    fun refusedCameraCancelAndStaleCallbackGetGalleryAndNull() {
        val activity = start()
        val first = activity.choose(params(FileChooserParams.MODE_OPEN, "image/*"))
        // With the camera refused, a plain GET_CONTENT for images is started instead of the
        // chooser.
        activity.answerPermission(granted = false)
        val gallery = activity.startedForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)

        // A second chooser answers the first, still waiting, with null.
        val second = activity.choose(params(FileChooserParams.MODE_OPEN, "text/plain"))
        assertEquals(listOf<List<Uri>?>(null), first)
        // A cancelled result also answers with null, not an empty list.
        shadowOf(activity).receiveResult(activity.startedForResult(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), second)
    }

    // Downloads.
    @Test
    fun downloadsAreEnqueuedFromTheListenerAndTheBridge() {
        val activity = start()
        // The cookie stored for home must be copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(home, "sid=42")
        // The relative URL is resolved against home, the file name is taken from the content
        // disposition, and the listener's user agent is passed through unchanged.
        shadowOf(activity.webView()).downloadListener.onDownloadStart(
            "/files/a.png", "TestAgent/1", "attachment; filename=\"a.png\"", "image/png", 10
        )
        val request = shadowOf(activity.downloads().single())
        assertEquals("$home/files/a.png", request.uri.toString())
        assertEquals("a.png", request.title)
        assertEquals("image/png", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent/1" })
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Both sides go through File.toURI().path so they are normalised the same way before
        // comparing.
        assertEquals(File(downloads, "a.png").toURI().path, File(request.destination.path!!).toURI().path)

        val fromPage = activity.downloadOf("https://cdn.example/x/y.jpg", "my photo (1).png")
        // Spaces and parentheses each become an underscore: "my photo (1).png" gives
        // "my_photo__1_.png", while an absolute URL is kept as given.
        assertEquals("https://cdn.example/x/y.jpg" to "my_photo__1_.png", fromPage)
        val ua = shadowOf(activity.downloads().last()).requestHeaders.single { it.first == "User-Agent" }
        assertTrue(ua.second.endsWith("AI-Doucang-Android/1.0"))

        // A blank URL enqueues nothing and shows a toast instead.
        assertEquals("下载地址无效", toastAfter { assertNull(activity.downloadOf("  ", "x.png")) })
    }

    @Test
    fun downloadUrlsAndFileNamesFollowTheRules() {
        val activity = start()
        // A protocol-relative URL gets https; root-relative and bare relative paths resolve
        // against home with the query kept.
        assertEquals("https://cdn.example/p.png", activity.downloadOf("//cdn.example/p.png", "p.png")!!.first)
        assertEquals("$home/img/p.png?v=1", activity.downloadOf("/img/p.png?v=1", "p.png")!!.first)
        assertEquals("$home/img/p.png", activity.downloadOf("img/p.png", "p.png")!!.first)
        // A name without an extension gains .png here.
        assertEquals("photo.png", activity.downloadOf("/p", "photo")!!.second)
        // A name with no allowed characters left is replaced by download- followed by digits and
        // the extension.
        assertTrue(activity.downloadOf("/p", "照片")!!.second.matches(Regex("download-\\d+\\.png")))
    }

    // Saving images.
    @Test
    fun base64ImageIsSavedThroughMediaStore() {
        val activity = start()
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        // Bytes written to mediaUri land in written, so the saved data can be compared with the
        // input.
        resolver.registerOutputStream(mediaUri, written)
        val bytes = byteArrayOf(1, 2, 3, 4)
        // The mime type from the data URL is lower-cased, and its extension is appended to the
        // given name.
        assertEquals("图片已保存", toastAfter { activity.bridge("saveImageBase64", dataUrl("image/PNG", bytes), "cat") })
        assertArrayEquals(bytes, written.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("cat.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/AI豆仓", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The entry is inserted pending and updated to IS_PENDING 0 only after the bytes are
        // written.
        assertEquals(1, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val done = resolver.updateStatements.single()
        assertEquals(mediaUri, done.uri)
        assertEquals(0, done.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun badImageDataAndFailedWritesSaveNothing() {
        val activity = start()
        val resolver = shadowOf(activity.contentResolver)
        val invalid = "图片数据无效，保存失败"
        // A non-image mime type and undecodable base64 are both rejected before any insert.
        assertEquals(invalid, toastAfter { activity.bridge("saveImageBase64", dataUrl("text/plain", byteArrayOf(1)), "a") })
        assertEquals(invalid, toastAfter { activity.bridge("saveImageBase64", "data:image/png;base64,@@@", "a") })
        assertTrue(resolver.insertStatements.isEmpty())

        // A stream that throws on write makes the save fail after the insert; the half-written
        // entry must then be deleted.
        resolver.registerOutputStream(mediaUri, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        assertEquals("图片保存失败，请重试", toastAfter { activity.bridge("saveImageBase64", dataUrl("image/jpeg", byteArrayOf(9)), "b") })
        assertEquals(listOf(mediaUri), resolver.deletedUris)
    }

    @Test
    fun beforeAndroid10TheStoragePermissionIsAskedFirst() {
        val image = dataUrl("image/jpeg", byteArrayOf(7, 8))
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 28 runs the pre-Android-10 path; the finally restores it so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // The framework takes one permission request at a time, so each answer has its own start.
            val refused = start()
            assertEquals("请授予存储权限以保存图片", toastAfter { refused.bridge("saveImageBase64", image, "a") })
            assertEquals(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(refused).lastRequestedPermission.requestedPermissions.single()
            )
            assertEquals("未授予存储权限，无法保存图片", toastAfter { refused.answerPermission(granted = false) })
            assertFalse(File(pictures, "AI豆仓/a.jpg").exists())

            val granted = start()
            // This first call only triggers the permission request; any toast it shows is drained
            // so the next toastAfter sees the save result.
            toastAfter { granted.bridge("saveImageBase64", image, "b") }
            assertEquals("图片已保存", toastAfter { granted.answerPermission(granted = true) })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Before Android 10 the image is written as a plain file in a subfolder of the public
        // Pictures directory, named with the extension of its mime type.
        assertArrayEquals(byteArrayOf(7, 8), File(pictures, "AI豆仓/b.jpg").readBytes())
    }

    // Theme sync.
    @Test
    fun themeSetsTheBarColoursAndIcons() {
        val activity = start()
        val window = activity.window
        val bars = WindowInsetsControllerCompat(window, window.decorView)
        // True selects light bars with dark icons; false gives both bars the same dark colour with
        // light icons.
        activity.bridge("updateTheme", true)
        assertEquals(Color.parseColor("#f3f4f6"), window.statusBarColor)
        assertEquals(Color.WHITE, window.navigationBarColor)
        assertTrue(bars.isAppearanceLightStatusBars)
        assertTrue(bars.isAppearanceLightNavigationBars)
        activity.bridge("updateTheme", false)
        assertEquals(Color.parseColor("#0b0f14"), window.statusBarColor)
        assertEquals(Color.parseColor("#0b0f14"), window.navigationBarColor)
        assertFalse(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)
    }

    // Keeping state.
    @Test
    fun recreationRestoresHistoryAndDestroysTheOldWebView() {
        val controller = controller()
        val old = controller.get().webView()
        shadowOf(old).pushEntryToHistory(home)
        shadowOf(old).pushEntryToHistory("$home/notes")
        controller.recreate()

        // Recreation destroys the old WebView and builds a new one whose history is restored from
        // saved state: the last URL and both entries.
        assertTrue(shadowOf(old).wasDestroyCalled())
        val restored = controller.get().webView()
        assertTrue(restored !== old)
        assertEquals("$home/notes", shadowOf(restored).lastLoadedUrl)
        assertEquals(2, restored.copyBackForwardList().size)
        // Loading home would have shown the progress bar.
        assertEquals(View.GONE, controller.get().view(R.id.progressBar))
        // The new WebView is resumed along with the activity.
        assertTrue(shadowOf(restored).wasOnResumeCalled())
    }
}
