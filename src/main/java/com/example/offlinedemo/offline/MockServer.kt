/*
 * Stands in for the update-check endpoint with one fixed latest version, answering locally without
 * network access. checkUpdate compares the caller's version string exactly; bizId is not used.
 */
package com.example.offlinedemo.offline

/**
 * 本地 Mock 服务器（无需真实后端，直接点按钮就能跑流程）。
 *
 * 切换方式：
 * - 本地测试：USE_MOCK = true 。
 * - 真实服务器：USE_MOCK = false。
 */
object MockServer {
    /** 控制是否走本地 Mock，不访问真实网络。 */
    const val USE_MOCK = true

    /** Mock 最新版本号，本地版本与之不同时返回"有更新"。 */
    private const val LATEST_VERSION = "20260628001"

    fun checkUpdate(bizId: String, localVersion: String): CheckUpdateResponse {
        return if (localVersion == LATEST_VERSION) {
            CheckUpdateResponse(
                hasUpdate = false,
                version = null,
                manifestUrl = null,
                packageUrl = null,
                forceUpdate = false
            )
        } else {
            // 返回 asset 路径，指向本地内置的离线包
            CheckUpdateResponse(
                hasUpdate = true,
                version = LATEST_VERSION,
                manifestUrl = "asset://mock_cdn/manifest.json",
                packageUrl = "asset://mock_cdn/offline_v1.zip",
                forceUpdate = false
            )
        }
    }
}
