/*
 * Downloads an update APK into a per-version temporary file, checking size limits and a SHA-256
 * digest while streaming, then atomically moves it to its per-version final name. Any failure
 * deletes the temporary file and rethrows, so only a file that passed every check reaches the
 * final path. Both file names come only from the version code.
 */
package com.telvania.chat.update

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkDownloader(
    private val client: OkHttpClient,
    private val directory: File
) {
    fun apkFile(info: AppUpdateInfo): File =
        File(directory, "ysm-chat-${info.versionCode}.apk")

    fun partFile(info: AppUpdateInfo): File =
        File(directory, "ysm-chat-${info.versionCode}.apk.part")

    fun download(info: AppUpdateInfo, onProgress: (Long) -> Unit = {}): File {
        // Upper limit is 512 MB
        if (info.size !in 1..MAX_APK_BYTES) {
            throw UpdateException("更新包大小无效或超过 512 MB")
        }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("无法创建更新下载目录")
        }

        val partialFile = partFile(info)
        val finalFile = apkFile(info)
        // A leftover part file from an earlier attempt is removed first, because the stream always
        // writes from the start and never resumes.
        if (partialFile.exists() && !partialFile.delete()) {
            throw IOException("无法清理旧的更新临时文件")
        }

        try {
            val request = Request.Builder()
                .url(info.downloadUrl)
                .cacheControl(CacheControl.Builder().noCache().noStore().build())
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("下载更新失败（HTTP ${response.code}）")
                }
                val body = response.body ?: throw IOException("更新下载响应为空")
                body.use { responseBody ->
                    val declaredLength = responseBody.contentLength()
                    // contentLength is -1 when the length is unknown, and such a response passes
                    // this check. A known length must equal the manifest size, and the limit check
                    // rejects oversized declarations before any bytes are read.
                    if (declaredLength > MAX_APK_BYTES ||
                        declaredLength >= 0 && declaredLength != info.size
                    ) {
                        throw IOException("更新包大小与清单不一致")
                    }

                    val digest = MessageDigest.getInstance("SHA-256")
                    var written = 0L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                    responseBody.byteStream().use { input ->
                        partialFile.outputStream().buffered().use { output ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                written += read
                                // Checked for each chunk, so an oversized body is rejected before
                                // the chunk that crosses the limit is written.
                                if (written > info.size || written > MAX_APK_BYTES) {
                                    throw IOException("更新包超过清单声明的大小")
                                }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                onProgress(written)
                            }
                            output.flush()
                        }
                    }
                    // Checks both the byte count and the file on disk, which catches a body that
                    // ended early.
                    if (written != info.size || partialFile.length() != info.size) {
                        throw IOException("更新包实际大小与清单不一致")
                    }

                    val actualSha256 = digest.digest()
                        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    if (!actualSha256.equals(info.sha256, ignoreCase = true)) {
                        throw IOException("更新包 SHA-256 校验失败")
                    }
                }
            }
            try {
                Files.move(
                    partialFile.toPath(),
                    finalFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (error: AtomicMoveNotSupportedException) {
                // No non-atomic copy is tried instead, so a half-written APK never appears under
                // the final name.
                throw IOException("设备不支持安全保存更新包", error)
            }
            return finalFile
        } catch (error: Exception) {
            // Runs on every failure, including a hash mismatch, and the original exception is
            // rethrown unchanged.
            partialFile.delete()
            throw error
        }
    }
}
