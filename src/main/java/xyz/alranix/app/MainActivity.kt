/*
 * Hosts a web app inside a WebView and connects it to native file picking, downloads and image
 * saving. At start the home page loads only if a network with internet capability exists;
 * otherwise an error view with Retry shows, and the splash screen stays up until the first page
 * finishes or that error view appears. The page reaches native code in two ways: file inputs go
 * through AppWebChromeClient to picker intents whose results come back through
 * fileChooserLauncher, and a JavaScript interface lets it recolor the system bars, queue
 * DownloadManager downloads or save base64 image data into Pictures. The nullable fields hold
 * state between a request and its asynchronous permission or activity result, and each is cleared
 * once that result is handled.
 */
package xyz.alranix.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Matched in shouldOverrideUrlLoading either exactly or as a dot-prefixed suffix; a link
         * to any other host leaves the WebView.
         */
        private const val HOST = "webapp.example"
        private const val LEGACY_HOST = "oldsite.example"
        /**
         * Loaded at start and on Retry; its scheme and host also serve as the base for relative
         * download URLs in resolveDownloadUrl.
         */
        private const val HOME_URL = "https://webapp.example"
        /**
         * The name under which the page sees the bridge object, as in
         * window.AndroidDownloadBridge.downloadUrl(url, name).
         */
        private const val JS_BRIDGE_NAME = "AndroidDownloadBridge"
        /**
         * Subfolder of the public Pictures directory, used by both the MediaStore and the legacy
         * save paths.
         */
        private const val DOWNLOAD_SUBDIR = "AI豆仓"
        /**
         * Upper limit passed to the system photo picker on Android 13 and later.
         */
        private const val MAX_BATCH_PICK = 10
        /**
         * Window in milliseconds in which a second back press at the root of history closes the
         * activity.
         */
        private const val BACK_PRESS_INTERVAL = 2000L
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View
    private lateinit var btnRetry: MaterialButton

    /**
     * Held from onShowFileChooser until a result arrives; every path that abandons it first
     * answers it with null, so the page's file input is not left waiting.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the temp file handed to the camera as EXTRA_OUTPUT; it is reported as the
     * result when the picker returns OK without any data URI.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Gallery intent parked while the camera permission request is outstanding.
     */
    private var pendingFileChooserIntent: Intent? = null
    /**
     * Image waiting for the WRITE_EXTERNAL_STORAGE decision on versions before Android 10.
     */
    private var pendingImageSave: PendingImageSave? = null
    private var lastBackPressTime: Long = 0
    /**
     * Set to true by the first onPageFinished and never reset; the splash keep-on-screen condition
     * reads it.
     */
    private var isPageLoaded: Boolean = false

    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var storagePermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // installSplashScreen runs before super.onCreate. The splash stays up until onPageFinished
        // first sets isPageLoaded, or until the error view shows, so it covers the blank WebView
        // during the first load and leaves Retry reachable.
        splashScreen.setKeepOnScreenCondition { !isPageLoaded && errorView.visibility != View.VISIBLE }
        super.onCreate(savedInstanceState)
        
        // 平板支持全屏旋转，手机强制竖屏
        requestedOrientation = if (resources.getBoolean(R.bool.is_tablet)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        
        setContentView(R.layout.activity_main)

        // initViews must run before the splash condition is first polled, because that condition
        // reads errorView; the launchers are registered here in onCreate, since activity-result
        // registration must happen before the activity is started.
        initViews()
        initActivityLaunchers()
        initWebView()

        // On recreation the WebView history comes back through onRestoreInstanceState, so the home
        // page is not reloaded over it.
        if (savedInstanceState == null) {
            loadHome()
        }
    }

    private fun initViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorView = findViewById(R.id.errorView)
        btnRetry = findViewById(R.id.btnRetry)

        // loadHome checks the network again, so pressing Retry while still offline brings the
        // error view straight back.
        btnRetry.setOnClickListener {
            errorView.visibility = View.GONE
            loadHome()
        }
    }

    private fun initActivityLaunchers() {
        // A URI source is chosen in this order: clipData (multi-select and the photo picker), then
        // the single data URI, then the camera output file, else null. Picking three photos gives
        // clipData.itemCount 3 and an array of three URIs; cancelling gives null.
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = fileUploadCallback ?: return@registerForActivityResult
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val clipData = data?.clipData
                
                if (clipData != null && clipData.itemCount > 0) {
                    // 处理多选结果
                    val uris = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    callback.onReceiveValue(uris)
                } else {
                    val uri = data?.data
                    if (uri != null) {
                        callback.onReceiveValue(arrayOf(uri))
                    } else if (cameraPhotoUri != null) {
                        callback.onReceiveValue(arrayOf(cameraPhotoUri!!))
                    } else {
                        callback.onReceiveValue(null)
                    }
                }
            } else {
                callback.onReceiveValue(null)
            }
            // Both fields are cleared so that a stale camera URI cannot answer the next pick.
            fileUploadCallback = null
            cameraPhotoUri = null
        }

        // The picker opens whether or not permission is granted; granting only adds the camera
        // option.
        cameraPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val intent = pendingFileChooserIntent ?: return@registerForActivityResult
            if (granted) {
                val chooserIntent = createFileChooserWithCamera(intent)
                launchFileChooser(chooserIntent)
            } else {
                launchFileChooser(intent)
            }
            pendingFileChooserIntent = null
        }

        // The pending image is taken and cleared before the grant is checked, so a denial discards
        // it.
        storagePermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val pending = pendingImageSave
            pendingImageSave = null
            if (pending == null) return@registerForActivityResult
            if (!granted) {
                showToast("未授予存储权限，无法保存图片")
                return@registerForActivityResult
            }

            // The file write runs on a new thread, off the main thread where this callback
            // arrives.
            Thread {
                val saved = saveImageToLegacyStorage(
                    imageBytes = pending.bytes,
                    mimeType = pending.mimeType,
                    fileName = pending.fileName
                )
                showToast(if (saved) "图片已保存" else "图片保存失败，请重试")
            }.start()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Mixed content is blocked, so http subresources never load on https pages. Zoom is off in
        // every form.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Appends an app token to the default UA. The same string is sent by DownloadManager
            // when the download listener supplies no user agent.
            userAgentString = "$userAgentString AI-Doucang-Android/1.0"
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Cookies, including third-party ones, are accepted; enqueueDownload reads them back from
        // CookieManager and attaches them to download requests.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Bridge methods run on a WebView background thread, which is why each one either posts to
        // the UI thread or starts its own thread.
        webView.addJavascriptInterface(AndroidDownloadBridge(), JS_BRIDGE_NAME)

        // Downloads started by navigation bring the server's Content-Disposition and MIME type,
        // which feed file naming; the content length is ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(
                rawUrl = url,
                fileNameHint = null,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )
        }

        webView.webViewClient = AppWebViewClient()
        webView.webChromeClient = AppWebChromeClient()
    }

    private fun loadHome() {
        if (isNetworkAvailable()) {
            progressBar.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
            errorView.visibility = View.GONE
            webView.loadUrl(HOME_URL)
        } else {
            showError()
        }
    }

    /**
     * 构建文件选择器 Intent，并尝试添加拍照选项
     */
    private fun createFileChooserWithCamera(galleryIntent: Intent): Intent {
        // Wraps the gallery intent in a chooser and offers camera capture as an extra initial
        // intent. If createImageFile returns null, the camera intent is still added, but without
        // EXTRA_OUTPUT.
        val chooserIntent = Intent.createChooser(galleryIntent, null)
        
        // 尝试添加拍照 Intent
        try {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoFile = createImageFile()
            if (photoFile != null) {
                // getUriForFile throws if no provider with this authority covers the directory;
                // the catch below absorbs that and keeps the chooser gallery-only.
                cameraPhotoUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    photoFile
                )
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        } catch (e: Exception) {
            // 忽略相机创建失败，继续使用相册选择
        }
        
        return chooserIntent
    }

    private fun createImageFile(): File? {
        return try {
            // The prefix is PHOTO_ plus a timestamp to the second, and createTempFile adds a
            // unique numeric part, so two shots in the same second get different files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imageFileName = "PHOTO_$timeStamp"
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * launch throws when no activity can handle the intent; the page callback is then answered
     * with null so the input is released.
     */
    private fun launchFileChooser(intent: Intent) {
        try {
            fileChooserLauncher.launch(intent)
        } catch (e: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }

    /**
     * Callable from the bridge thread, so the whole body runs on the UI thread, where
     * webView.settings can be read.
     */
    private fun enqueueDownload(
        rawUrl: String?,
        fileNameHint: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        runOnUiThread {
            // A null or blank URL is rejected before any request is built.
            val finalUrl = resolveDownloadUrl(rawUrl)
            if (finalUrl.isNullOrBlank()) {
                showToast("下载地址无效")
                return@runOnUiThread
            }

            val finalFileName = resolveDownloadFileName(
                fileNameHint = fileNameHint,
                url = finalUrl,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )

            val request = DownloadManager.Request(Uri.parse(finalUrl)).apply {
                setTitle(finalFileName)
                setDescription("正在下载图片")
                // The notification shows progress and stays after completion.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                if (!mimeType.isNullOrBlank()) {
                    setMimeType(mimeType)
                }
                // 下载时也带上 cookie，兼容带鉴权的图片地址
                val cookie = CookieManager.getInstance().getCookie(finalUrl)
                if (!cookie.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookie)
                }
                // The bridge passes no user agent, so the WebView's own string, including the app
                // token, is used.
                val ua = userAgent ?: webView.settings.userAgentString
                if (!ua.isNullOrBlank()) {
                    addRequestHeader("User-Agent", ua)
                }
                // The sanitized name is saved under the public Downloads directory.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName)
            }

            try {
                // Both a missing service and a failure in enqueue end in a toast instead of a
                // crash.
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                if (dm == null) {
                    showToast("系统下载服务不可用")
                    return@runOnUiThread
                }
                dm.enqueue(request)
                showToast("已开始下载，可在通知栏查看进度")
            } catch (e: Exception) {
                showToast("下载启动失败，请稍后重试")
            }
        }
    }

    /**
     * 将可能的 `/path?query` 或 `//cdn...` 规范化为绝对地址。
     */
    private fun resolveDownloadUrl(rawUrl: String?): String? {
        val value = rawUrl?.trim().orEmpty()
        if (value.isEmpty()) return null
        return when {
            value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true) -> value
            value.startsWith("//") -> "https:$value"
            value.startsWith("/") -> {
                val base = Uri.parse(HOME_URL)
                "${base.scheme}://${base.host}$value"
            }
            else -> {
                val base = Uri.parse(HOME_URL)
                "${base.scheme}://${base.host}/$value"
            }
        }
    }

    private fun resolveDownloadFileName(
        fileNameHint: String?,
        url: String?,
        contentDisposition: String?,
        mimeType: String?
    ): String {
        // A page-supplied hint wins; otherwise URLUtil.guessFileName derives a name from
        // Content-Disposition, the URL and the MIME type. After sanitizing, an extension is added
        // only when the name has no dot: hint "photo" with a null MIME type gives "photo.png", and
        // an all-Chinese hint sanitizes to blank and becomes "download-<millis>.png".
        val rawName = if (!fileNameHint.isNullOrBlank()) {
            fileNameHint
        } else {
            URLUtil.guessFileName(url, contentDisposition, mimeType)
        }
        val safeName = sanitizeFilename(rawName)
        return if (safeName.contains(".")) {
            safeName
        } else {
            "$safeName.${extensionFromMimeType(mimeType)}"
        }
    }

    /**
     * Accepts only "data:image/<subtype>;base64,<payload>"; a data URL with extra parameters
     * before ";base64" fails the match. The MIME type is lowercased. A payload that Base64 cannot
     * decode, or that decodes to zero bytes, gives null.
     */
    private fun decodeImageDataUrl(dataUrl: String?): DecodedImageData? {
        if (dataUrl.isNullOrBlank()) return null
        val regex = "^data:(image/[\\w+.-]+);base64,(.+)$"
            .toRegex(RegexOption.IGNORE_CASE)
        val match = regex.find(dataUrl.trim()) ?: return null
        val mimeType = match.groupValues.getOrNull(1)?.lowercase(Locale.US).orEmpty()
        val base64 = match.groupValues.getOrNull(2).orEmpty()
        if (mimeType.isBlank() || base64.isBlank()) return null
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            if (bytes.isEmpty()) null else DecodedImageData(bytes, mimeType)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * On Android 10 and later MediaStore needs no permission. Earlier versions need
     * WRITE_EXTERNAL_STORAGE; without it the image is parked, the request is launched on the UI
     * thread and PENDING_PERMISSION is returned, so the caller shows no toast and the storage
     * callback reports the outcome.
     */
    private fun saveImageBytes(
        bytes: ByteArray,
        mimeType: String,
        fileName: String
    ): SaveImageResult {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (saveImageToMediaStore(bytes, mimeType, fileName)) {
                SaveImageResult.SUCCESS
            } else {
                SaveImageResult.FAILED
            }
        } else {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                if (saveImageToLegacyStorage(bytes, mimeType, fileName)) {
                    SaveImageResult.SUCCESS
                } else {
                    SaveImageResult.FAILED
                }
            } else {
                pendingImageSave = PendingImageSave(bytes, mimeType, fileName)
                runOnUiThread {
                    showToast("请授予存储权限以保存图片")
                    storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                SaveImageResult.PENDING_PERMISSION
            }
        }
    }

    /**
     * IS_PENDING=1 hides the new item from other apps while it is written and is cleared to 0
     * afterwards. On any failure the inserted row is deleted so that no empty entry stays behind.
     */
    private fun saveImageToMediaStore(
        bytes: ByteArray,
        mimeType: String,
        fileName: String
    ): Boolean {
        val resolver = contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // Places the file under Pictures/<DOWNLOAD_SUBDIR> without any filesystem path.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$DOWNLOAD_SUBDIR")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val itemUri = resolver.insert(collection, values) ?: return false

        return try {
            // A null stream becomes an IOException, which sends the method into the
            // delete-and-fail branch.
            resolver.openOutputStream(itemUri)?.use { stream ->
                stream.write(bytes)
                stream.flush()
            } ?: throw IOException("Open output stream failed")

            val complete = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(itemUri, complete, null, null)
            true
        } catch (_: Exception) {
            resolver.delete(itemUri, null, null)
            false
        }
    }

    /**
     * Writes directly into the public Pictures subfolder; FileOutputStream replaces any file of
     * the same name. The media-scanner broadcast then indexes the file so that gallery apps can
     * list it. Any exception gives false.
     */
    private fun saveImageToLegacyStorage(
        imageBytes: ByteArray,
        mimeType: String,
        fileName: String
    ): Boolean {
        return try {
            @Suppress("DEPRECATION")
            val publicPicturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
            val targetDir = File(publicPicturesDir, DOWNLOAD_SUBDIR)
            // Fails only when the folder is missing and cannot be created.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                return false
            }

            val targetFile = File(targetDir, fileName)
            FileOutputStream(targetFile).use { output ->
                output.write(imageBytes)
                output.flush()
            }

            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                setDataAndType(Uri.fromFile(targetFile), mimeType)
            }
            sendBroadcast(scanIntent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike resolveDownloadFileName, this checks that the name ends with the MIME type's own
     * extension, ignoring case. Hint "cat.jpg" with image/png gives "cat.jpg.png", "CAT.PNG" with
     * image/png stays as it is, and no hint gives "image-<millis>.png".
     */
    private fun resolveImageFileName(fileNameHint: String?, mimeType: String): String {
        val base = if (!fileNameHint.isNullOrBlank()) {
            fileNameHint
        } else {
            "image-${System.currentTimeMillis()}"
        }
        val sanitized = sanitizeFilename(base)
        val ext = extensionFromMimeType(mimeType)
        return if (sanitized.lowercase(Locale.US).endsWith(".$ext")) sanitized else "$sanitized.$ext"
    }

    /**
     * Replaces every character outside ASCII letters, digits, dot, underscore and hyphen with an
     * underscore, trims underscores from both ends and keeps at most 128 characters; "my
     * photo!.jpg" becomes "my_photo_.jpg". A result that is blank falls back to a timestamped .png
     * name.
     */
    private fun sanitizeFilename(raw: String): String {
        val safe = raw.replace(Regex("[^a-zA-Z0-9._\\-]"), "_").trim('_')
        return safe.take(128).ifBlank { "download-${System.currentTimeMillis()}.png" }
    }

    /**
     * Null or unrecognized types map to png.
     */
    private fun extensionFromMimeType(mimeType: String?): String {
        return when (mimeType?.lowercase(Locale.US)) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/webp" -> "webp"
            "image/bmp" -> "bmp"
            "image/gif" -> "gif"
            else -> "png"
        }
    }

    /**
     * Posts to the UI thread, so the worker threads and the bridge thread can call it.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hiding the WebView and showing errorView also releases the splash screen during the first
     * load.
     */
    private fun showError() {
        progressBar.visibility = View.GONE
        webView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    /**
     * Returns false when there is no active network. It checks only the INTERNET capability, so a
     * network that claims internet but cannot reach the server still passes, and the failure then
     * arrives through onReceivedError.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val now = System.currentTimeMillis()
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL) {
                super.onBackPressed()
            } else {
                lastBackPressTime = now
                Toast.makeText(this, R.string.toast_press_again, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Flushing writes in-memory cookies to persistent storage, so the web session survives if
        // the process is killed in the background.
        CookieManager.getInstance().flush()
    }

    override fun onPause() {
        webView.onPause()
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the WebView's resources before the activity is torn down.
        webView.destroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's back/forward list, which onRestoreInstanceState hands back after
        // recreation.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    private inner class AndroidDownloadBridge {

        @JavascriptInterface
        fun updateTheme(isLight: Boolean) {
            runOnUiThread {
                window.statusBarColor = if (isLight) Color.parseColor("#f3f4f6") else Color.parseColor("#0b0f14")
                window.navigationBarColor = if (isLight) Color.WHITE else Color.parseColor("#0b0f14")
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.isAppearanceLightStatusBars = isLight
                controller.isAppearanceLightNavigationBars = isLight
            }
        }

        @JavascriptInterface
        fun downloadUrl(url: String?, filename: String?) {
            enqueueDownload(
                rawUrl = url,
                fileNameHint = filename,
                userAgent = null,
                contentDisposition = null,
                mimeType = null
            )
        }

        @JavascriptInterface
        fun saveImageBase64(dataUrl: String?, filename: String?) {
            Thread {
                val decoded = decodeImageDataUrl(dataUrl)
                if (decoded == null) {
                    showToast("图片数据无效，保存失败")
                    return@Thread
                }
                val resolvedFileName = resolveImageFileName(filename, decoded.mimeType)
                when (saveImageBytes(decoded.bytes, decoded.mimeType, resolvedFileName)) {
                    SaveImageResult.SUCCESS -> showToast("图片已保存")
                    SaveImageResult.FAILED -> showToast("图片保存失败，请重试")
                    SaveImageResult.PENDING_PERMISSION -> Unit
                }
            }.start()
        }
    }

    private inner class AppWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // 清理旧回调
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = filePathCallback

            return try {
                val mimeTypes = fileChooserParams?.acceptTypes ?: emptyArray()
                val isImageType = mimeTypes.any { it.startsWith("image/") || it == "image/*" } || mimeTypes.isEmpty()
                val isMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                if (isImageType && isMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 使用系统图片选择器（最多选取10张）
                    val intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                        type = "image/*"
                        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MAX_BATCH_PICK)
                    }
                    launchFileChooser(intent)
                    return true
                }

                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (isImageType) "image/*" else "*/*"
                    if (isMultiple) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }

                // 如果是图片选择且需要拍照选项，检查相机权限
                if (isImageType && !isMultiple) {
                    val cameraPermission = ContextCompat.checkSelfPermission(
                        this@MainActivity,
                        Manifest.permission.CAMERA
                    )
                    if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                        // 已有相机权限，构建包含相机的文件选择器
                        val chooserIntent = createFileChooserWithCamera(galleryIntent)
                        launchFileChooser(chooserIntent)
                    } else {
                        // 请求相机权限
                        pendingFileChooserIntent = galleryIntent
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                } else {
                    launchFileChooser(galleryIntent)
                }
                true
            } catch (e: Exception) {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                false
            }
        }
    }

    private inner class AppWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the page itself. Subdomains such as cdn.<HOST>
         * stay inside. A host that only ends with HOST's text without a dot, or an empty host as
         * in mailto: or tel: links, goes to an external app, and true stops the WebView from
         * loading it.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val host = url.host ?: ""
            val isAppDomain =
                host == HOST ||
                    host.endsWith(".$HOST") ||
                    host == LEGACY_HOST ||
                    host.endsWith(".$LEGACY_HOST")

            if (!isAppDomain) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: ActivityNotFoundException) {
                    // User may not have a browser
                }
                return true
            }
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
            // This first completion lets the splash screen go; later loads leave the flag alone.
            if (!isPageLoaded) {
                isPageLoaded = true
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Failed subresources such as images are ignored; only a failed main-frame load
            // replaces the page with the error view.
            if (request?.isForMainFrame == true) {
                showError()
            }
        }
    }

    /**
     * Holds everything the storage permission callback needs to finish a save it could not start.
     */
    private data class PendingImageSave(
        val bytes: ByteArray,
        val mimeType: String,
        val fileName: String
    )

    private data class DecodedImageData(
        val bytes: ByteArray,
        val mimeType: String
    )

    /**
     * PENDING_PERMISSION means storagePermissionLauncher's callback will report the outcome later.
     */
    private enum class SaveImageResult {
        SUCCESS,
        PENDING_PERMISSION,
        FAILED
    }
}
