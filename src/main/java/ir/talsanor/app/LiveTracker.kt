/*
 * Smooths four-corner quadrilaterals from successive detection frames and counts how many frames
 * they stay still. Corners are eight doubles, x/y pairs. update and current both drop the state
 * once more than 700 units of the caller's clock pass without a valid detection. Callers get
 * copies, never the internal array.
 */
package ir.talsanor.app

import kotlin.math.hypot

class LiveTracker {
    private var value: DoubleArray? = null
    private var seenAt = 0L
    var stableFrames = 0
        private set
    val corners: DoubleArray? get() = value

    fun update(p: DoubleArray?, now: Long): DoubleArray? {
        if (p != null && ScanEngine.valid(p)) {
            val old = value
            // delta is the largest distance any single corner moved. With no earlier corners it is
            // 1.0, which resets the count.
            val delta = if (old == null) 1.0 else (0..3).maxOf { hypot(p[it * 2] - old[it * 2], p[it * 2 + 1] - old[it * 2 + 1]) }
            stableFrames = if (delta < .025) stableFrames + 1 else 0
            // Small movements are smoothed against the previous corners
            value = if (old != null && delta < .10) DoubleArray(8) { old[it] * 0.35 + p[it] * 0.65 } else p.copyOf()
            seenAt = now
        } else if (now - seenAt > 700) clear()
        return value?.copyOf()
    }

    fun current(now: Long): DoubleArray? { if (now - seenAt > 700) clear(); return value?.copyOf() }
    fun clear() { value = null; stableFrames = 0; seenAt = 0 }
}
