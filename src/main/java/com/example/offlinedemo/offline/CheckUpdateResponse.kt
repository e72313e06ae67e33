package com.example.offlinedemo.offline

/** 检查更新返回模型。 */
data class CheckUpdateResponse(
    val hasUpdate: Boolean,
    val version: String? = null,
    val manifestUrl: String? = null,
    val packageUrl: String? = null,
    val forceUpdate: Boolean = false
)
