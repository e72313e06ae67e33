/*
 * Parses manifest JSON into a PackageManifest, one FileEntry per element of the files array, in
 * order.
 */
package com.example.offlinedemo.offline

import org.json.JSONObject

/** manifest.json：离线包版本号、大小与文件清单。 */
data class PackageManifest(
    val version: String,
    val packageSize: Long,
    val files: List<FileEntry>
) {
    companion object {
        fun fromJson(json: String): PackageManifest {
            val obj = JSONObject(json)
            val arr = obj.getJSONArray("files")
            val files = (0 until arr.length()).map { i ->
                val f = arr.getJSONObject(i)
                FileEntry(path = f.getString("path"), md5 = f.getString("md5"), size = f.getLong("size"))
            }
            // A missing version, files, path, md5 or size throws JSONException; only a missing
            // packageSize is tolerated and becomes 0.
            return PackageManifest(obj.getString("version"), obj.optLong("packageSize"), files)
        }
    }
}
