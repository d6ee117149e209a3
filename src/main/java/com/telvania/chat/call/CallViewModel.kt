/*
 * Exposes the call manager's state to the call screen and forwards each user action to the manager
 * unchanged. The screen hands its local and remote renderers to the manager through attach and
 * releases them through detach.
 */
package com.telvania.chat.call

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

@HiltViewModel
class CallViewModel @Inject constructor(
    private val manager: CallManager,
) : ViewModel() {
    val state: StateFlow<LocalCallState> = manager.state

    fun accept() = manager.accept()
    fun reject() = manager.reject()
    fun cancel() = manager.cancelOutgoing()
    fun hangUp() = manager.hangUp()
    fun mute() = manager.toggleMute()
    fun speaker() = manager.toggleSpeaker()
    fun switchCamera() = manager.switchCamera()
    fun dismissEnded() = manager.dismissEnded()

    /**
     * The getter reads through to the manager on each access rather than caching the context.
     */
    val eglContext: EglBase.Context get() = manager.eglContext
    fun attach(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) = manager.attachRenderers(local, remote)
    fun detach() = manager.detachRenderers()
}
