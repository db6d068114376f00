package ir.talsanor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication()

/** The page of [scene], normalized, clockwise from top left. */
val PAGE = doubleArrayOf(130 / 599.0, 120 / 799.0, 480 / 599.0, 140 / 799.0, 470 / 599.0, 690 / 799.0, 110 / 599.0, 660 / 799.0)

/** A photo of a light page with text lines on a darker table, 600x800, as a JPEG. */
fun scene(name: String = "scene.jpg", lines: Int = 12): File {
    val b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
    val c = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
    c.drawColor(0xFF40352C.toInt())
    p.color = 0xFFF0EEE8.toInt()
    c.drawPath(Path().apply { moveTo(130f, 120f); lineTo(480f, 140f); lineTo(470f, 690f); lineTo(110f, 660f); close() }, p)
    p.color = 0xFF555555.toInt()
    for (i in 0 until lines) c.drawRect(170f, 200f + i * 36, 420f, 212f + i * 36, p)
    return File(app.cacheDir, name).also { f -> f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 92, it) } }
}

/** A document on disk whose pages are plain images of the given colours, each its own source. */
fun document(vararg colours: Int): ScanDocument {
    val d = ScanDocument.create(app)
    colours.forEach { colour ->
        val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        val p = ScanPage(java.util.UUID.randomUUID().toString(), "${java.util.UUID.randomUUID()}-source.jpg", ScanEngine.fullCorners())
        Images.jpeg(b, d.rendered(p)); Images.jpeg(b, File(d.dir, p.source)); d.pages.add(p)
    }
    d.save()
    return d
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the app and opens [d] from the home screen's list. */
fun open(d: ScanDocument): MainActivity = launch().also { a ->
    assertTrue(views(a.window.decorView).first { it is TextView && it.text.startsWith(d.title + "\n") }.performClick())
}

/** Taps the page row that shows [label]. */
fun tapPage(a: MainActivity, label: String) { assertTrue((find(a, label).parent as View).performClick()); settle(a) }

/** Runs the main looper, letting the worker threads go on, until [done]. */
fun waitFor(what: String, step: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 90_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

fun settle(a: MainActivity) { shadowOf(Looper.getMainLooper()).idle(); waitFor("task") { !a.busy } }

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun find(a: Activity, text: String): View =
    views(a.window.decorView).first { (it is TextView && it.text.toString() == text) || it.contentDescription?.toString() == text }

fun click(a: Activity, text: String) { assertTrue(find(a, text).performClick()); shadowOf(Looper.getMainLooper()).idle() }

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.message() = shadowOf(this as AlertDialog).message.toString()

fun pick(d: AlertDialog, item: Int) { shadowOf(d).clickOnItem(item); shadowOf(Looper.getMainLooper()).idle() }

/** Each corner within [tolerance] of the expected one. */
fun near(expected: DoubleArray, actual: DoubleArray, tolerance: Double = 0.04) =
    (0 until 8).all { abs(expected[it] - actual[it]) < tolerance }

fun press(d: AlertDialog, which: Int = AlertDialog.BUTTON_POSITIVE) { assertTrue(d.getButton(which).performClick()); shadowOf(Looper.getMainLooper()).idle() }
