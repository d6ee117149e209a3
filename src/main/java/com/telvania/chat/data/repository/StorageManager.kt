/*
 * Measures and frees the app's on-disk storage: the Room database, cache folders, chat
 * backgrounds, downloads, recordings and the voice outbox. All public methods switch to the IO
 * dispatcher. usage() gathers sizes and file listings through the private root helpers. The clear
 * and delete methods reuse those same helpers, so the ids shown in a listing map back to the
 * folders they came from. Each walk, listing and delete compares canonical paths against its root,
 * so links that resolve outside a folder are skipped.
 */
package com.telvania.chat.data.repository

import android.content.Context
import android.os.Environment
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.AppearanceStore
import com.telvania.chat.data.local.ChatDao
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class StorageManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val database: AppDatabase,
    private val dao: ChatDao,
    private val appearanceStore: AppearanceStore,
) {

    /**
     * Each field is computed independently. pendingCount counts outbox rows from the DAO, while
     * pendingBytes sums the voice-outbox folder on disk.
     */
    suspend fun usage(): StorageUsage = withContext(Dispatchers.IO) {
        StorageUsage(
            databaseBytes = databaseBytes(database.openHelper.readableDatabase),
            cacheBytes = cacheRoots().sumOf(::directorySize),
            backgroundBytes = directorySize(backgroundRoot()),
            downloads = downloadItems(),
            recordings = recordingItems(),
            pendingBytes = directorySize(File(context.filesDir, "voice-outbox")),
            pendingCount = dao.pendingOutbox().size,
            conversations = dao.conversationStorageUsage(),
        )
    }

    /**
     * Only the contents of each root are removed; the root folders themselves stay in place.
     */
    suspend fun clearCaches() = withContext(Dispatchers.IO) {
        cacheRoots().forEach(::deleteContents)
    }

    suspend fun clearBackgrounds(): Unit = withContext(Dispatchers.IO) {
        deleteContents(backgroundRoot())
        // The store is reloaded only after the background files are gone.
        appearanceStore.reload()
    }

    suspend fun pruneConversation(conversationId: String): Int = withContext(Dispatchers.IO) {
        // A blank id is rejected before any transaction opens; the returned Int is whatever the
        // DAO prune reports.
        require(conversationId.isNotBlank()) { "会话不能为空" }
        database.withTransaction { dao.pruneConversation(conversationId) }
    }

    suspend fun deleteFile(kind: StorageFileKind, id: String): Unit = withContext(Dispatchers.IO) {
        val roots = when (kind) {
            StorageFileKind.DOWNLOAD -> downloadRoots()
            StorageFileKind.RECORDING -> recordingRoots()
        }
        // Ids have the form alias:name, as built by fileItems. For example, "external:a.apk"
        // matches the "external" root and leaves the name "a.apk". The colon in the prefix stops
        // one alias from matching another that merely starts with it.
        val (alias, root) = roots.firstOrNull { id.startsWith("${it.first}:") }
            ?: throw IllegalArgumentException("文件位置无效")
        val name = id.removePrefix("$alias:")
        val canonicalRoot = root.canonicalFile
        val target = File(canonicalRoot, name).canonicalFile
        // Appending the separator rejects the root itself and sibling folders that share its
        // prefix. A name such as "../x" canonicalizes outside the root and fails here, and so does
        // anything that is not a regular file.
        require(target.path.startsWith(canonicalRoot.path + File.separator) && target.isFile) { "只能删除存储列表中的文件" }
        if (!target.delete()) throw IOException("无法删除 ${target.name}")
    }

    /**
     * The size is the page count times the page size, for example 250 pages × 4096 = 1,024,000
     * bytes.
     */
    private fun databaseBytes(database: SupportSQLiteDatabase): Long =
        pragmaLong(database, "page_count") * pragmaLong(database, "page_size")

    private fun pragmaLong(db: SupportSQLiteDatabase, name: String): Long =
        db.query("PRAGMA $name").use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    private fun cacheRoots(): List<File> {
        val roots = mutableListOf(
            File(context.cacheDir, "voice-playback"),
            File(context.cacheDir, "image_cache"),
            File(context.cacheDir, "updates"),
            File(context.cacheDir, "background-imports"),
        )
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { roots += File(it, "updates") }
        // Deduplicating by canonical path keeps a folder that is reachable two ways from being
        // counted or cleared twice.
        return roots.distinctBy { it.canonicalPath }
    }

    private fun downloadRoots(): List<Pair<String, File>> {
        val roots = mutableListOf<Pair<String, File>>()
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { roots += "external" to it }
        roots += "internal" to File(context.filesDir, "downloads")
        // External comes first, so when both entries resolve to the same folder, the "external"
        // alias is the one kept.
        return roots.distinctBy { it.second.canonicalPath }
    }

    private fun recordingRoots(): List<Pair<String, File>> = listOf(
        "voice-draft" to File(context.cacheDir, "voice-recordings"),
        "recording" to File(context.filesDir, "recordings"),
    )

    private fun backgroundRoot(): File = File(context.filesDir, "backgrounds")

    private fun downloadItems(): List<StorageFileItem> = downloadRoots().flatMap { (alias, root) ->
        fileItems(root, alias, StorageFileKind.DOWNLOAD)
    }.sortedByDescending { it.size }

    private fun recordingItems(): List<StorageFileItem> = recordingRoots().flatMap { (alias, root) ->
        fileItems(root, alias, StorageFileKind.RECORDING)
    }.sortedByDescending { it.size }

    /**
     * Only top-level regular files whose canonical parent is the root are listed. A missing folder
     * gives an empty list, because listFiles returns null.
     */
    private fun fileItems(root: File, alias: String, kind: StorageFileKind): List<StorageFileItem> {
        val canonicalRoot = root.canonicalFile
        return root.listFiles().orEmpty().mapNotNull { file ->
            val canonical = file.canonicalFile
            if (!file.isFile || canonical.parentFile != canonicalRoot) return@mapNotNull null
            StorageFileItem("$alias:${file.name}", file.name, file.length(), kind)
        }
    }

    /**
     * Breadth-first walk using a queue. Only regular files add to the total, and a missing root
     * gives 0.
     */
    private fun directorySize(root: File): Long {
        if (!root.exists()) return 0L
        val canonicalRoot = root.canonicalFile
        var total = 0L
        val pending = ArrayDeque<File>()
        pending += root
        while (pending.isNotEmpty()) {
            val directory = pending.removeFirst()
            if (!directory.canonicalPath.startsWith(canonicalRoot.path)) continue
            directory.listFiles().orEmpty().forEach { child ->
                val canonicalChild = child.canonicalFile
                // Children that canonicalize outside the root are neither counted nor descended
                // into.
                if (canonicalChild.path != canonicalRoot.path && !canonicalChild.path.startsWith(canonicalRoot.path + File.separator)) return@forEach
                if (child.isDirectory) pending += child else if (child.isFile) total += child.length()
            }
        }
        return total
    }

    private fun deleteContents(root: File) {
        val canonicalRoot = root.canonicalFile
        root.listFiles().orEmpty().forEach { child ->
            if (!child.canonicalFile.path.startsWith(canonicalRoot.path + File.separator)) return@forEach
            // A failure is raised only when the child still exists, so an entry that vanished
            // during deletion is not an error.
            if (!child.deleteRecursively() && child.exists()) throw IOException("无法清理 ${child.name}")
        }
    }
}
