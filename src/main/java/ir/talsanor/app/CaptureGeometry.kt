package ir.talsanor.app

/** Maps normalized coordinates into the camera sensor frame. */
object CaptureGeometry {
    /**
     * Adding 360 keeps it non-negative: sensor 90 and display 270 give 180.
     */
    fun backRotation(sensor: Int, displayDegrees: Int): Int =
        (sensor - displayDegrees + 360) % 360

    fun toSensor(x: Double, y: Double, rotation: Int): Pair<Double, Double> = when (rotation) {
        90 -> y to 1 - x
        180 -> 1 - x to 1 - y
        270 -> 1 - y to x
        else -> x to y
    }
}
