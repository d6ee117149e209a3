/*
 * Prepares a picked image, video or audio attachment for sending by writing a smaller copy, or
 * falls back to the original when that is allowed. Images are decoded with subsampling, scaled,
 * turned upright from EXIF and re-encoded as WebP. Video and audio go through a Media3 Transformer
 * with fixed bitrates and, for video, an optional resize effect. Each result goes to a random name
 * under media-outbox; AttachmentCompressionPolicy then picks compressed output, the original, or
 * an error, and the temporary file is deleted whenever it is not returned.
 */
package com.telvania.chat.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds no per-call state; concurrent compress calls share only the outbox directory, and each
 * writes to its own UUID-named file.
 */
internal class MediaAttachmentCompressor(context: Context) {
    /**
     * Keeps the application context, so holding the compressor does not keep a shorter-lived
     * context alive.
     */
    private val context = context.applicationContext
    /**
     * Transformer building, starting and cancelling all go through this handler on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val outputDirectory = File(this.context.filesDir, "media-outbox")

    /**
     * Returns either the compressed file's uri or the original uri. MediaSizeException propagates,
     * cancellation deletes the output and rethrows, and any other failure falls back to the
     * original only when the policy accepts its size without a compressed result.
     */
    suspend fun compress(
        uri: Uri,
        original: AttachmentInfo,
        kind: MediaCompressionKind,
    ): PreparedAttachment = withContext(Dispatchers.IO) {
        // GIFs skip compression, since compressImage rejects the gif MIME type; an empty or
        // oversized GIF fails the require with IllegalArgumentException. A GIF recognised only by
        // its extension gets its MIME type corrected.
        if (kind == MediaCompressionKind.IMAGE && isGif(original)) {
            require(original.size in 1..AttachmentReader.MAX_ATTACHMENT_BYTES) { "GIF 动画不能超过 10 MB" }
            return@withContext PreparedAttachment(
                uri,
                if (original.mimeType.equals("image/gif", ignoreCase = true)) original
                else original.copy(mimeType = "image/gif"),
            )
        }

        outputDirectory.mkdirs()
        val output = File(outputDirectory, "${UUID.randomUUID()}.${extensionFor(kind)}")
        var compressionError: Exception? = null
        try {
            when (kind) {
                MediaCompressionKind.IMAGE -> compressImage(uri, output)
                MediaCompressionKind.VIDEO -> transform(uri, output, kind)
                MediaCompressionKind.AUDIO, MediaCompressionKind.VOICE -> transform(uri, output, kind)
            }
            // A cancelled call stops here instead of choosing an output; the cancellation catch
            // below deletes the file.
            currentCoroutineContext().ensureActive()
            // An empty file counts as a failure, so the IOException reaches the general catch and
            // the fallback.
            val compressedSize = output.length().takeIf { it > 0 }
                ?: throw IOException("媒体压缩未生成有效文件")
            return@withContext when (AttachmentCompressionPolicy.choose(original.size, compressedSize)) {
                AttachmentOutputChoice.COMPRESSED -> PreparedAttachment(
                    Uri.fromFile(output),
                    original.copy(
                        name = outputName(original.name, extensionFor(kind)),
                        mimeType = mimeFor(kind),
                        size = compressedSize,
                    ),
                )
                AttachmentOutputChoice.ORIGINAL -> {
                    output.delete()
                    PreparedAttachment(uri, original)
                }
                // These MediaSizeExceptions are caught by the general catch, stored, and rethrown
                // after the output is deleted.
                AttachmentOutputChoice.TOO_LARGE -> {
                    output.delete()
                    throw MediaSizeException("媒体压缩后仍超过 10 MB，无法发送")
                }
                AttachmentOutputChoice.COMPRESSION_FAILED -> {
                    output.delete()
                    throw MediaSizeException("无法将媒体压缩到 10 MB 以内")
                }
            }
        } catch (cancellation: CancellationException) {
            output.delete()
            throw cancellation
        } catch (failure: Exception) {
            compressionError = failure
        }

        // Reached only after a failure; a partly written file may still exist.
        output.delete()
        when (compressionError) {
            is MediaSizeException -> throw compressionError
            else -> if (
                AttachmentCompressionPolicy.choose(original.size, null) == AttachmentOutputChoice.ORIGINAL
            ) {
                PreparedAttachment(uri, original)
            } else {
                throw IOException("媒体压缩失败，且原文件超过 10 MB，无法回退", compressionError)
            }
        }
    }

