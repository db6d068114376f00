/*
 * Runs a live document-scan screen on the legacy android.hardware.Camera API. It opens the back
 * camera, picks picture and preview sizes, and sends throttled preview frames to one background
 * analyzer that calls DetectorRuntime. Detected corners pass through LiveTracker into the
 * CaptureGuide overlay and the status text. A shutter press autofocuses and calls takePicture,
 * writes the JPEG on a separate io executor, and returns RESULT_OK with the low-light flag and the
 * tracked corners. Background results touch the UI only after the main thread rechecks paused,
 * taking and the identity of the current camera.
 */
package ir.talsanor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import org.opencv.core.Mat

/**
 * Lifecycle order matters: paused starts true, onResume clears it, and the camera opens only when
 * the surface is valid and permission is granted. onPause and surfaceDestroyed both release the
 * camera.
 */
class CameraActivity : Activity(), SurfaceHolder.Callback {
    private lateinit var surface: SurfaceView
    private lateinit var guide: CaptureGuide
    private lateinit var frame: FrameLayout
    private lateinit var flash: Button
    private lateinit var nightButton: Button
    private lateinit var shutter: Button
    private lateinit var status: TextView
    /**
     * Null whenever the camera is closed. Callbacks compare this field with their own camera by
     * identity (===) so results from a closed or reopened camera are dropped.
     */
    private var camera: Camera? = null
    private var lamp = false
    private var night = false
    /**
     * True from a shutter press until the picture is saved, fails or times out. While it is set,
     * the button actions, tap focus, preview analysis and overlay updates are all suppressed.
     */
    private var taking = false
    /**
     * Set only after startPreview succeeds and cleared in closeCamera; capture refuses to run
     * until it is set.
     */
    private var ready = false
    /**
     * A single background-priority thread, so at most one analysis task runs at a time; the
     * analyzing flag also keeps frames from queueing behind it.
     */
    private val analyzer = Executors.newSingleThreadExecutor { task ->
        Thread({ android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); task.run() }, "TalsaNor-analysis")
    }
    private val analyzing = AtomicBoolean(false)
    private val tracker = LiveTracker()
    /**
     * Timestamp of the last frame sent for analysis, used to throttle analysis to one frame per
     * 280 ms.
     */
    private var lastAnalysis = 0L
    /**
     * Set in openCamera; when false, capture sends no live corners because they would not match
     * the picture's geometry.
     */
    private var hintCompatible = false
    /**
     * Set once JPEG bytes arrive, so a timeout firing during the file write does not reset the
     * capture.
     */
    private var delivered = false
    /**
     * Width over height of the preview as shown after rotation. The default of 3/4 holds until
     * openCamera computes the real value.
     */
    private var previewRatio = 3.0 / 4.0
    /**
     * Clockwise degrees used for display orientation, JPEG rotation, frame conversion and the
     * tap-to-sensor mapping.
     */
    private var rotation = 90
    /**
     * Becomes true after the first successful detection; only then does expireOverlay show the
     * placement hint.
     */
    private var modelReady = false
    private var frameLow = false
    /**
     * Raw, unrotated preview buffer dimensions, needed to read the NV21 bytes.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * User exposure bias in EV, from -2.0 to +2.0 in steps of 0.1, set through the seek bar.
     */
    private var exposureEv = 0f

    private fun dp(n: Int) = Palette.dp(this, n)
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The native library must be loaded before any Mat is created in the analysis path.
        System.loadLibrary("opencv_java4")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val root = Palette.root(this)
        // The number of pages already captured; the title shows the next page number, count + 1.
        val count = intent.getIntExtra("page_count", 0)
        root.addView(label("اسکن زنده  •  صفحهٔ ${persian(count + 1)}", 20f))
        status = label("در حال آماده‌سازی تشخیص کاغذ…", 12f)
        root.addView(status)

        frame = FrameLayout(this).apply { background = Palette.dark(this@CameraActivity); clipToOutline = true }
        surface = SurfaceView(this).also { it.holder.addCallback(this) }
        guide = CaptureGuide(this)
        // These 1×1 sizes are placeholders that fitPreview replaces once the frame has been laid
        // out.
        frame.addView(surface, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        frame.addView(guide, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
        root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        frame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitPreview() }
        // Converts a tap into fractions of the surface size (0..1). Returning true consumes every
        // event, so only ACTION_UP triggers focus.
        surface.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP) { focus(e.x / surface.width, e.y / surface.height); v.performClick() }
            true
        }

        val controls = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(0, dp(10), 0, dp(8)) }
        // The torch is reapplied to the camera before the label changes; without a camera,
        // applyOptions does nothing and the flag waits for the next open.
        flash = button("چراغ", false) { lamp = !lamp; applyOptions(); flash.text = if (lamp) "چراغ روشن" else "چراغ" }
        nightButton = button("نور کم", false) {
            night = !night; nightButton.text = if (night) "✓ نور کم" else "نور کم"; applyOptions()
        }
        val light = button("نوردهی", false) { exposureDialog() }
        // The three controls share the width equally, with a start margin between neighbours in
        // the RTL row.
        listOf(flash, nightButton, light).forEachIndexed { i, v ->
            controls.addView(v, LinearLayout.LayoutParams(0, dp(48), 1f).apply { if (i > 0) marginStart = dp(7) })
        }
        root.addView(controls)

        val dock = LinearLayout(this).apply {
            gravity = Gravity.CENTER; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(4), dp(8), dp(4), dp(8))
            background = Palette.surface(this@CameraActivity)
        }
        // Calls finish without setResult, so the caller receives the default RESULT_CANCELED.
        val done = button(if (count > 0) "تمام (${persian(count)})" else "بازگشت", false) { finish() }
        dock.addView(done, LinearLayout.LayoutParams(0, dp(52), 1f))
        // Built directly rather than through button(), so its click is not gated on taking.
        // capture() checks the flag itself, and the button is disabled during a capture.
        shutter = Button(this).apply {
            text = ""; contentDescription = "ثبت عکس"
            background = RippleDrawable(ColorStateList.valueOf(0x557B49B5),
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Palette.PURPLE); setStroke(dp(5), 0xFFDAC0F4.toInt()) }, null)
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            setOnClickListener { capture() }
        }
        val shutterWrap = FrameLayout(this).apply {
            addView(shutter, FrameLayout.LayoutParams(dp(68), dp(68), Gravity.CENTER))
            addView(ImageView(this@CameraActivity).apply {
                setImageDrawable(AppIcon("camera", Palette.LIGHT)); isClickable = false
            }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
        }
        dock.addView(shutterWrap, LinearLayout.LayoutParams(dp(94), dp(76)))
        dock.addView(label("لمس عکس\nبرای فوکوس", 11f), LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(dock)

        // Request code 80 is matched in onRequestPermissionsResult. If permission is already
        // granted, surfaceCreated or onResume opens the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 80)
        // Starts the overlay refresh loop, which reposts itself every 250 ms until the activity is
        // destroyed.
        main.post(expireOverlay)
    }

    private fun label(s: String, size: Float = 15f) = TextView(this).apply {
        text = s; textSize = size; setTextColor(Palette.INK); gravity = Gravity.CENTER; setPadding(dp(8), dp(6), dp(8), dp(6))
    }

    private fun button(s: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = s; textSize = 14f; isAllCaps = false; setTextColor(Palette.INK); minHeight = dp(50)
        minimumWidth = 0; setPadding(dp(8), dp(5), dp(8), dp(5))
        Palette.decorate(this, primary)
        // Every button built here ignores clicks while a capture is in progress.
        setOnClickListener { if (!taking) action() }
    }

    // Western digits to Persian digits
    private fun persian(n: Int) = n.toString().map { if (it in '0'..'9') ('۰' + (it - '0')) else it }.joinToString("")
    private fun exposureDialog() {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(16)) }
        body.addView(label("نوردهی دوربین", 14f))
        val seek = SeekBar(this).apply {
            // Maps exposureEv onto 0..40; for example, 0.5 EV gives progress 25 and -2.0 EV gives
            // 0.
            max = 40; progress = (exposureEv * 10 + 20).roundToInt()
            progressTintList = ColorStateList.valueOf(Palette.PURPLE)
            thumbTintList = ColorStateList.valueOf(Palette.PURPLE)
        }
        body.addView(seek)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, u: Boolean) {
                // Only changes made by the user are applied, so setting the initial progress does
                // not trigger applyOptions.
                if (u) { exposureEv = (p - 20) / 10f; applyOptions() }
            }
            override fun onStartTrackingTouch(s: SeekBar) = Unit
            override fun onStopTrackingTouch(s: SeekBar) = Unit
        })
        AlertDialog.Builder(this).setTitle("تنظیم نوردهی").setView(body).setPositiveButton("تمام", null)
            .setNeutralButton("خودکار") { _, _ -> exposureEv = 0f; applyOptions() }.show()
    }
    override fun onResume() {
        // If the surface survived the pause, surfaceCreated will not fire again, so the camera is
        // reopened here.
        super.onResume(); paused = false
        if (surface.holder.surface.isValid) openCamera()
    }

    override fun onPause() {
        // Capture state, the timeout, the tracker and the overlay are reset before the camera
        // closes. Analysis results that arrive later are dropped by their paused check.
        paused = true; taking = false; shutter.isEnabled = true; main.removeCallbacks(timeout)
        tracker.clear(); guide.show(null, false); closeCamera(); super.onPause()
    }

    override fun onDestroy() {
        // Removes every pending runnable, including expireOverlay and timeout. shutdown lets
        // already queued tasks finish, and the save path checks isDestroyed before touching the
        // result.
        main.removeCallbacksAndMessages(null); io.shutdown(); analyzer.shutdown(); super.onDestroy()
    }

    override fun onRequestPermissionsResult(request: Int, names: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(request, names, results)
        if (request == 80) {
            // Only the first result is checked, since only the camera permission is requested.
            if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
            else AlertDialog.Builder(this).setMessage("برای گرفتن عکس، اجازهٔ دوربین لازم است. انتخاب از گالری بدون این اجازه کار می‌کند.")
                .setPositiveButton("بازگشت") { _, _ -> finish() }.setCancelable(false).show()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) = openCamera()
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    override fun surfaceDestroyed(holder: SurfaceHolder) = closeCamera()
    private fun openCamera() {
        // These guards make the method safe to call from surfaceCreated, onResume and the
        // permission result in any order; it opens the camera at most once.
        if (paused || camera != null || !surface.holder.surface.isValid) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        try {
            // Chooses the first back-facing camera; the exception that follows is handled by the
            // catch below, which shows the error dialog.
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull { index ->
                val info = Camera.CameraInfo(); Camera.getCameraInfo(index, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: throw IllegalStateException("دوربین پشت در دسترس نیست")
            val info = Camera.CameraInfo(); Camera.getCameraInfo(id, info)
            val display = when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270; else -> 0
            }
            rotation = CaptureGeometry.backRotation(info.orientation, display)
            camera = Camera.open(id)
            val camera = camera!!
            val p = camera.parameters
            // Picks the largest picture size of at most 16 MP, or the smallest size if all are
            // larger. For example, 5184×3888 (20.2 MP) is skipped and 4608×3456 (15.9 MP) is kept.
            val picture = p.supportedPictureSizes
                .filter { it.width.toLong() * it.height <= 16_000_000L }
                .maxByOrNull { it.width.toLong() * it.height }
                ?: p.supportedPictureSizes.minByOrNull { it.width.toLong() * it.height }!!
            p.setPictureSize(picture.width, picture.height); p.jpegQuality = 97; p.setRotation(rotation)
            val ratio = picture.width.toDouble() / picture.height
            // Scores each preview size by aspect mismatch (weighted 12) plus the distance of its
            // long side from 640, measured in units of 640. For a 4:3 picture, 640×480 scores 0
            // while 1280×720 scores about 5.33 + 1.0 = 6.33.
            val preview = p.supportedPreviewSizes.minByOrNull { size ->
                abs(size.width.toDouble() / size.height - ratio) * 12.0 + abs(maxOf(size.width, size.height) - 640) / 640.0
            }!!
            p.setPreviewSize(preview.width, preview.height); p.previewFormat = ImageFormat.NV21
            frameWidth = preview.width; frameHeight = preview.height
            // Live corners only carry over when preview and picture share an aspect ratio
            hintCompatible = abs(preview.width.toDouble() / preview.height - ratio) < 0.015
            // At 90 or 270 degrees the displayed frame is transposed, so a 640×480 buffer shows as
            // 480×640 and previewRatio becomes 0.75.
            val renderedWidth = if (rotation == 90 || rotation == 270) preview.height else preview.width
            val renderedHeight = if (rotation == 90 || rotation == 270) preview.width else preview.height
            previewRatio = renderedWidth.toDouble() / renderedHeight
            if (p.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true)
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            if (p.supportedWhiteBalance?.contains(Camera.Parameters.WHITE_BALANCE_AUTO) == true)
                p.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
            // All parameters are applied in one set call before the preview display is attached
            // and started.
            camera.parameters = p; camera.setDisplayOrientation(rotation); camera.setPreviewDisplay(surface.holder)
            // The lamp button stays usable only if torch mode is supported.
            flash.isEnabled = p.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true
            if (!flash.isEnabled) flash.text = "چراغ ندارد"
            // In buffer mode, each frame's array must be handed back with addCallbackBuffer or the
            // preview stops delivering frames, which is why the array is returned at the end of
            // every call.
            camera.setPreviewCallbackWithBuffer(object : Camera.PreviewCallback {
                override fun onPreviewFrame(data: ByteArray?, cam: Camera) {
                    if (data == null) return
                    val now = SystemClock.elapsedRealtime()
                    // A frame is analyzed only if the screen is not paused, no capture is running,
                    // 280 ms have passed and no analysis is in flight. The compare-and-set claims
                    // the single slot.
                    if (!paused && !taking && now - lastAnalysis >= 280 && analyzing.compareAndSet(false, true)) {
                        lastAnalysis = now
                        // The frame is copied because the original buffer goes straight back to
                        // the camera below.
                        val bytes = data.copyOf()
                        // Dimensions and rotation are captured now so a camera reopen cannot
                        // change them while the task runs.
                        val w = frameWidth; val h = frameHeight; val angle = rotation
                        analyzer.execute {
                            var rgb: Mat? = null
                            try {
                                rgb = PreviewFrames.toRgb(bytes, w, h, angle)
                                val result = DetectorRuntime.detect(this@CameraActivity, rgb, true)
                                // Results are discarded if the activity paused, a capture started,
                                // or this frame came from a camera that has since been replaced.
                                runOnUiThread { if (!paused && !taking && this@CameraActivity.camera === cam) {
                                    modelReady = true; frameLow = result.lowLight
                                    tracker.update(if (result.found) result.corners else null, SystemClock.elapsedRealtime()).let { smooth ->
                                        guide.show(smooth, tracker.stableFrames >= 2)
                                        status.text = when {
                                            smooth == null -> if (result.lowLight) "نور کم • چراغ را روشن کن" else "در حال پیدا کردن مرز برگه…"
                                            tracker.stableFrames < 2 -> "کاغذ پیدا شد • گوشی را ثابت نگه دار"
                                            else -> "کادر آماده است • دکمهٔ ثبت را بزن" }
                                    } } }
                            } catch (e: Throwable) { runOnUiThread { if (!paused) {
                                guide.show(null, false); tracker.clear()
                                status.text = "تشخیص زنده آماده نیست؛ ثبت و تنظیم دستی ممکن است"
                            } } } finally { rgb?.release(); analyzing.set(false) }
                        }
                    }
                    // The buffer is re-queued only to the camera that is still current; errors
                    // from a released camera are ignored.
                    try { if (this@CameraActivity.camera === cam) cam.addCallbackBuffer(data) } catch (e: Exception) { }
                }
            })
            // Three NV21 buffers of width × height × 3/2 bytes each; a 640×480 preview needs
            // 460,800 bytes per buffer.
            repeat(3) { camera.addCallbackBuffer(ByteArray(preview.width * preview.height * 3 / 2)) }
            camera.startPreview(); ready = true
            // Resizes the view now that previewRatio is known, and reapplies torch and exposure
            // settings kept from before a reopen.
            fitPreview(); applyOptions()
        } catch (e: Exception) {
            // Releases a partly opened camera before showing the dialog that offers to go back.
            closeCamera()
            AlertDialog.Builder(this).setTitle("دوربین باز نشد")
                .setMessage("دوربین برنامهٔ دیگری را ببندید و دوباره امتحان کنید. انتخاب عکس از گالری هم در دسترس است.")
                .setPositiveButton("بازگشت") { _, _ -> finish() }.setCancelable(false).show()
        }
    }

    /**
     * Letterboxes the surface and guide to previewRatio inside the frame. For a 1080×1500 frame
     * (0.72) and a ratio of 0.75, the width stays 1080 and the height becomes 1440.
     */
    private fun fitPreview() {
        if (frame.width <= 0 || frame.height <= 0) return
        val availableRatio = frame.width.toDouble() / frame.height
        val width: Int; val height: Int
        if (availableRatio > previewRatio) { height = frame.height; width = (height * previewRatio).toInt() }
        else { width = frame.width; height = (width / previewRatio).toInt() }
        surface.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        guide.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
    }

    /**
     * Night mode adds 0.65 EV to the user bias, and the sum is converted to compensation steps.
     * For example, 0.5 EV with night mode and a step of 1/3 gives 1.15 × 3 = 3.45, which rounds to
     * index 3 and is then clamped to the supported range.
     */
    private fun applyOptions() {
        val camera = camera ?: return
        try {
            val p = camera.parameters
            if (p.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true)
                p.flashMode = if (lamp) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            val step = p.exposureCompensationStep
            // Cameras that report a zero step do not support compensation, so the exposure is left
            // unchanged.
            if (step > 0f) p.exposureCompensation = ((exposureEv + (if (night) 0.65f else 0f)) / step).roundToInt()
                .coerceIn(p.minExposureCompensation, p.maxExposureCompensation)
            camera.parameters = p
        } catch (e: Exception) { status.text = "این تنظیم نور روی دوربین در دسترس نیست" }
    }

    private fun focus(x: Float, y: Float) {
        // Taps are ignored during a capture so they do not disturb the autofocus that capture()
        // starts.
        val camera = camera ?: return; if (taking) return
        try {
            camera.cancelAutoFocus(); val p = camera.parameters
            // Without AUTO focus support, the method returns after cancelling the running focus
            // and leaves the parameters unchanged.
            if (p.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) != true) return
            p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            val point = CaptureGeometry.toSensor(x.toDouble(), y.toDouble(), rotation)
            // Maps 0..1 sensor fractions onto the camera's -1000..1000 area coordinates.
            val cx = (point.first * 2_000 - 1_000).toInt(); val cy = (point.second * 2_000 - 1_000).toInt()
            // Builds a 240-unit square that stays inside ±1000 at the edges. A centre at 1000
            // gives 760..1000, so the square keeps its full size.
            val area = Rect((cx - 120).coerceIn(-1_000, 760), (cy - 120).coerceIn(-1_000, 760),
                (cx + 120).coerceIn(-760, 1_000), (cy + 120).coerceIn(-760, 1_000))
            if (p.maxNumFocusAreas > 0) p.focusAreas = listOf(Camera.Area(area, 900))
            if (p.maxNumMeteringAreas > 0) p.meteringAreas = listOf(Camera.Area(area, 800))
            camera.parameters = p; status.text = "در حال فوکوس…"
            // The status only reports the outcome; a failed focus does not retry.
            camera.autoFocus { ok, _ -> status.text = if (ok) "فوکوس آماده است" else "کمی فاصله بگیرید و دوباره لمس کنید" }
        } catch (e: Exception) { }
    }
    /**
     * Posted for 12 s by capture. If no JPEG has arrived, it re-enables the shutter and restarts
     * the preview, because takePicture stops it.
     */
    private val timeout = Runnable {
        if (taking && !delivered) { taking = false; shutter.isEnabled = true
            status.text = "عکس ثبت نشد؛ دوباره امتحان کنید"; try { camera?.startPreview() } catch (e: Exception) { } }
    }

    private fun capture() {
        val camera = camera ?: return; if (!ready || taking) return
        // Snapshots the tracked corners before the shot, and only when preview and picture share
        // an aspect ratio.
        val captureHint = if (hintCompatible) tracker.current(SystemClock.elapsedRealtime()) else null
        taking = true; delivered = false; shutter.isEnabled = false; status.text = "در حال ثبت؛ گوشی را ثابت نگه دارید"
        main.postDelayed(timeout, 12_000)
        // Local guard that makes shoot run once even though both the autofocus callback and the
        // delayed runnable call it.
        var sent = false
        // Fires once, after autofocus or the fallback delay, whichever comes first
        fun shoot() {
            // Skips the shot if the activity paused, the camera was replaced, or the timeout
            // already reset the capture.
            if (sent || paused || this.camera !== camera || !taking) return
            sent = true
            try {
                // Only the JPEG callback is used. Each failure path restarts the preview, because
                // the camera stops it during takePicture.
                camera.takePicture(null, null, Camera.PictureCallback { data, _ ->
                    if (data == null || data.isEmpty()) {
                        taking = false; shutter.isEnabled = true; main.removeCallbacks(timeout)
                        status.text = "عکس ثبت نشد"; try { camera.startPreview() } catch (e: Exception) { }
                        return@PictureCallback
                    }
                    delivered = true; main.removeCallbacks(timeout)
                    // The file write runs on the io executor so the main thread is not blocked by
                    // disk access.
                    io.execute {
                        try {
                            // The target path comes from the "file" extra and is canonicalized.
                            // require accepts it only if it sits directly in cacheDir/capture;
                            // anything else throws into the save-error branch.
                            val output = File(intent.getStringExtra("file") ?: error("Missing output")).canonicalFile
                            val allowed = File(cacheDir, "capture").canonicalFile
                            require(output.parentFile == allowed)
                            output.outputStream().use { it.write(data) }
                            runOnUiThread { if (!isDestroyed) {
                                // low_light reports the night toggle; live_corners may be null
                                // when there was no tracked hint.
                                setResult(RESULT_OK, Intent().putExtra("low_light", night).putExtra("live_corners", captureHint)); finish()
                            } }
                        } catch (e: Exception) {
                            runOnUiThread {
                                taking = false; shutter.isEnabled = true; status.text = "ذخیرهٔ عکس انجام نشد"
                                try { this@CameraActivity.camera?.startPreview() } catch (e: Exception) { }
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                taking = false; shutter.isEnabled = true; main.removeCallbacks(timeout)
                status.text = "ثبت عکس انجام نشد؛ دوباره امتحان کنید"
            }
        }
        // Shoots when autofocus reports or after 1.4 s, whichever is first; if autoFocus itself
        // throws, it shoots at once.
        try {
            camera.autoFocus { _, _ -> shoot() }
            main.postDelayed({ shoot() }, 1_400)
        } catch (e: Exception) { shoot() }
    }

    /**
     * The frame callback is detached before release so no frame reaches a released camera. Errors
     * are ignored, and the field always ends up null.
     */
    private fun closeCamera() {
        ready = false; try {
            camera?.setPreviewCallbackWithBuffer(null); camera?.stopPreview(); camera?.release()
        } catch (e: Exception) { }
        camera = null
    }

    /**
     * Main-thread handler that carries the capture timeout and the overlay refresh loop.
     */
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Starts as true so nothing opens the camera before onResume.
     */
    private var paused = true
    // Refreshes the guide overlay so stale corners fade out between analyses
    private val expireOverlay = object : Runnable {
        override fun run() {
            if (isDestroyed) return
            // The overlay is left unchanged during a capture so the status messages from capture
            // stay visible.
            if (!taking) {
                guide.show(tracker.current(SystemClock.elapsedRealtime()), tracker.stableFrames >= 2)
                // The placement hint appears only after the detector has run at least once and the
                // tracker currently holds no corners.
                if (modelReady && tracker.corners == null)
                    status.text = if (frameLow) "نور کم • چراغ را روشن کن؛ برگه کامل داخل تصویر باشد"
                                  else "برگه را کامل داخل تصویر قرار بده"
            }
            // Reposts itself every 250 ms; onDestroy removes it, and the isDestroyed check ends
            // the loop as well.
            main.postDelayed(this, 250)
        }
    }
}
