/*
 * Keeps each signed-in user's theme, palette and chat backgrounds in the "appearance" Preferences
 * DataStore and exposes them as a Flow of AppearanceState. Every key for a user starts with the
 * SHA-256 hex of the user id, so several accounts share one store without clashing. Setters take
 * the user from the users flow and throw when signed out. A custom background is copied from a
 * content Uri to a cache temp file, checked as a bounded JPEG, PNG or WebP image, copied into a
 * per-account folder under filesDir and then recorded. Reads check stored entries again.
 */
package com.telvania.chat.data.local

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.telvania.chat.data.api.User
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext

/**
 * One store holds every account; accountKey prefixes keep the entries apart.
 */
val Context.appearanceDataStore: DataStore<Preferences> by preferencesDataStore(name = "appearance")

@Singleton
class AppearanceStore(
    @ApplicationContext private val context: Context,
    private val users: Flow<User?>
) {
    // Hilt builds the store through this constructor and supplies tokenStore.user as the users
    // flow.
    @Inject
    constructor(@ApplicationContext context: Context, tokenStore: TokenStore) : this(context, tokenStore.user)

    // Its value is never read. Combining it into state means each increment re-runs the read even
    // when the user has not changed.
    private val revisions = MutableStateFlow(0L)

    // Re-reads the current user's preferences whenever the user or the revision changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: Flow<AppearanceState> = users
        .map { it?.id }
        .distinctUntilChanged()
        .combine(revisions) { userId, _ -> userId }
        .transformLatest { userId ->
            if (userId == null) emit(AppearanceState()) else {
                // transformLatest cancels the previous collection when the user id or revision
                // changes, so only the newest account's store is read. Each DataStore change
                // re-runs readState, which checks image files, hence the IO dispatcher.
                emitAll(context.appearanceDataStore.data.map { readState(it, userId) }.flowOn(Dispatchers.IO))
            }
        }

    // Bumps the revision so that state is read again.
    fun reload() { revisions.value += 1 }

    // Like the other setters, this throws IllegalStateException through currentUserId when no user
    // is signed in.
    suspend fun setThemeMode(mode: AppearanceThemeMode) {
        val userId = currentUserId()
        context.appearanceDataStore.edit { it[stringPreferencesKey("${accountKey(userId)}.theme")] = mode.name }
    }

    suspend fun setPalette(palette: AppearancePalette) {
        val userId = currentUserId()
        context.appearanceDataStore.edit { it[stringPreferencesKey("${accountKey(userId)}.palette")] = palette.name }
    }

    suspend fun setGlobalBackground(selection: BackgroundSelection) {
        val userId = currentUserId()
        // Checked before the edit, so a selection that would not resolve on read is never stored.
        requireValidSelection(userId, selection)
        context.appearanceDataStore.edit { it[stringPreferencesKey("${accountKey(userId)}.background.global")] = encode(selection) }
    }

    suspend fun setConversationBackground(conversationId: String, selection: BackgroundSelection?) {
        // Blank ids are refused because decodeConversationId drops blank ids on read, so such an
        // override could never be seen.
        require(conversationId.isNotBlank()) { "会话不能为空" }
        val userId = currentUserId()
        if (selection != null) requireValidSelection(userId, selection)
        // The id is URL-safe Base64 without padding, so any characters, dots included, fit in the
        // key and decode back in readState.
        val key = stringPreferencesKey(overrideKey(userId, conversationId))
        context.appearanceDataStore.edit {
            // Removing the key, rather than storing DEFAULT, lets backgroundFor fall back to the
            // global background.
            if (selection == null) it.remove(key) else it[key] = encode(selection)
        }
    }

    suspend fun importCustomBackground(uri: Uri, conversationId: String? = null): BackgroundSelection = withContext(Dispatchers.IO) {
        val userId = currentUserId()
        val imports = File(context.cacheDir, "background-imports").apply { mkdirs() }
        // A random name keeps concurrent imports apart. The finally block deletes the temp file on
        // success and on failure.
        val temp = File(imports, "${UUID.randomUUID()}.part")
        try {
            // BitmapFactory.decodeFile needs a path, so the stream is first copied to disk with
            // the size cap applied.
            copyWithLimit(uri, temp)
            val mime = validatedImageMime(temp)
            // The extension follows the decoded header type, not the resolver's type: image/webp
            // gives "webp", and image/jpeg falls to "jpg".
            val extension = when (mime) {
                "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg"
            }
            val dir = backgroundDirectory(userId).apply { mkdirs() }
            val target = File(dir, "${UUID.randomUUID()}.$extension")
            try {
                temp.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                // Checked again at its final place. If that fails, the copy is deleted so no
                // unused file stays in the folder.
                validatedImageMime(target)
            } catch (exception: Exception) {
                target.delete(); throw exception
            }
            // Only the bare file name is stored as the value. On read it is resolved against the
            // account folder.
            val selection = BackgroundSelection(BackgroundKind.CUSTOM, target.name, target)
            try {
                // The setters check the file once more. If the write fails, the new file is
                // deleted because nothing refers to it.
                if (conversationId == null) setGlobalBackground(selection) else setConversationBackground(conversationId, selection)
            } catch (exception: Exception) {
                target.delete(); throw exception
            }
            selection
        } finally {
            temp.delete()
        }
    }

    suspend fun deleteBackground(conversationId: String? = null) {
        // This is the resolved state, so a signed-out user (null userId) makes the call do
        // nothing.
        val current = state.first()
        val userId = current.userId ?: return
        val oldSelection = if (conversationId == null) current.globalBackground else current.conversationOverrides[conversationId]
        // The preference is cleared before the file is deleted, so the state never points to a
        // file that has already gone.
        if (conversationId == null) setGlobalBackground(BackgroundSelection()) else setConversationBackground(conversationId, null)
        if (oldSelection?.kind == BackgroundKind.CUSTOM) {
            val custom = oldSelection.file
            // Only files whose canonical parent is this account's folder are deleted, so a
            // selection cannot remove files anywhere else.
            if (custom != null && custom.canonicalFile.parentFile == backgroundDirectory(userId).canonicalFile) custom.delete()
        }
    }

    // The path is filesDir/backgrounds/<64-char SHA-256 hex of the user id>.
    internal fun backgroundDirectory(userId: String): File = File(File(context.filesDir, "backgrounds"), accountKey(userId))

    // A blank id counts as signed out.
    private suspend fun currentUserId(): String = users.first()?.id?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("请先登录")

    private fun readState(prefs: Preferences, userId: String): AppearanceState {
        val account = accountKey(userId)
        // Unknown or misspelled enum names fall back to the defaults instead of failing the whole
        // read.
        val theme = prefs[stringPreferencesKey("$account.theme")]?.enumOrNull<AppearanceThemeMode>() ?: AppearanceThemeMode.SYSTEM
        val palette = prefs[stringPreferencesKey("$account.palette")]?.enumOrNull<AppearancePalette>() ?: AppearancePalette.INDIGO
        // A missing or unresolvable global entry reads as the default selection.
        val global = resolveSelection(userId, decodeSelection(prefs[stringPreferencesKey("$account.background.global")])) ?: BackgroundSelection()
        val prefix = "$account.background.conversation."
        // Overrides are found by scanning every key for this account's conversation prefix, since
        // there is no index of them.
        val overrides = prefs.asMap().mapNotNull { (key, value) ->
            val name = key.name
            // Keys of other accounts, theme or palette keys, and non-string values are skipped
            // here.
            if (!name.startsWith(prefix) || value !is String) return@mapNotNull null
            val id = decodeConversationId(name.removePrefix(prefix)) ?: return@mapNotNull null
            // An override whose custom file no longer checks out is dropped, so that conversation
            // shows the global background.
            val selection = resolveSelection(userId, decodeSelection(value)) ?: return@mapNotNull null
            id to selection
        }.toMap()
        return AppearanceState(userId, theme, palette, global, overrides)
    }

    // A null result means invalid, while null input means nothing is stored and maps to the
    // default. For CUSTOM, the value must be a bare name equal to file.name (a value such as
    // "../x" fails that test), a regular file directly inside the account folder, and a valid
    // image. The result carries the File.
    private fun resolveSelection(userId: String, selection: BackgroundSelection?): BackgroundSelection? {
        if (selection == null) return BackgroundSelection()
        return when (selection.kind) {
            BackgroundKind.DEFAULT -> selection
            BackgroundKind.BUILTIN -> if (selection.value in BuiltInBackgroundIds) selection else null
            BackgroundKind.CUSTOM -> {
                val file = File(backgroundDirectory(userId), selection.value ?: return null)
                if (file.name != selection.value || !file.isFile || file.canonicalFile.parentFile != backgroundDirectory(userId).canonicalFile) return null
                runCatching { validatedImageMime(file); selection.copy(file = file) }.getOrNull()
            }
        }
    }

    private suspend fun requireValidSelection(userId: String, selection: BackgroundSelection) {
        when (selection.kind) {
            BackgroundKind.DEFAULT -> Unit
            BackgroundKind.BUILTIN -> require(selection.value in BuiltInBackgroundIds) { "内置背景不存在" }
            BackgroundKind.CUSTOM -> require(resolveSelection(userId, selection) != null) { "背景图片已损坏或不存在" }
        }
    }

    // The first decode reads only the header and checks the limits before the full decode
    // allocates a bitmap. Examples: 5000x4000 is exactly 20,000,000 pixels and passes, 8192x2441
    // is 19,996,672 and passes, and 8192x2442 is 20,004,864 and fails.
    private fun validatedImageMime(file: File): String {
        // The size must be between 1 and 8,388,608 bytes.
        require(file.isFile && file.length() in 1..MAX_BACKGROUND_BYTES) { "背景图片不能为空且不能超过 8 MB" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val mime = bounds.outMimeType.orEmpty()
        require(mime in SupportedImageMimes) { "仅支持 JPEG、PNG 或 WebP 图片" }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取背景图片尺寸" }
        require(bounds.outWidth <= MAX_BACKGROUND_DIMENSION && bounds.outHeight <= MAX_BACKGROUND_DIMENSION && bounds.outWidth.toLong() * bounds.outHeight <= MAX_BACKGROUND_PIXELS) { "背景图片尺寸过大，最长边不能超过 8192，总像素不能超过 2000 万" }
        // A full decode proves the pixel data is readable, not just the header. The bitmap is
        // recycled at once because only success matters.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: throw IllegalArgumentException("背景图片解码失败")
        bitmap.recycle()
        return mime
    }

    @Throws(FileNotFoundException::class)
    private fun copyWithLimit(uri: Uri, target: File) {
        val mimeType = context.contentResolver.getType(uri)
        // A null or generic octet-stream type passes. The decoded header check later decides the
        // real format.
        require(mimeType == null || mimeType == "application/octet-stream" || mimeType in SupportedImageMimes) { "仅支持 JPEG、PNG 或 WebP 图片" }
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取背景图片")
        input.use { source -> target.outputStream().use { sink ->
            val buffer = ByteArray(32 * 1024)
            var total = 0L
            while (true) {
                val read = source.read(buffer)
                if (read == -1) break
                total += read
                // The total is checked before each chunk is written, so reading stops early. With
                // full 32 KiB reads, 256 chunks make exactly 8 MiB, and a 257th chunk throws.
                require(total <= MAX_BACKGROUND_BYTES) { "背景图片不能超过 8 MB" }
                sink.write(buffer, 0, read)
            }
        } }
        // An empty stream is rejected here before any decode is tried.
        require(target.length() > 0) { "背景图片不能为空" }
    }

    // Format is "KIND\nvalue", so BUILTIN with "OCEAN" becomes "BUILTIN\nOCEAN". A null value is
    // written as the text null, which decodeSelection ignores for DEFAULT.
    private fun encode(selection: BackgroundSelection): String = "${selection.kind.name}\n${selection.value}"

    private fun decodeSelection(value: String?): BackgroundSelection? {
        if (value == null) return null
        // An unknown kind returns null, which resolveSelection turns into the default selection
        // rather than dropping the entry.
        val kind = value.substringBefore('\n').enumOrNull<BackgroundKind>() ?: return null
        // With no newline, the stored value is the empty string.
        val stored = value.substringAfter('\n', "")
        return when (kind) {
            BackgroundKind.DEFAULT -> BackgroundSelection()
            BackgroundKind.BUILTIN -> BackgroundSelection.builtIn(stored)
            BackgroundKind.CUSTOM -> BackgroundSelection(kind, stored)
        }
    }

    private fun overrideKey(userId: String, conversationId: String): String =
        "${accountKey(userId)}.background.conversation.${encodeConversationId(conversationId)}"

    private fun encodeConversationId(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

    // Invalid Base64 or a blank decoded id gives null, and readState skips that key.
    private fun decodeConversationId(value: String): String? = runCatching {
        String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
    }.getOrNull()?.takeIf { it.isNotBlank() }

    // The result is always 64 lowercase hex characters, so it works both in key names and as a
    // folder name.
    private fun accountKey(userId: String): String = MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    // The name must match exactly, case included. Anything else gives null.
    private inline fun <reified T : Enum<T>> String.enumOrNull(): T? = runCatching { enumValueOf<T>(this) }.getOrNull()

    companion object {
        // 8 MiB is 8,388,608 bytes.
        const val MAX_BACKGROUND_BYTES = 8L * 1024L * 1024L
        const val MAX_BACKGROUND_DIMENSION = 8192
        const val MAX_BACKGROUND_PIXELS = 20_000_000L
        private val SupportedImageMimes = setOf("image/jpeg", "image/png", "image/webp")
        // Built-in selections must name one of these ids, both when written and when read.
        val BuiltInBackgroundIds = setOf("MIST", "OCEAN", "SUNSET")
    }
}
