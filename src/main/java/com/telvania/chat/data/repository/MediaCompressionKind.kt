/*
 * Compression kinds passed to MediaAttachmentCompressor: pictures, video, picked audio, recorded
 * voice.
 */
package com.telvania.chat.data.repository

internal enum class MediaCompressionKind { IMAGE, VIDEO, AUDIO, VOICE }