    /**
     * Reads the stream twice: first only the dimensions and MIME type, then a subsampled decode. A
     * failed require here becomes IllegalArgumentException, which compress treats as an ordinary
     * failure.
     */
    private suspend fun compressImage(uri: Uri, output: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openInput(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片尺寸" }
        require(bounds.outMimeType in SUPPORTED_IMAGE_MIMES) { "仅支持 JPEG、PNG 或 WebP 图片" }

        val decodeOptions = BitmapFactory.Options().apply {
            // An 8000x6000 photo gets sample size 2 and decodes at about 4000x3000; resize then
            // scales it to 2048x1536.
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = openInput(uri).use {
            BitmapFactory.decodeStream(it, null, decodeOptions)
        } ?: throw IOException("图片解码失败")
        try {
            val resized = resize(bitmap)
            // Identity checks keep the bitmap still in use from being recycled when no new bitmap
            // was made.
            if (resized !== bitmap) {
                bitmap.recycle()
                bitmap = resized
            }
            // Orientation is applied after scaling, so the rotation works on the smaller bitmap;
            // the longer side stays at or below MAX_IMAGE_DIMENSION either way.
            val oriented = applyExifOrientation(bitmap, readExifOrientation(uri))
            if (oriented !== bitmap) {
                bitmap.recycle()
                bitmap = oriented
            }
            currentCoroutineContext().ensureActive()
            output.outputStream().use { target ->
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                }
                if (!bitmap.compress(format, IMAGE_QUALITY, target)) throw IOException("图片编码失败")
            }
        } finally {
            // Recycles whichever bitmap is current, including when encoding or cancellation
            // throws.
            bitmap.recycle()
        }
    }

    // Largest power-of-two subsample that keeps the longer side at or above MAX_IMAGE_DIMENSION.
    private fun sampleSize(width: Int, height: Int): Int {
        var size = 1
        // For a 3000-pixel side, 3000 / 2 = 1500 is below 2048, so 1 is returned and resize does
        // all the scaling.
        while ((max(width, height) / (size * 2)) >= MAX_IMAGE_DIMENSION) size *= 2
        return size
    }

    private fun resize(source: Bitmap): Bitmap {
        val currentMax = max(source.width, source.height)
        if (currentMax <= MAX_IMAGE_DIMENSION) return source
        // coerceAtLeast(1) keeps an extremely thin image from getting a zero side: 10000x1 scales
        // to 2048x0.2, which would round to 0.
        val ratio = MAX_IMAGE_DIMENSION.toFloat() / currentMax
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).roundToInt().coerceAtLeast(1),
            (source.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        // Transpose and transverse are built as a rotation followed by a horizontal mirror. Any
        // other value returns the source itself, so the caller recycles nothing.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Opens a third stream. Any read failure yields ORIENTATION_NORMAL, so missing EXIF never
     * fails compression.
     */
    private fun readExifOrientation(uri: Uri): Int = runCatching {
        openInput(uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /**
     * Video gets a bitrate, H.264 output and the resize effect; audio and voice only set the AAC
     * bitrate, 40 kbit/s for VOICE and 64 kbit/s otherwise.
     */
    private suspend fun transform(uri: Uri, output: File, kind: MediaCompressionKind) {
        val videoSettings = if (kind == MediaCompressionKind.VIDEO) VideoEncoderSettings.Builder()
            .setBitrate(VIDEO_BITRATE)
            .build() else null
        val audioSettings = AudioEncoderSettings.Builder()
            .setBitrate(if (kind == MediaCompressionKind.VOICE) VOICE_BITRATE else AUDIO_BITRATE)
            .build()
        val factoryBuilder = DefaultEncoderFactory.Builder(context)
        videoSettings?.let(factoryBuilder::setRequestedVideoEncoderSettings)
        val encoderFactory = factoryBuilder.setRequestedAudioEncoderSettings(audioSettings).build()
        // A null effect from videoResizeEffect leaves the list empty, so the video is transcoded
        // at its own size.
        val videoEffects = if (kind == MediaCompressionKind.VIDEO) {
            listOfNotNull(videoResizeEffect(uri))
        } else emptyList()
        val item = EditedMediaItem.Builder(MediaItem.fromUri(uri)).apply {
            if (kind == MediaCompressionKind.VIDEO) setEffects(Effects(emptyList(), videoEffects))
        }.build()

        // The transformer is created inside awaitTransformation's main-thread runnable, so it is
        // built, started and cancelled on the same looper.
        awaitTransformation(
            output = output,
            createTransformer = { listener ->
                Transformer.Builder(context)
                    .setEncoderFactory(encoderFactory)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .apply {
                        if (kind == MediaCompressionKind.VIDEO) setVideoMimeType(MimeTypes.VIDEO_H264)
                    }
                    .addListener(listener)
                    .build()
            },
            start = { it.start(item, output.absolutePath) },
        )
    }

    /**
     * Returns null when the size cannot be read or anything throws, so resizing is skipped rather
     * than failing the export.
     */
    private fun videoResizeEffect(uri: Uri): Effect? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: return null
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: return null
            val currentMax = max(width, height)
            val ratio = if (currentMax > MAX_VIDEO_DIMENSION) MAX_VIDEO_DIMENSION.toFloat() / currentMax else 1f
            // Round down to even dimensions.
            val targetWidth = (width * ratio).roundToInt().coerceAtLeast(2) / 2 * 2
            val targetHeight = (height * ratio).roundToInt().coerceAtLeast(2) / 2 * 2
            // The sizes are the stored frame's; the decoder turns a 90° or 270° frame upright before
            // the effect runs, so its output swaps them.
            val quarterTurn = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()?.let { it % 180 != 0 } == true
            // With rotation 90, a stored 1920x1080 frame yields a 720x1280 presentation.
            Presentation.createForWidthAndHeight(
                if (quarterTurn) targetHeight else targetWidth,
                if (quarterTurn) targetWidth else targetHeight,
                Presentation.LAYOUT_SCALE_TO_FIT,
            )
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early null returns.
            retriever.release()
        }
    }

    /**
     * Connects the Transformer listener to the suspended caller. The completed flag lets only the
     * first of onCompleted, onError or a build failure resume the continuation.
     */
    private suspend fun awaitTransformation(
        output: File,
        createTransformer: (Transformer.Listener) -> Transformer,
        start: (Transformer) -> Unit,
    ) = suspendCancellableCoroutine<Unit> { continuation ->
        val completed = AtomicBoolean(false)
        val transformerReference = AtomicReference<Transformer?>()
        // Deletes at once on the cancelling thread, then again on the main thread after cancelling
        // the transformer, which may still be writing.
        continuation.invokeOnCancellation {
            output.delete()
            mainHandler.post {
                transformerReference.get()?.cancel()
                output.delete()
            }
        }
        mainHandler.post {
            // Cancellation before this runnable runs means no transformer is created.
            if (!continuation.isActive) {
                output.delete()
                return@post
            }
            try {
                val listener = object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        if (completed.compareAndSet(false, true)) continuation.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        // Deletes partial output even when the continuation was already resumed.
                        output.delete()
                        if (completed.compareAndSet(false, true)) {
                            continuation.resumeWithException(exportException)
                        }
                    }
                }
                val transformer = createTransformer(listener)
                transformerReference.set(transformer)
                // Catches cancellation that arrived while the transformer was being built; it is
                // cancelled without starting.
                if (!continuation.isActive) {
                    transformer.cancel()
                    output.delete()
                } else {
                    start(transformer)
                }
            } catch (failure: Exception) {
                output.delete()
                if (completed.compareAndSet(false, true)) continuation.resumeWithException(failure)
            }
        }
    }

