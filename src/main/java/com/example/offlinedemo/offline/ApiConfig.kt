package com.example.offlinedemo.offline

/**
 * 业务服务器地址配置（一行代码切换 Mock / 真实服务器）
 *
 * 使用真实服务器（默认）：
 *   ApiConfig.useRealServer = true
 *
 * 使用 Mock：
 *   ApiConfig.useRealServer = false
 */
object ApiConfig {

    /** 是否使用真实服务器（false = MockServer 模拟） */
    var useRealServer: Boolean = true

    /** 本地开发服务器（模拟器用 10.0.2.2 = 宿主机localhost） */
    const val LOCAL_BASE_URL = "http://10.0.2.2:4000"

    /** 公网服务器 */
    const val PUBLIC_BASE_URL = "https://offline-package.example"

    /** 当前使用的 BaseURL（运行时切换） */
    var baseUrl: String = PUBLIC_BASE_URL
}
