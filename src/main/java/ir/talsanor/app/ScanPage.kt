/*
 * Holds one page's source reference, crop corners and adjustment settings. json and read convert
 * it to and from the object stored in the document manifest.
 */
package ir.talsanor.app

import org.json.JSONArray
import org.json.JSONObject

data class ScanPage(
    val id: String,
    var source: String,
    var corners: DoubleArray,
    var filter: Int = 1,
    var brightness: Int = 0,
    var contrast: Int = 0,
    var rotation: Int = 0
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("source", source).put("corners", JSONArray(corners.toList()))
        .put("filter", filter).put("brightness", brightness).put("contrast", contrast)
        .put("rotation", rotation)

    companion object {
        fun read(j: JSONObject) = ScanPage(
            j.getString("id"), j.getString("source"),
            DoubleArray(8) { j.getJSONArray("corners").getDouble(it) },
            j.optInt("filter", 1), j.optInt("brightness"),
            j.optInt("contrast"), j.optInt("rotation", 0)
        )
    }
}
