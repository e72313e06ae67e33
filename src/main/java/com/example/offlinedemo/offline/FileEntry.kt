package com.example.offlinedemo.offline

/** manifest.json 中的单条文件清单。 */
data class FileEntry(
    val path: String,
    val md5: String,
    val size: Long
)
