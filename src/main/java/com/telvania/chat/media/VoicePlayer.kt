/*
 * Plays one voice message at a time and publishes its progress through a single state flow. toggle
 * takes one of three paths: cancel a load that is still buffering, pause or resume the player
 * already holding that message, or stop everything and fetch the file on the IO dispatcher before
 * building a player. A ticker coroutine copies the position into the state while audio plays. stop
 * tears down the load, the ticker and the player, then resets the state.
 */
package com.telvania.chat.media

import android.media.MediaPlayer
import com.telvania.chat.data.local.MessageEntity
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.util.userMessage
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class VoicePlayer @Inject constructor(
    private val repository: ChatRepository,
) {
    /**
     * Main.immediate keeps player and state changes on the main thread, and SupervisorJob keeps
     * one failed child from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var player: MediaPlayer? = null
    private var loadJob: Job? = null
    private var ticker: Job? = null

    private val _state = MutableStateFlow(VoicePlaybackState())
    val state: StateFlow<VoicePlaybackState> = _state.asStateFlow()

    fun toggle(message: MessageEntity) {
        if (message.revokedAt != null) return
        // A second tap while the file is still loading cancels the load instead of starting
        // another one.
        if (_state.value.messageId == message.id && _state.value.buffering) {
            stop()
            return
        }
        if (_state.value.messageId == message.id && player != null) {
            val current = player ?: return
            if (current.isPlaying) {
                current.pause()
            } else {
                // If the published position is at or past the duration, playback resumes from the
                // start rather than at the end.
                if (_state.value.positionMs >= current.duration) {
                    current.seekTo(0)
                }
                current.start()
                startTicker()
            }
            // The flag is read back from the player so it matches what start or pause actually
            // did.
            _state.value = _state.value.copy(playing = current.isPlaying)
            return
        }
        // Switching to another message releases the previous player before the new load begins.
        stop()
        // durationMs falls back to 0 until the prepared player reports the real length.
        _state.value = VoicePlaybackState(
            messageId = message.id,
            buffering = true,
            durationMs = message.durationMs ?: 0L,
        )
        loadJob = scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    repository.voiceFile(message)
                }
            }.onSuccess { file ->
                var created: MediaPlayer? = null
                try {
                    val mp = MediaPlayer().apply {
                        // The player is captured before setDataSource and prepare, so the catch
                        // block can release one that fails before it is stored in player.
                        created = this
                        setDataSource(file.absolutePath)
                        // Completion rewinds the state and the player to zero, so the next toggle
                        // replays from the beginning.
                        setOnCompletionListener {
                            _state.value = _state.value.copy(
                                playing = false,
                                positionMs = 0L,
                            )
                            it.seekTo(0)
                        }
                        // This runs back on the main dispatcher, preparing from the file the IO
                        // step already returned.
                        prepare()
                        start()
                    }
                    player = mp
                    _state.value = VoicePlaybackState(
                        messageId = message.id,
                        playing = true,
                        positionMs = 0L,
                        durationMs = mp.duration.toLong(),
                    )
                    startTicker()
                } catch (error: Exception) {
                    // Any release failure is ignored so the error state below is still published.
                    runCatching { (player ?: created)?.release() }
                    player = null
                    _state.value = VoicePlaybackState(
                        messageId = message.id,
                        error = "无法播放音频",
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown just above, so stop never shows an error; other
                // failures show error.userMessage().
                _state.value = VoicePlaybackState(
                    messageId = message.id,
                    error = error.userMessage(),
                )
            }
        }
    }

    fun seek(fraction: Float) {
        val current = player ?: return
        val duration = current.duration.toLong().coerceAtLeast(0L)
        // The fraction is clamped to 0..1; for example, 0.25 of an 8000 ms clip seeks to 2000 ms.
        val position = (duration * fraction.coerceIn(0f, 1f)).toLong()
        current.seekTo(position.toInt())
        _state.value = _state.value.copy(
            positionMs = position,
            durationMs = duration,
        )
    }

    fun stop() {
        loadJob?.cancel()
        loadJob = null
        ticker?.cancel()
        ticker = null
        // A failing stop call is swallowed, so release still runs.
        runCatching { player?.stop() }
        player?.release()
        player = null
        _state.value = VoicePlaybackState()
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun positionLabel(): String = RecordingRules.displayTime(_state.value.positionMs)

    private fun startTicker() {
        ticker?.cancel()
        // Publishes the playback position every 100 ms while audio is playing.
        ticker = scope.launch {
            // The loop ends by itself once playback pauses or completes, so pausing does not need
            // to cancel the ticker.
            while (isActive && player?.isPlaying == true) {
                val current = player ?: break
                _state.value = _state.value.copy(
                    positionMs = current.currentPosition.toLong(),
                    durationMs = current.duration.toLong(),
                )
                delay(100L)
            }
        }
    }
}
