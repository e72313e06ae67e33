/*
 * Keeps one business's offline package under the app's internal files directory and replaces it
 * with newer versions. checkAndUpdate asks the real platform or MockServer whether an update
 * exists, fetches the manifest, downloads the zip into temp, unzips it and checks each listed
 * file's md5. Only then does it rename the extracted tree into active, keeping the previous tree
 * in backup, which rollbackToBackup can swap back in. version.txt records the active version, and
 * both public mutators are synchronized on the instance.
 */
package com.example.offlinedemo.offline

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 离线包管理器。
 * 完成拉取→下载→解压→校验→切换激活版本，以及本地版本读取、回滚。
 * <p>
 * 目录结构（内部存储）：
 *   offline_packages/{bizId}/
 *     active/           <- 当前生效版本的离线文件
 *     backup/           <- 上一个版本的备份（用于回滚）
 *     temp/             <- 下载/解压临时目录
 *     version.txt       <- 记录当前本地版本号
 */
class OfflinePackageManager(
    private val context: Context,
    private val bizId: String
) {
    private val okHttpClient = OkHttpClient()

    /**
     * Created on first access, when mkdirs also runs, so every path below sits under an existing
     * bizId directory.
     */
    private val bizDir: File by lazy {
        File(context.filesDir, "offline_packages/$bizId").apply { mkdirs() }
    }

    /**
     * These getters build a new File on each call, so they follow the directories as renames move
     * them.
     */
    val activeDir: File get() = File(bizDir, "active")
    private val backupDir: File get() = File(bizDir, "backup")
    private val tempDir: File get() = File(bizDir, "temp")
    private val versionFile: File get() = File(bizDir, "version.txt")

    // ---------- 版本管理 ----------

    /** 读取本地当前版本号，无则返回 "0" */
    val localVersion: String
        get() = if (versionFile.exists()) versionFile.readText().trim() else "0"

    /**
     * Called only after a successful activate or rollback, so the stored version follows the
     * active tree.
     */
    private fun saveLocalVersion(version: String) {
        versionFile.writeText(version)
    }

    /** 是否有可用的激活版本 */
    fun hasActivePackage(): Boolean =
        activeDir.exists() && File(activeDir, "manifest.json").exists()

    /** 读取当前激活版本的 manifest */
    fun getActiveManifest(): PackageManifest? {
        // Returns null both when the file is absent and when parsing throws, so callers cannot
        // tell the two apart.
        val file = File(activeDir, "manifest.json")
        if (!file.exists()) return null
        return try {
            PackageManifest.fromJson(file.readText())
        } catch (e: Exception) {
            null
        }
    }

    // ---------- 核心流程 ----------
    private val deviceId: String by lazy { DeviceId.get(context) }

    /**
     * Falls back to "1.0.0" when versionName is null or the lookup throws.
     */
    private val appVersionName: String by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) { "1.0.0" }
    }

    /**
     * Events are dropped in mock mode; the version sent is read from version.txt at call time, so
     * activate_success carries the new version.
     */
    private fun report(eventType: String) {
        if (!ApiConfig.useRealServer) return
        RealServerApi.report(
            serverBaseUrl = ApiConfig.baseUrl,
            deviceId = deviceId,
            bizId = bizId,
            version = localVersion,
            eventType = eventType,
            appVersion = appVersionName
        )
    }

    /**
     * 执行一次完整的检查+下载+校验+激活流程。
     * 成功激活返回 true，失败返回 false，且不影响当前 active 版本。
     */
    @Synchronized
    fun checkAndUpdate(onLog: (String) -> Unit): Boolean {
        onLog(if (ApiConfig.useRealServer) "【1/6】调用版本检查接口（版本管理平台：${ApiConfig.baseUrl}）..." else "【1/6】调用版本检查接口（Mock模式）...")
        val localVer = localVersion
        // 1. 调用"版本检查接口"，判断是否需要更新
        val checkResp = if (ApiConfig.useRealServer) {
            try {
                RealServerApi.checkUpdate(
                    serverBaseUrl = ApiConfig.baseUrl,
                    bizId = bizId,
                    currentVersion = localVer,
                    deviceId = deviceId,
                    appVersion = appVersionName
                )
            } catch (e: IOException) {
                // Only IOException from the real check becomes a logged failure; other exceptions
                // reach the caller.
                return fail(onLog, "调用版本管理平台/check失败：${e.message}（检查baseUrl是否正确、平台是否已启动、清单是否允许明文流量）")
            }
        } else {
            MockServer.checkUpdate(bizId, localVersion = localVer)
        }
        report("check")
        // An up-to-date result also returns false, the same as a failure, so callers tell them
        // apart only through the log.
        if (!checkResp.hasUpdate) {
            onLog("当前已是最新版本（本地版本：$localVer），无需更新")
            return false
        }
        onLog("发现新版本：${checkResp.version}（本地当前：$localVer）")

        // 2. 拉取 manifest
        val manifestUrl = normalizePlatformUrl(checkResp.manifestUrl ?: return fail(onLog, "manifestUrl为空"))
        val packageUrl = normalizePlatformUrl(checkResp.packageUrl ?: return fail(onLog, "packageUrl为空"))
        onLog("【2/6】拉取manifest.json...")
        val manifestJson = try {
            readText(manifestUrl)
        } catch (e: Exception) {
            return fail(onLog, "manifest下载失败：${e.message}")
        }
        val manifest = try {
            PackageManifest.fromJson(manifestJson)
        } catch (e: Exception) {
            return fail(onLog, "manifest解析失败：${e.message}")
        }

        // 3. 下载离线包
        onLog("【3/6】下载离线包 ${manifest.version}（${manifest.packageSize}字节）...")
        // temp is wiped first so leftovers from an earlier failed run do not mix into this
        // download.
        tempDir.deleteRecursively()
        tempDir.mkdirs()
        val zipFile = File(tempDir, "download.zip")
        val ok = try {
            downloadFile(packageUrl, zipFile)
        } catch (e: Exception) {
            report("download_fail")
            return fail(onLog, "下载异常：${e.message}")
        }
        if (!ok) {
            report("download_fail")
            return fail(onLog, "下载失败")
        }
        report("download_success")

        // 4. 解压到temp/extract
        onLog("【4/6】解压离线包...")
        val extractDir = File(tempDir, "extract")
        extractDir.deleteRecursively()
        extractDir.mkdirs()
        try {
            unzip(zipFile, extractDir)
        } catch (e: Exception) {
            return fail(onLog, "解压失败：${e.message}")
        }

        // 5. 逐文件校验md5，任意一个失败整包放弃
        onLog("【5/6】逐文件校验md5（共${manifest.files.size}个文件）...")
        // Only files listed in the manifest are checked; extra files in the zip pass and end up in
        // active. The version activated comes from the manifest, not from checkResp.version.
        for (fileInfo in manifest.files) {
            val f = File(extractDir, fileInfo.path)
            if (!f.exists()) {
                report("verify_fail")
                return fail(onLog, "校验失败：${fileInfo.path} 文件缺失")
            }
            val actualMd5 = Md5Utils.md5OfFile(f)
            if (actualMd5 != fileInfo.md5) {
                report("verify_fail")
                return fail(onLog, "校验失败：${fileInfo.path} md5不匹配（期望${fileInfo.md5}，实际${actualMd5}）")
            }
        }
        onLog("全部文件校验通过 ✓")

        // 6. 原子切换：extract -> active（通过重命名实现，安全）
        onLog("【6/6】原子切换到新版本...")
        // On failure the extracted files stay in temp until the next run wipes it.
        if (!activate(extractDir)) {
            return fail(onLog, "切换失败，已保留原版本不受影响")
        }
        saveLocalVersion(manifest.version)
        // Only the zip is left here, since extract was renamed into active.
        tempDir.deleteRecursively()
        report("activate_success")
        onLog("✅ 已激活新版本 ${manifest.version}！点击「重新加载页面」查看效果")
        return true
    }

    /** 原子激活：备份旧active -> extract重命名为active */
    private fun activate(extractDir: File): Boolean {
        // 删除旧备份
        backupDir.deleteRecursively()
        // 将当前active重命名为backup
        if (activeDir.exists()) {
            // If this rename fails, the old backup is already deleted but active is untouched.
            if (!activeDir.renameTo(backupDir)) return false
        } else {
            // With no previous active, an empty backup is made; a later rollback would restore an
            // empty active and record version 0.
            backupDir.mkdirs()
        }
        // 将extract重命名为active
        if (!extractDir.renameTo(activeDir)) {
            // 恢复备份
            if (backupDir.exists()) {
                // Puts the previous tree back into active; after a first install this is the empty
                // directory made above.
                backupDir.renameTo(activeDir)
            }
            return false
        }
        return true
    }

    /** 回滚到上一个备份版本 */
    @Synchronized
    fun rollbackToBackup(onLog: (String) -> Unit): Boolean {
        if (!backupDir.exists()) {
            onLog("没有可回滚的备份版本")
            return false
        }
        // 将当前active重命名为临时disable目录（丢弃），backup重命名为active
        val temp = File(bizDir, "active_to_discard")
        temp.deleteRecursively()
        if (activeDir.exists()) activeDir.renameTo(temp)
        // A successful rollback consumes the backup, so a second rollback finds none and returns
        // false.
        val ok = backupDir.renameTo(activeDir)
        if (ok) {
            temp.deleteRecursively()
            // 读取backup的manifest版本
            val m = getActiveManifest()
            // A missing or unparsable restored manifest records 0, the same value as having no
            // install.
            saveLocalVersion(m?.version ?: "0")
            report("rollback")
            onLog("✅ 已回滚到版本 ${m?.version ?: "未知"}")
        } else {
            temp.renameTo(activeDir)
            onLog("回滚失败")
        }
        return ok
    }

    /**
     * Returning false lets each failure branch be a single return fail(...).
     */
    private fun fail(onLog: (String) -> Unit, msg: String): Boolean {
        onLog("❌ $msg（本次更新已放弃，当前线上版本不受影响）")
        return false
    }

    // ---------- 下载/解压工具 ----------

    /**
     * 主机为localhost/127.0.0.1的地址改用设置里baseUrl的协议、主机和端口，
     * 其余地址原样返回。
     */
    private fun normalizePlatformUrl(urlStr: String): String {
        val url = urlStr.toHttpUrlOrNull() ?: return urlStr
        val base = ApiConfig.baseUrl.toHttpUrlOrNull() ?: return urlStr
        if (url.host == "localhost" || url.host == "127.0.0.1") {
            return url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .build()
                .toString()
        }
        return urlStr
    }

    /**
     * Returns false for a non-2xx response or a missing body; network errors and missing assets
     * throw and are handled by the caller.
     */
    private fun downloadFile(urlStr: String, dest: File): Boolean {
        // asset:// 前缀的地址从应用assets读取，其余走OkHttp下载
        if (urlStr.startsWith("asset://")) {
            val assetPath = urlStr.removePrefix("asset://")
            context.assets.open(assetPath).use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            return true
        }
        val request = Request.Builder().url(urlStr).build()
        okHttpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return false
            val body = resp.body ?: return false
            body.byteStream().use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            return true
        }
    }

    /**
     * Unlike downloadFile, an HTTP error or empty body is thrown as IOException, which the
     * caller's catch turns into a failure.
     */
    private fun readText(urlStr: String): String {
        if (urlStr.startsWith("asset://")) {
            val assetPath = urlStr.removePrefix("asset://")
            return context.assets.open(assetPath).bufferedReader().use { it.readText() }
        }
        val request = Request.Builder().url(urlStr).build()
        okHttpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return resp.body?.string() ?: throw IOException("空响应")
        }
    }

    private fun unzip(zipFile: File, destDir: File) {
        // Canonical paths resolve .. segments, so an entry such as ../x lands outside destPath and
        // is rejected.
        val destPath = destDir.canonicalPath
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(destDir, entry.name)
                // 拒绝解压到目标目录之外的条目
                val outPath = outFile.canonicalPath
                // The added separator keeps a sibling such as extract2 from passing the prefix
                // test for extract.
                if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                    throw IOException("非法的压缩条目：${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parents are created for file entries because a zip may list a file without
                    // its directory entry.
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { output -> zis.copyTo(output) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
