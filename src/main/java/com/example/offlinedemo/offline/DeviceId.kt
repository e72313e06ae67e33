/*
 * Gives a random UUID, saved once in app storage and read back on every later call.
 */
package com.example.offlinedemo.offline

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * 设备唯一标识。
 * 首次生成后持久化到文件，之后直接读取。
 */
object DeviceId {
    fun get(context: Context): String {
        val file = File(context.filesDir, "offline_packages/device_id.txt")
        if (file.exists()) {
            return file.readText().trim()
        }

        // Creates offline_packages first so the first write has a directory.
        file.parentFile?.mkdirs()
        return UUID.randomUUID().toString().also { newId ->
            file.writeText(newId)
        }
    }
}