    /**
     * file uris are read directly from the path; others go through the content resolver, and a
     * null stream becomes an IOException.
     */
    private fun openInput(uri: Uri): InputStream = if (uri.scheme == "file") {
        FileInputStream(File(requireNotNull(uri.path)))
    } else {
        context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取所选文件")
    }

    private fun isGif(info: AttachmentInfo): Boolean =
        info.mimeType.equals("image/gif", ignoreCase = true) || info.name.extension() == "gif"

    private fun outputName(originalName: String, extension: String): String {
        // "photo.jpg" becomes "photo.webp"; ".jpg" has a blank base and becomes "attachment.webp".
        val base = File(originalName).nameWithoutExtension.ifBlank { "attachment" }
        return "$base.$extension"
    }

    /**
     * Extensions match the encoders used: WebP for images, an MP4 container for video, and m4a for
     * AAC audio.
     */
    private fun extensionFor(kind: MediaCompressionKind): String = when (kind) {
        MediaCompressionKind.IMAGE -> "webp"
        MediaCompressionKind.VIDEO -> "mp4"
        MediaCompressionKind.AUDIO, MediaCompressionKind.VOICE -> "m4a"
    }

    private fun mimeFor(kind: MediaCompressionKind): String = when (kind) {
        MediaCompressionKind.IMAGE -> "image/webp"
        MediaCompressionKind.VIDEO -> "video/mp4"
        MediaCompressionKind.AUDIO, MediaCompressionKind.VOICE -> "audio/mp4"
    }

    companion object {
        /**
         * Both dimension limits cap the longer side in pixels; IMAGE_QUALITY is the 0–100 WebP
         * quality, and the bitrates are in bits per second.
         */
        private const val MAX_IMAGE_DIMENSION = 2048
        private const val MAX_VIDEO_DIMENSION = 1280
        private const val IMAGE_QUALITY = 82
        private const val VIDEO_BITRATE = 1_500_000
        private const val AUDIO_BITRATE = 64_000
        private const val VOICE_BITRATE = 40_000
        private val SUPPORTED_IMAGE_MIMES = setOf("image/jpeg", "image/png", "image/webp")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif")
        private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "3gp", "3gpp", "mkv", "webm")

        /**
         * Parameters after ';' are dropped and the type lowercased; GIF counts as an image here
         * even though compressImage rejects it, and the file extension is a fallback.
         */
        fun isImage(info: AttachmentInfo): Boolean {
            val mime = info.mimeType.substringBefore(';').lowercase()
            return mime in SUPPORTED_IMAGE_MIMES + "image/gif" || info.name.extension() in IMAGE_EXTENSIONS
        }

        fun isVideo(info: AttachmentInfo): Boolean {
            val mime = info.mimeType.substringBefore(';')
            return mime.startsWith("video/", ignoreCase = true) || info.name.extension() in VIDEO_EXTENSIONS
        }

        /**
         * Returns "" when there is no dot; "clip.MOV " gives "mov".
         */
        private fun String.extension(): String = substringAfterLast('.', "").trim().lowercase()
    }
}
