/*
 * Finds a document's four corners in an image: `neural` runs an ONNX model that outputs four
 * 128x128 corner heatmaps, and `refine` snaps the resulting quad to nearby colour edges. `detect`
 * then chooses between that snapped quad, ScanEngine's classical result and a caller hint. `load`
 * must succeed before `neural` can return anything. The session and environment are shared state,
 * guarded by the object lock in `load` and `neural`. Corner arrays everywhere are 8 doubles
 * `x0,y0,…,x3,y3`, normalized to 0..1 of the image size.
 */
package ir.talsanor.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/// Hybrid document detector: an on-device neural network proposes the corners,
/// a classical gradient snap refines them to the document boundary, and the
/// ScanEngine geometry judges the result. When the network is unavailable or
/// unsure, the classical engine is used.
object DocumentDetector {
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null

    @Synchronized
    @Throws(OrtException::class)
    fun load(path: String) {
        // Repeat calls are no-ops once a session exists, and sharing the object lock with `neural`
        // keeps the session from changing during a run.
        if (session != null) return
        val environment = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions()
        try {
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // Turning off spinning keeps idle worker threads from busy-waiting between runs.
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addConfigEntry("session.inter_op.allow_spinning", "0")
            session = environment.createSession(path, options)
            // `env` is set only after `createSession` succeeds, so a failed load leaves both
            // fields null and `neural` keeps returning null.
            env = environment
        } finally {
            options.close() // free the native options object
        }
    }

    data class Proposal(val corners: DoubleArray, val confidence: Double)

