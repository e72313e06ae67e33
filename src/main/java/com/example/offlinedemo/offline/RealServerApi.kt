/*
 * Calls the version platform over HTTP through one shared client. checkUpdate sends a GET to
 * serverBaseUrl/check with the four identifiers as encoded query parameters and maps the JSON
 * reply to CheckUpdateResponse. report POSTs the identifiers and an event type as a JSON body and
 * ignores the reply.
 */
package com.example.offlinedemo.offline

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 版本管理平台接口：/check 检查更新，/report 事件上报。
 */
object RealServerApi {
    /**
     * One instance serves both calls, so OkHttp's connection pool is reused instead of rebuilt for
     * each request.
     */
    private val client = OkHttpClient()

    /** 平台不可达或返回HTTP错误时抛出 IOException */
    fun checkUpdate(
        serverBaseUrl: String,
        bizId: String,
        currentVersion: String,
        deviceId: String,
        appVersion: String
    ): CheckUpdateResponse {
        // toHttpUrl throws IllegalArgumentException, not IOException, when serverBaseUrl is not a
        // valid http or https URL.
        val url = "$serverBaseUrl/check".toHttpUrl().newBuilder()
            .addQueryParameter("bizId", bizId)
            .addQueryParameter("currentVersion", currentVersion)
            .addQueryParameter("deviceId", deviceId)
            .addQueryParameter("appVersion", appVersion)
            .build()
        // execute blocks until the reply arrives, so this must run off the main thread.
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val obj = JSONObject(resp.body?.string() ?: throw IOException("空响应"))
            // Absent keys and JSON null both become Kotlin null; absent booleans become false.
            fun str(key: String) = if (obj.isNull(key)) null else obj.getString(key)
            return CheckUpdateResponse(
                hasUpdate = obj.optBoolean("hasUpdate"),
                version = str("version"),
                manifestUrl = str("manifestUrl"),
                packageUrl = str("packageUrl"),
                forceUpdate = obj.optBoolean("forceUpdate")
            )
        }
    }

    /** 事件上报；任何失败都吞掉，不影响主流程 */
    fun report(
        serverBaseUrl: String,
        deviceId: String,
        bizId: String,
        version: String,
        eventType: String,
        appVersion: String
    ) {
        try {
            val body = JSONObject()
                .put("deviceId", deviceId)
                .put("bizId", bizId)
                .put("version", version)
                .put("eventType", eventType)
                .put("appVersion", appVersion)
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            client.newCall(Request.Builder().url("$serverBaseUrl/report").post(body).build()).execute().close()
        } catch (e: Exception) {
            // 上报失败忽略
        }
    }
}
