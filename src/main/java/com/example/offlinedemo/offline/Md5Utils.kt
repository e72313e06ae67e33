/*
 * Computes MD5 digests as lowercase hex, for a file streamed in 8 KB chunks or for a string's
 * bytes.
 */
package com.example.offlinedemo.offline

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * MD5 工具。
 */
object Md5Utils {
    /** 计算文件 MD5 */
    fun md5OfFile(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            var length: Int
            // The loop stops when read returns -1 at end of stream.
            while (input.read(buffer).also { length = it } > 0) {
                digest.update(buffer, 0, length)
            }
        }
        // Each byte formats as two hex digits, so the result is 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 计算字符串 MD5（UTF-8 编码） */
    fun md5OfString(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        return digest.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