    @Synchronized
    fun neural(rgb: Mat): Proposal? {
        /**
         * Returns null until `load` has succeeded.
         */
        val s = session ?: return null
        val environment = env ?: return null
        val resized = Mat()
        val input = FloatArray(3 * 256 * 256)
        try {
            Imgproc.resize(rgb, resized, Size(256.0, 256.0))
            // BGR -> RGB, normalize, NCHW layout
            val bytes = ByteArray(256 * 256 * 3)
            resized.get(0, 0, bytes)
            for (p in 0 until 256 * 256) {
                for (c in 0 until 3) {
                    // Repacks interleaved 8-bit pixels into planar channel order scaled to 0..1,
                    // with plane `c` read from byte `2 - c` of each pixel.
                    input[c * 256 * 256 + p] = (bytes[p * 3 + (2 - c)].toInt() and 0xFF) / 255f
                }
            }
        } finally {
            resized.release()
        }

        val inputTensor = OnnxTensor.createTensor(
            environment, FloatBuffer.wrap(input), longArrayOf(1, 3, 256, 256),
        )
        /**
         * Row block k of this Mat holds heatmap k, so the strip index is the corner index the
         * model emitted, before reordering.
         */
        val heat = Mat(512, 128, CvType.CV_32FC1) // vertically stacked 4 x 128
        val stripHeight = 128
        var confidence = 1.0
        try {
            // `use` closes the native result once its floats are copied into `heat`.
            s.run(mapOf("img" to inputTensor)).use { result ->
                val out = result.get(0) as OnnxTensor
                val data = FloatArray(4 * stripHeight * 128)
                out.getFloatBuffer().get(data)
                heat.put(0, 0, data)
            }
            val corners = ArrayList<Point>(4)
            for (stripIndex in 0 until 4) {
                val strip =
                    heat.rowRange(stripIndex * stripHeight, (stripIndex + 1) * stripHeight)
                val stripBytes = Mat()
                val contours = ArrayList<MatOfPoint>()
                val hierarchy = Mat()
                try {
                    val extremes = Core.minMaxLoc(strip)
                    // The reported confidence is the weakest corner's peak heat, not an average.
                    confidence = minOf(confidence, extremes.maxVal)
                    if (extremes.maxVal < 0.35) return null // no real heatmap
                    // The cut is 42% of the peak but never below 0.3. A peak of 0.8 gives 0.336,
                    // and a peak of 0.5 gives 0.3 because 0.21 is under the floor. Threshold
                    // output stays float 0/255, so it is converted to 8-bit for `findContours`.
                    Imgproc.threshold(strip, stripBytes, max(0.3, extremes.maxVal * 0.42), 255.0, Imgproc.THRESH_BINARY)
                    stripBytes.convertTo(stripBytes, CvType.CV_8UC1)
                    Imgproc.findContours(stripBytes, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
                    val blob = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return null
                    val moment = Imgproc.moments(blob)
                    // Rejects an empty blob and any blob above 10% of the strip (1638.4 px), since
                    // a heatmap that diffuse does not mark a single corner.
                    if (moment.m00 < 0.1 || moment.m00 > 128.0 * 128 * 0.1) return null
                    corners.add(
                        Point((moment.m10 / moment.m00 + 0.5) / 128.0, (moment.m01 / moment.m00 + 0.5) / stripHeight),
                    )
                } finally {
                    // release every Mat/MatOfPoint explicitly: native memory
                    strip.release()
                    stripBytes.release()
                    contours.forEach { it.release() }
                    hierarchy.release()
                }
            }
            val ordered = ScanEngine.ordered(corners.toTypedArray())
            // Interleaves the ordered points into `x,y` pairs: index 2k is `ordered[k].x` and 2k+1
            // is `ordered[k].y`.
            val points = DoubleArray(8) { if (it % 2 == 0) ordered[it / 2].x else ordered[it / 2].y }
            return if (ScanEngine.valid(points)) Proposal(points, confidence) else null
        } finally {
            heat.release()
            // The input tensor wraps native memory and is closed here whether or not the run
            // succeeded.
            inputTensor.close()
        }
    }

    fun detect(
        rgb: Mat,
        fast: Boolean = false,
        hint: DoubleArray? = null,
    ): ScanEngine.Detection {
        val quality = ScanEngine.quality(rgb)
        var neural = neural(rgb)
        if (neural == null && quality.luminance < 80) {
            val boosted = Mat() // pixel gain for the low-light forward pass
            try {
                // Gain brings mean luminance toward 90, clamped to 1..4. Luminance 45 gives 2.0,
                // and luminance 10 gives 9, clamped to 4. This retry only runs when the first pass
                // failed in a dark frame.
                val gain = (90.0 / max(3.0, quality.luminance)).coerceIn(1.0, 4.0)
                rgb.convertTo(boosted, -1, gain, 0.0)
                neural = neural(boosted)
            } finally {
                boosted.release() // native memory: release explicitly
            }
        }
        val workingResolution = if (fast) 640 else 1100
        if (neural != null) {
            // Snap the proposal to the strongest nearby image edges
            val snapped = refine(rgb, neural.corners, workingResolution)
            // In fast mode a confident network result skips the classical cross-check entirely.
            if (fast && neural.confidence >= 0.9) {
                return ScanEngine.Detection(snapped, true, neural.confidence, quality.lowLight, quality.blurry)
            }
            // Geometry cross-check against the classical engine: when it agrees
            // with the snapped corners, or a confident classical result overlaps
            // an unsure neural box a lot and is not much smaller, the classical
            // corners win.
            val classical = if (fast) {
                ScanEngine.detect(rgb, 480, true)
            } else {
                ScanEngine.detect(rgb)
            }
            if (classical.found) {
                // `distance` is the largest single-corner gap, so one corner off by 0.045 or more
                // of the frame breaks agreement.
                val agree = distance(classical.corners, snapped) < 0.045
                val conflicted = neural.confidence < 0.9 &&
                    classical.confidence > 0.18 &&
                    overlap(classical.corners, snapped) > 0.52 &&
                    area(classical.corners) > area(snapped) * 0.90
                if (agree || conflicted) {
                    // Classical corners are returned, but the confidence stays the network's.
                    return classical.copy(confidence = neural.confidence)
                }
            }
            return ScanEngine.Detection(snapped, true, neural.confidence, quality.lowLight, quality.blurry)
        }
        if (fast) {
            // Neural missed: accept only a confident classical result,
            // otherwise report the default corners as not found.
            if (quality.blurVariance > 3.0) {
                val classical = ScanEngine.detect(rgb, 480, true)
                if (classical.found && classical.confidence > 0.18) return classical
            }
            return ScanEngine.Detection(ScanEngine.defaultCorners(), false, 0.0, quality.lowLight, quality.blurry)
        }
        val classical = ScanEngine.detect(rgb)
        if (classical.found) return classical
        // Classical found nothing: a valid hint quad is refined and returned
        // as a found detection.
        if (hint != null && ScanEngine.valid(hint)) {
            // A hint is only used on the slow path after classical fails. It gets a fixed
            // confidence of 0.35 and is snapped at full 1100 resolution.
            return ScanEngine.Detection(refine(rgb, hint, 1100), true, 0.35, quality.lowLight, quality.blurry)
        }
        // Returns the classical not-found detection as is, keeping its own corners and quality
        // flags.
        return classical
    }

    private fun area(p: DoubleArray): Double {
        var twice = 0.0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            // Shoelace formula over the closed quad, and `abs` makes the result independent of
            // winding. For the unit square (0,0),(1,0),(1,1),(0,1) the terms sum to 2, giving area
            // 1.
            twice += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1]
        }
        return abs(twice) / 2
    }

    private fun overlap(a: DoubleArray, b: DoubleArray): Double {
        val ma = MatOfPoint2f(*Array(4) { Point(a[2 * it], a[2 * it + 1]) })
        val mb = MatOfPoint2f(*Array(4) { Point(b[2 * it], b[2 * it + 1]) })
        val inter = Mat()
        return try {
            val shared = Imgproc.intersectConvexConvex(ma, mb, inter)
            // Intersection over union: identical quads give 1 and disjoint ones give 0. The 1e-7
            // floor avoids dividing by zero for degenerate quads.
            shared / (area(a) + area(b) - shared).coerceAtLeast(1e-7)
        } finally {
            ma.release()
            mb.release()
            inter.release()
        }
    }

    private fun distance(a: DoubleArray, b: DoubleArray): Double =
        (0..3).maxOf { i -> hypot(a[i * 2] - b[i * 2], a[i * 2 + 1] - b[i * 2 + 1]) }

    /* Snap each proposed edge to the strongest real document boundary:
     * sample short cross-edge gradient profiles, fit a line with a robust
     * (Huber) fit, and intersect adjacent lines. A failed edge keeps its
     * proposed coordinate. */
    fun refine(rgb: Mat, p: DoubleArray, maxSide: Int): DoubleArray {
        val scaled = Mat()
        val blurred = Mat()
        try {
            // Never upscales. A 4000x3000 frame with `maxSide` 1100 gets a scale of 0.275.
            val scale = minOf(1.0, maxSide.toDouble() / max(rgb.cols(), rgb.rows()))
            Imgproc.resize(rgb, scaled, Size(), scale, scale, Imgproc.INTER_AREA)
            Imgproc.GaussianBlur(scaled, blurred, Size(3.0, 3.0), 0.65)
            val width = blurred.cols()
            val height = blurred.rows()
            val bytes = ByteArray(width * height * 3)
            blurred.get(0, 0, bytes)
            fun pixel(x: Double, y: Double, c: Int): Int {
                // Clamps the lookup into the image, so probes off the edge read border pixels.
                val px = x.roundToInt().coerceIn(0, width - 1)
                val py = y.roundToInt().coerceIn(0, height - 1)
                return bytes[(py * width + px) * 3 + c].toInt() and 255
            }
            // Maps normalized corners to pixel coordinates using `width - 1` and `height - 1`, the
            // inverse of the normalization on output.
            val c = Array(4) { Point(p[it * 2] * (width - 1), p[it * 2 + 1] * (height - 1)) }
            data class Line(val x: Double, val y: Double, val dx: Double, val dy: Double)
            val lines = ArrayList<Line>()
            val steps = 32
            // Search half-width is 1.4% of the diagonal, clamped to 3..18 px. 640x480 (diagonal
            // 800) gives 11, and 1100x825 gives 19, clamped to 18.
            val band = max(3, min(18, (hypot(width.toDouble(), height.toDouble()) * 0.014).roundToInt()))
            for (e in 0 until 4) {
                val a = c[e]
                val b = c[(e + 1) % 4]
                val length = hypot(b.x - a.x, b.y - a.y)
                val ex = (b.x - a.x) / length
                val ey = (b.y - a.y) / length
                // The normal is the edge direction rotated 90°, so offsets `t` probe across the
                // edge.
                val nx = -ey
                val ny = ex
                val found = ArrayList<Point>()
                // Samples 27 points from 3/32 to 29/32 along the edge, leaving the ends near the
                // corners unsampled.
                for (s in 3 until 30) {
                    val bx = a.x + (b.x - a.x) * s / steps
                    val by = a.y + (b.y - a.y) * s / steps
                    var bestScore = 0.0
                    var bestOffset = 0
                    for (t in -band..band) {
                        val px = bx + nx * t
                        val py = by + ny * t
                        // Skips probes within 3 px of the border, because the gradient taps reach
                        // 2 px either side.
                        if (px < 3 || py < 3 || px > width - 4 || py > height - 4) continue
                        var grad = 0.0
                        for (ch in 0 until 3) {
                            // Difference of pixels 2 px before and after along the normal, taken
                            // per colour channel. The root of the summed squares is the colour
                            // edge strength.
                            val d = pixel(px + nx * 2, py + ny * 2, ch) - pixel(px - nx * 2, py - ny * 2, ch)
                            grad += d * d
                        }
                        // The Gaussian weight favours edges near the proposal. At `t = band` the
                        // weight is exp(-1/1.5) ≈ 0.51.
                        val score = sqrt(grad) * exp(-t * t / (band * band * 1.5))
                        if (score > bestScore) {
                            bestScore = score
                            bestOffset = t
                        }
                    }
                    // Keeps a sample only when its weighted edge strength exceeds 14.
                    if (bestScore > 14.0) found.add(Point(bx + nx * bestOffset, by + ny * bestOffset))
                }
                var fit = Line(a.x, a.y, ex, ey)
                // At least 9 of the 27 samples must hit an edge before a line is fitted. Otherwise
                // the proposed edge is kept.
                if (found.size >= 9) {
                    val samples = MatOfPoint2f(*found.toTypedArray())
                    val model = Mat()
                    try {
                        Imgproc.fitLine(samples, model, Imgproc.DIST_HUBER, 0.0, 0.01, 0.01)
                        val v = FloatArray(4)
                        model.get(0, 0, v)
                        // Accept the refit only when it keeps the expected edge
                        // direction.
                        if (abs(v[0] * ex + v[1] * ey) > 0.985) {
                            fit = Line(v[2].toDouble(), v[3].toDouble(), v[0].toDouble(), v[1].toDouble())
                        }
                    } finally {
                        samples.release()
                        model.release()
                    }
                }
                lines.add(fit)
            }
            val refined = DoubleArray(8)
            for (i in 0 until 4) {
                // Corner i is where the edge ending at it (line i-1) meets the edge starting at it
                // (line i).
                val a = lines[(i + 3) % 4]
                val b = lines[i]
                val denom = a.dx * b.dy - a.dy * b.dx
                // `denom` is the sine of the angle between the unit directions, so below 0.15
                // (about 8.6°) the intersection is unstable.
                if (abs(denom) < 0.15) return p.copyOf() // near-parallel lines: keep the proposal
                // Solves `a.p + t·a.d = b.p + u·b.d` for `t` with 2D cross products.
                val t = ((b.x - a.x) * b.dy - (b.y - a.y) * b.dx) / denom
                val ix = a.x + t * a.dx
                val iy = a.y + t * a.dy
                refined[i * 2] = (ix / (width - 1)).coerceIn(0.0, 1.0)
                refined[i * 2 + 1] = (iy / (height - 1)).coerceIn(0.0, 1.0)
            }
            // The snap is discarded unless the quad passes ScanEngine.valid and no corner moved
            // 0.055 or more. A copy is returned so the caller's array is never aliased.
            return if (ScanEngine.valid(refined) && distance(refined, p) < 0.055) refined else p.copyOf()
        } finally {
            scaled.release()
            blurred.release() // native memory: release explicitly
        }
    }
}
