/*
 * Finds a page-like quadrilateral in an RGB frame, straightens it and produces filtered output,
 * all with OpenCV. detect shrinks and conditions the frame, builds several binary masks, reduces
 * their contours to four-point polygons and scores each surviving quad. It returns corners as unit
 * coordinates in the order produced by ordered. warp accepts those corners only if valid passes
 * and maps them onto an upright rectangle, and filter then cleans, grays or binarizes that image.
 * Temporary Mats are released in finally blocks, while Mats returned by warp, filter and gamma
 * belong to the caller.
 */
package ir.talsanor.app

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object ScanEngine {
    /**
     * corners holds four x,y pairs in 0..1 frame units; when found is false they are the
     * defaultCorners inset and confidence stays 0.
     */
    data class Detection(
        val corners: DoubleArray,
        val found: Boolean,
        val confidence: Double = 0.0,
        val lowLight: Boolean = false,
        val blurry: Boolean = false,
    )

    /**
     * luminance is the mean gray level on a 0..255 scale and blurVariance is the Laplacian
     * variance, so frames below 88 or 38 are flagged.
     */
    data class Quality(val luminance: Double, val blurVariance: Double) {
        val lowLight: Boolean get() = luminance < 88.0
        val blurry: Boolean get() = blurVariance < 38.0
    }

    /**
     * Insets each side by 4% and lists corners top-left, top-right, bottom-right, bottom-left in
     * image coordinates, the same order ordered produces, so valid accepts it.
     */
    fun defaultCorners(): DoubleArray = doubleArrayOf(
        .04, .04, .96, .04, .96, .96, .04, .96,
    )

    /**
     * The whole frame in the same corner order; valid gives it a cross product of 1 at every
     * corner and an area sum of 2.
     */
    fun fullCorners(): DoubleArray = doubleArrayOf(
        0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0,
    )

    /**
     * Requires eight finite values in 0..1. The cross product at each corner must exceed 2e-4, so
     * all turns are positive, which is clockwise on screen with y pointing down. A reversed corner
     * order gives negative turns and fails. The shoelace sum is twice the signed area, so the
     * 0.015 limit means a quad covering at least 0.75% of the frame.
     */
    fun valid(p: DoubleArray): Boolean {
        if (p.size != 8 || p.any { !it.isFinite() || it < 0.0 || it > 1.0 }) return false
        var area = 0.0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            val k = (i + 2) % 4
            // Every turn must be convex in the same direction.
            val cross = (p[j * 2] - p[i * 2]) * (p[k * 2 + 1] - p[j * 2 + 1]) -
                (p[j * 2 + 1] - p[i * 2 + 1]) * (p[k * 2] - p[j * 2])
            if (cross <= 2e-4) return false
            area += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1]
        }
        return area > .015
    }

    /**
     * Example: for (10,0),(0,10),(0,0),(10,10) the centroid is (5,5). The atan2 angles are -3π/4
     * for (0,0), -π/4 for (10,0), π/4 for (10,10) and 3π/4 for (0,10), so the ring runs clockwise
     * on screen. The edge (0,0)→(10,0) scores 1, so the result starts at (0,0).
     */
    fun ordered(points: Array<Point>): Array<Point> {
        require(points.size == 4)
        val cx = points.sumOf { it.x } / 4.0
        val cy = points.sumOf { it.y } / 4.0
        val ring = points.sortedBy { atan2(it.y - cy, it.x - cx) }
        // Start at the corner whose outgoing edge points most to the right, preferring the upper one.
        var bestShift = 0
        var bestScore = Double.NEGATIVE_INFINITY
        for (shift in ring.indices) {
            val a = ring[shift]
            val b = ring[(shift + 1) % 4]
            val rightward = (b.x - a.x) / hypot(b.x - a.x, b.y - a.y)
            // The tie term is scaled by 1e-7 so it only decides between edges whose rightward
            // components are practically equal.
            val tie = ((a.y + b.y) / 2.0 - cy) * 1e-7
            val score = rightward - tie
            if (score.compareTo(bestScore) > 0) {
                bestScore = score
                bestShift = shift
            }
        }
        return Array(4) { ring[(bestShift + it) % 4] }
    }

    fun quality(rgb: Mat): Quality {
        val small = Mat()
        val gray = Mat()
        val laplacian = Mat()
        val mean = MatOfDouble()
        val sd = MatOfDouble()
        return try {
            // Never upscales; for example, a 1920×1080 frame gets scale 1/3 and is measured at
            // 640×360.
            val scale = min(1.0, 640.0 / max(rgb.cols(), rgb.rows()))
            Imgproc.resize(rgb, small, Size(), scale, scale, Imgproc.INTER_AREA)
            Imgproc.cvtColor(small, gray, Imgproc.COLOR_RGB2GRAY)
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
            Core.meanStdDev(laplacian, mean, sd)
            val deviation = sd.toArray()[0]
            Quality(Core.mean(gray).`val`[0], deviation * deviation)
        } finally {
            small.release()
            gray.release()
            laplacian.release()
            mean.release()
            sd.release()
        }
    }

    /**
     * Expects a single-channel 8-bit Mat readable in one get call. Returns the lowest gray level
     * whose cumulative count reaches floor(total·fraction); for example, 100 pixels at fraction
     * 0.75 need 75. An empty Mat returns 0, which callers raise to 1.
     */
    private fun percentile(gray: Mat, fraction: Double): Double {
        val pixels = ByteArray(gray.total().toInt())
        gray.get(0, 0, pixels)
        val hist = IntArray(256)
        for (v in pixels) hist[v.toInt() and 255]++
        val needed = (pixels.size * fraction).toInt()
        var seen = 0
        for (i in 0 until 256) {
            seen += hist[i]
            if (seen >= needed) return i.toDouble()
        }
        return 255.0
    }

    /**
     * Maps each level v to 255·(v/255)^g through a 256-entry table, so g below 1 brightens; for
     * example, g=0.5 sends 64 to 128.
     */
    private fun gamma(src: Mat, g: Double): Mat {
        val lut = Mat(1, 256, CvType.CV_8U)
        lut.put(0, 0, ByteArray(256) { ((255 * (it / 255.0).pow(g)).roundToInt().coerceIn(0, 255)).toByte() })
        val out = Mat()
        Core.LUT(src, lut, out)
        lut.release()
        return out
    }

    /**
     * Quality is measured on the full frame, but the search runs on a copy whose longer side is at
     * most maxSide. Quick mode tries four of the eight mask kinds. All candidate quads from every
     * mask compete on a single score.
     */
    fun detect(rgb: Mat, maxSide: Int = 1100, quick: Boolean = false): Detection {
        val q = quality(rgb)
        val scale = min(1.0, maxSide.toDouble() / max(rgb.cols(), rgb.rows()))
        val small = Mat()
        val gray = Mat()
        val filtered = Mat()
        val base = Mat()
        val boosted = Mat()
        val edges = Mat()
        val dilatedEdges = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        val candidates = ArrayList<Pair<Array<Point>, Double>>()
        try {
            Imgproc.resize(rgb, small, Size(), scale, scale, Imgproc.INTER_AREA)
            Imgproc.cvtColor(small, gray, Imgproc.COLOR_RGB2GRAY)
            Imgproc.bilateralFilter(gray, filtered, 5, 18.0, 18.0)
            // Lift dark frames so that their 75th percentile reaches about 165.
            val upperQuartile = percentile(filtered, .75).coerceAtLeast(1.0)
            // Example: an upper quartile of 100 gives ln(0.647)/ln(0.392) ≈ 0.465, and
            // 255·0.392^0.465 ≈ 165. Exponents are clamped to 0.4..1, and quartiles of 145 or more
            // leave the image unchanged.
            val auto = if (upperQuartile < 145) (ln(165.0 / 255.0) / ln(upperQuartile / 255)).coerceIn(.4, 1.0) else 1.0
            val lifted = gamma(filtered, auto)
            try {
                // boosted outlives this block because masks 2 and 5 read it, so the lifted copy is
                // moved into it and the temporary is released.
                lifted.copyTo(boosted)
            } finally {
                lifted.release()
            }
            val clahe = Imgproc.createCLAHE(2.2, Size(8.0, 8.0))
            clahe.apply(boosted, base)
            clahe.collectGarbage()
            // The dilated Canny map of base is used only for edge-support sampling; it is not one
            // of the contour masks.
            Imgproc.Canny(base, edges, 22.0, 70.0)
            Imgproc.dilate(edges, dilatedEdges, kernel)

            // Measured in pixels of the downscaled image, like every area and side test below.
            val areaFrame = small.rows().toDouble() * small.cols()
            // Each mask kind is a different way of separating the page from its background.
            val masks = if (quick) intArrayOf(0, 3, 4, 7) else intArrayOf(0, 1, 2, 3, 4, 5, 6, 7)
            for (kind in masks) {
                val mask = Mat()
                try {
                    // Kinds 0–2 are Canny at different thresholds on the filtered, CLAHE and gamma
                    // images. Kinds 3 and 4 are an Otsu threshold and its inverse, 5 is Otsu on
                    // the gamma image, and 6 is an inverted adaptive threshold.
                    when (kind) {
                        0 -> Imgproc.Canny(filtered, mask, 12.0, 40.0)
                        1 -> Imgproc.Canny(base, mask, 22.0, 70.0)
                        2 -> Imgproc.Canny(boosted, mask, 40.0, 120.0)
                        3 -> Imgproc.threshold(filtered, mask, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
                        4 -> Imgproc.threshold(
                            filtered,
                            mask,
                            0.0,
                            255.0,
                            Imgproc.THRESH_BINARY_INV or Imgproc.THRESH_OTSU,
                        )
                        5 -> Imgproc.threshold(boosted, mask, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
                        6 -> {
                            Imgproc.adaptiveThreshold(
                                base,
                                mask,
                                255.0,
                                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                                Imgproc.THRESH_BINARY,
                                51,
                                7.0,
                            )
                            Core.bitwise_not(mask, mask)
                        }
                        else -> {
                            // Kind 7 detects edges only in the two Lab chroma channels, so a
                            // border between different colors of similar brightness still appears.
                            val lab = Mat()
                            val ch1 = Mat()
                            val ch2 = Mat()
                            try {
                                Imgproc.cvtColor(small, lab, Imgproc.COLOR_RGB2Lab)
                                Core.extractChannel(lab, ch1, 1)
                                Core.extractChannel(lab, ch2, 2)
                                Imgproc.Canny(ch1, ch1, 12.0, 35.0)
                                Imgproc.Canny(ch2, ch2, 12.0, 35.0)
                                Core.bitwise_or(ch1, ch2, mask)
                            } finally {
                                lab.release()
                                ch1.release()
                                ch2.release()
                            }
                        }
                    }
                    // Closing bridges small gaps so that outlines form closed contours; RETR_LIST
                    // also keeps nested contours as candidates.
                    Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, kernel)
                    val contours = ArrayList<MatOfPoint>()
                    val hierarchy = Mat()
                    Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
                    hierarchy.release()
                    try {
                        for (contour in contours) {
                            val area = abs(Imgproc.contourArea(contour))
                            // Keeps contours covering 3.5% to 98% of the frame; at 1100×619 that
                            // is about 23,800 to 667,300 pixels.
                            if (area < areaFrame * .035 || area > areaFrame * .98) continue
                            val curve = MatOfPoint2f(*contour.toArray())
                            val approx = MatOfPoint2f()
                            try {
                                val perimeter = Imgproc.arcLength(curve, true)
                                // Tolerances go from tight to loose. Every tolerance that yields
                                // exactly four vertices adds its own candidate, so one contour can
                                // contribute up to four.
                                for (eps in doubleArrayOf(.012, .020, .032, .048)) {
                                    Imgproc.approxPolyDP(curve, approx, perimeter * eps, true)
                                    if (approx.total() != 4L) continue
                                    val p = ordered(approx.toArray())
                                    // Dividing by cols−1 and rows−1 maps the last pixel to exactly
                                    // 1.0, matching how warp scales corners back.
                                    val unit = DoubleArray(8) { i ->
                                        if (i % 2 == 0) p[i / 2].x / (small.cols() - 1) else p[i / 2].y / (small.rows() - 1)
                                    }
                                    if (!valid(unit)) continue
                                    val sides = DoubleArray(4) { hypot(p[it].x - p[(it + 1) % 4].x, p[it].y - p[(it + 1) % 4].y) }
                                    val minSide = sides.min()
                                    if (minSide < 25.0) continue
                                    if (sides.max() / minSide > 14.0) continue
                                    // Sum of |cos| at the corners; zero for a perfect rectangle.
                                    var angleScore = 0.0
                                    for (i in 0 until 4) {
                                        val prev = p[(i + 3) % 4]
                                        val curr = p[i]
                                        val next = p[(i + 1) % 4]
                                        angleScore += abs(
                                            ((next.x - curr.x) * (prev.x - curr.x) + (next.y - curr.y) * (prev.y - curr.y)) /
                                                (hypot(prev.x - curr.x, prev.y - curr.y) * hypot(next.x - curr.x, next.y - curr.y)),
                                        )
                                    }
                                    // 2.45 is an average |cos| of about 0.61 per corner, roughly
                                    // 38° away from square.
                                    if (angleScore > 2.45) continue
                                    // Corners within 4 px of the frame edge are counted. Three or
                                    // more reject the quad, and one or two scale its score by 0.6.
                                    val border = p.count {
                                        it.x < 4 || it.y < 4 || it.x > small.cols() - 5 || it.y > small.rows() - 5
                                    }
                                    if (border >= 3) continue
                                    val matPoly = MatOfPoint(*p)
                                    val quadArea = abs(Imgproc.contourArea(matPoly))
                                    matPoly.release()
                                    // Compares the contour's own area with its four-point
                                    // approximation; both bulging and dented outlines lower the
                                    // ratio.
                                    val rectangularity = min(area, quadArea) / max(area, quadArea)
                                    if (rectangularity < .70) continue
                                    // Share of points along the quad's sides that lie on detected edges.
                                    var hit = 0
                                    var samples = 0
                                    for (i in 0 until 4) {
                                        // Takes 26 samples per side, from 2/29 to 27/29 of the way
                                        // along, skipping the stretches next to the corners; 104
                                        // samples in all.
                                        for (s in 2 until 28) {
                                            val f = s / 29.0
                                            val x = (p[i].x * (1 - f) + p[(i + 1) % 4].x * f).roundToInt().coerceIn(0, small.cols() - 1)
                                            val y = (p[i].y * (1 - f) + p[(i + 1) % 4].y * f).roundToInt().coerceIn(0, small.rows() - 1)
                                            if (dilatedEdges.get(y, x)[0] > 0) hit++
                                            samples++
                                        }
                                    }
                                    val edgeSupport = hit.toDouble() / samples
                                    // For example, quadArea at 0.5 of the frame, angleScore 0.1,
                                    // rectangularity 0.95, edgeSupport 0.8 and no border corners
                                    // give 0.5·0.987·0.95·0.92 ≈ 0.43.
                                    val score = quadArea / areaFrame *
                                        (1 - .13 * angleScore) *
                                        rectangularity *
                                        (.6 + .4 * edgeSupport) *
                                        if (border == 0) 1.0 else .6
                                    candidates += p to score
                                }
                            } finally {
                                curve.release()
                                approx.release()
                            }
                        }
                    } finally {
                        contours.forEach { it.release() }
                    }
                } finally {
                    mask.release()
                }
            }
            // With no candidate the fallback inset is returned with found false, but the light and
            // blur flags are still reported.
            val best = candidates.maxByOrNull { it.second }
                ?: return Detection(defaultCorners(), false, 0.0, q.lowLight, q.blurry)
            val p = best.first
            // Divides by the same cols−1 and rows−1 as the unit check, so these corners already
            // passed valid; clamping only bounds rounding.
            val corners = DoubleArray(8) { i ->
                val raw = if (i % 2 == 0) p[i / 2].x / (small.cols() - 1) else p[i / 2].y / (small.rows() - 1)
                raw.coerceIn(0.0, 1.0)
            }
            return Detection(corners, true, best.second.coerceIn(0.0, 1.0), q.lowLight, q.blurry)
        } finally {
            small.release()
            gray.release()
            filtered.release()
            base.release()
            boosted.release()
            edges.release()
            dilatedEdges.release()
            kernel.release()
        }
    }

    fun warp(rgb: Mat, p: DoubleArray): Mat {
        require(valid(p)) { "Invalid corner geometry" }
        // Corners are scaled by cols−1 and rows−1, which reverses the unit mapping used by detect.
        val pts = Array(4) { Point(p[it * 2] * (rgb.cols() - 1), p[it * 2 + 1] * (rgb.rows() - 1)) }
        fun dist(a: Int, b: Int) = hypot(pts[a].x - pts[b].x, pts[a].y - pts[b].y)
        // Takes the longer of each pair of opposite sides, so the output keeps the larger measured
        // extent.
        var width = max(dist(0, 1), dist(3, 2))
        var height = max(dist(0, 3), dist(1, 2))
        // Caps the longer side at 3600 and both sides at no less than 32. For example, fullCorners
        // on a 4000×3000 image gives 3999×2999, scaled by 0.9002 to 3600×2700.
        val scale = min(1.0, 3600 / max(width, height))
        width = max(32.0, width * scale)
        height = max(32.0, height * scale)
        val src = MatOfPoint2f(*pts)
        // The destination order matches ordered's order, so the first corner lands at the
        // top-left.
        val dst = MatOfPoint2f(Point(0.0, 0.0), Point(width - 1, 0.0), Point(width - 1, height - 1), Point(0.0, height - 1))
        val matrix = Imgproc.getPerspectiveTransform(src, dst)
        val out = Mat()
        try {
            Imgproc.warpPerspective(rgb, out, matrix, Size(width.roundToInt().toDouble(), height.roundToInt().toDouble()), Imgproc.INTER_CUBIC, Core.BORDER_REPLICATE)
            return out
        } finally {
            src.release()
            dst.release()
            matrix.release()
        }
    }

    /**
     * The night path denoises and lifts very dark frames. Both paths flatten uneven lighting on
     * the L channel and then sharpen. On failure the output Mat is released and the error
     * rethrown; on success the caller owns it.
     */
    private fun enhanced(rgb: Mat, night: Boolean): Mat {
        val clean = Mat()
        val lab = Mat()
        val l = Mat()
        val small = Mat()
        val background = Mat()
        val scaledBg = Mat()
        val bg = Mat()
        val normalized = Mat()
        val clahe = Mat()
        val out = Mat()
        val channels = ArrayList<Mat>()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(17.0, 17.0))
        try {
            if (night) Imgproc.bilateralFilter(rgb, clean, 5, 22.0, 7.0) else rgb.copyTo(clean)
            if (night) {
                val scale = min(1.0, 320.0 / max(clean.cols(), clean.rows()))
                val probeSmall = Mat()
                val probeGray = Mat()
                try {
                    Imgproc.resize(clean, probeSmall, Size(), scale, scale, Imgproc.INTER_AREA)
                    Imgproc.cvtColor(probeSmall, probeGray, Imgproc.COLOR_RGB2GRAY)
                    val upperQuartile = percentile(probeGray, .75).coerceAtLeast(1.0)
                    // Lifts only when the upper quartile is below 75, aiming it at 95; for
                    // example, a quartile of 50 gives an exponent of about 0.61.
                    if (upperQuartile < 75.0) {
                        val auto = (ln(95.0 / 255.0) / ln(upperQuartile / 255.0)).coerceIn(.4, 1.0)
                        gamma(clean, auto).also { it.copyTo(clean) }.release()
                    }
                } finally {
                    probeSmall.release()
                    probeGray.release()
                }
            }
            Imgproc.cvtColor(clean, lab, Imgproc.COLOR_RGB2Lab)
            Core.split(lab, channels)
            channels[0].copyTo(l)
            // Estimate the paper's illumination on a downscaled copy and divide it out.
            val scale = min(1.0, 360.0 / max(rgb.cols(), rgb.rows()))
            Imgproc.resize(l, small, Size(), scale, scale, Imgproc.INTER_AREA)
            // Closing with a 17×17 ellipse fills dark marks smaller than the kernel, leaving an
            // estimate of the page's brightness that the blur then smooths.
            Imgproc.morphologyEx(small, background, Imgproc.MORPH_CLOSE, kernel)
            Imgproc.GaussianBlur(background, scaledBg, Size(), 9.0)
            Imgproc.resize(scaledBg, bg, l.size(), 0.0, 0.0, Imgproc.INTER_LINEAR)
            // Flooring the background at 32 caps the gain in dark regions at 235/32 ≈ 7.3.
            Core.max(bg, Scalar(32.0), bg)
            // A pixel equal to its background becomes 235; for example, L 120 over a background of
            // 150 gives 188.
            Core.divide(l, bg, normalized, 235.0)
            if (night) {
                val equalizer = Imgproc.createCLAHE(1.25, Size(8.0, 8.0))
                equalizer.apply(normalized, clahe)
                equalizer.collectGarbage()
                // Night output blends in only 20% of the CLAHE result to limit noise
                // amplification.
                Core.addWeighted(normalized, .80, clahe, .20, 0.0, normalized)
            }
            normalized.copyTo(channels[0])
            Core.merge(channels, lab)
            Imgproc.cvtColor(lab, out, Imgproc.COLOR_Lab2RGB)
            // Unsharp mask.
            Imgproc.GaussianBlur(out, clahe, Size(), .8)
            Core.addWeighted(out, if (night) 1.12 else 1.18, clahe, if (night) -.12 else -.18, 0.0, out)
            return out
        } catch (error: Throwable) {
            out.release()
            throw error
        } finally {
            clean.release()
            lab.release()
            l.release()
            small.release()
            background.release()
            scaledBg.release()
            bg.release()
            normalized.release()
            clahe.release()
            channels.forEach { it.release() }
            kernel.release()
        }
    }

    /**
     * Modes: 0 copies the input, 1 enhances with night mode chosen from quality, 4 forces night
     * mode, 2 binarizes, and any other value gives an enhanced grayscale. Modes other than 0
     * return three-channel RGB.
     */
    fun filter(rgb: Mat, mode: Int, brightness: Int = 0, contrast: Int = 0): Mat {
        val out = when (mode) {
            0 -> rgb.clone()
            1 -> enhanced(rgb, quality(rgb).lowLight)
            4 -> enhanced(rgb, true)
            else -> {
                val enhancedMat = enhanced(rgb, quality(rgb).lowLight)
                val gray = Mat()
                val rgbOut = Mat()
                try {
                    Imgproc.cvtColor(enhancedMat, gray, Imgproc.COLOR_RGB2GRAY)
                    if (mode == 2) {
                        // The block is 3.5% of the shorter side, clamped to 15..101 and made odd,
                        // as adaptiveThreshold requires. For example, 800 px gives 28 and then 29.
                        var block = (min(rgb.rows(), rgb.cols()) * .035).roundToInt().coerceIn(15, 101)
                        if (block % 2 == 0) block++
                        Imgproc.GaussianBlur(gray, gray, Size(3.0, 3.0), 0.0)
                        Imgproc.adaptiveThreshold(
                            gray,
                            gray,
                            255.0,
                            Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                            Imgproc.THRESH_BINARY,
                            block,
                            10.0,
                        )
                    }
                    Imgproc.cvtColor(gray, rgbOut, Imgproc.COLOR_GRAY2RGB)
                } finally {
                    enhancedMat.release()
                    gray.release()
                }
                rgbOut
            }
        }
        if (brightness != 0 || contrast != 0) {
            val alpha = 1.0 + contrast / 100.0
            // beta keeps level 128 fixed while contrast scales around it. For example, contrast 50
            // and brightness 10 give alpha 1.5 and beta −54, so 200 becomes 246; convertTo
            // saturates 8-bit results.
            val beta = 128.0 * (1.0 - alpha) + brightness
            out.convertTo(out, -1, alpha, beta)
        }
        return out
    }
}
