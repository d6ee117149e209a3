/*
 * Renders the call screen for one call from CallViewModel's state flow. The phase in that state
 * picks which controls show, and each control calls one model method such as accept, reject,
 * cancel, mute, speaker or hangUp. For a video call, two SurfaceViewRenderer views are initialised
 * with the model's EGL context and handed to the model through attach. The renderer named peer
 * fills the screen and the one named me sits as a small inset in the top-end corner. Answering
 * first checks microphone permission, plus camera for video, and asks the system only for grants
 * that are missing. When the screen leaves composition, the model is detached and both renderers
 * are released.
 */
package com.telvania.chat.call

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.Call
import com.telvania.chat.data.api.PublicUser
import com.telvania.chat.ui.Avatar
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * onClose only leaves the screen. Neither the back press nor the top-bar icon calls a model method
 * here; the call itself is ended only through the phase buttons below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallScreen(
    onClose: () -> Unit,
    model: CallViewModel = hiltViewModel()
) {
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    val call = state.call
    // video is false while call is still null, so the IDLE screen before a call loads is laid out
    // as voice. When a call with type "VIDEO" arrives, video flips and the effect keyed on it runs
    // again.
    val video = call?.type == "VIDEO"
    // Both renderers are remembered without keys, so the same two objects last for the whole
    // composition. A change of call id or video flag runs onDispose, which releases them, and then
    // the setup runs init on those same objects again.
    val me = remember { SurfaceViewRenderer(context) }
    val peer = remember { SurfaceViewRenderer(context) }

    // The callback decides from the result map alone. A permission that is missing from the map
    // counts as denied, because null == true is false. Example: a voice call that returns
    // {RECORD_AUDIO=false} gives ok = false, so reject is called.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val ok = if (video) {
            result[android.Manifest.permission.RECORD_AUDIO] == true && result[android.Manifest.permission.CAMERA] == true
        } else {
            result[android.Manifest.permission.RECORD_AUDIO] == true
        }
        // A denied request rejects the call outright; the user is not asked again.
        if (ok) model.accept() else model.reject()
    }

    BackHandler {
        onClose()
    }

    // Keyed on the error text, so the same message set twice in a row is not shown a second time,
    // and a null error shows nothing.
    LaunchedEffect(state.error) {
        state.error?.let { snack.showSnackbar(it) }
    }

    // With these keys, setup runs once for each pair of call id and video flag. For a voice call
    // the effect only registers the disposal.
    DisposableEffect(call?.id, video) {
        if (video) {
            // Both renderers are initialised with model.eglContext before attach, so the model
            // always receives views that are ready to draw.
            me.init(model.eglContext, null)
            peer.init(model.eglContext, null)
            me.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            peer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            // Both views are SurfaceViews. Marking the small one as a media overlay keeps its
            // surface above the full-screen peer surface; without it the inset could be hidden.
            me.setZOrderMediaOverlay(true)
            model.attach(me, peer)
        }
        // Detach always runs before release, also for a voice call, where nothing was attached.
        onDispose {
            model.detach()
            me.release()
            peer.release()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(if (video) "视频通话" else "语音通话")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.CallEnd, contentDescription = "关闭", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .background(if (video) Color.Black else MaterialTheme.colorScheme.surface)
        ) {
            // Inside the Box, peer is added first and me second, so the inset draws on top. The
            // control Column comes after both and overlays them.
            if (video) {
                AndroidView(factory = { peer }, modifier = Modifier.fillMaxSize())
                AndroidView(
                    factory = { me },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .width(112.dp)
                        .height(160.dp)
                        .clip(RoundedCornerShape(12.dp))
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = if (video) Arrangement.Bottom else Arrangement.Center
            ) {
                if (!video) {
                    // Picks the callee when this user started the call, otherwise the caller.
                    // other is null until a call is loaded.
                    val other = call?.let { otherParty(it, state.initiatedByMe) }
                    // The avatar label falls back in order from displayName to username to a fixed
                    // placeholder.
                    Avatar(other?.displayName ?: other?.username ?: "通话", size = 96.dp)
                    Spacer(Modifier.height(20.dp))
                    // ifBlank switches to username only when displayName is present but blank. A
                    // null displayName skips straight to the fixed default string, even when a
                    // username exists.
                    Text(
                        other?.displayName?.ifBlank { other.username } ?: "KK商聊",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (video) Color.White else MaterialTheme.colorScheme.onSurface
                    )
                }

                Text(
                    statusText(state),
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = if (video) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                )

                when (state.phase) {
                    CallPhase.INCOMING -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            CallButton(
                                icon = Icons.Default.CallEnd,
                                label = "拒接",
                                color = MaterialTheme.colorScheme.error,
                                onClick = { model.reject() }
                            )
                            // Accepting checks every needed permission first. Only when one is
                            // missing does it launch the system request, and the launcher callback
                            // then decides between accept and reject.
                            CallButton(
                                icon = Icons.Default.Call,
                                label = "接听",
                                color = MaterialTheme.colorScheme.primary,
                                onClick = {
                                    val perms = if (video) arrayOf(
                                        android.Manifest.permission.RECORD_AUDIO,
                                        android.Manifest.permission.CAMERA
                                    ) else arrayOf(android.Manifest.permission.RECORD_AUDIO)
                                    val granted = perms.all {
                                        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                                    }
                                    if (granted) {
                                        model.accept()
                                    } else {
                                        launcher.launch(perms)
                                    }
                                }
                            )
                        }
                    }

                    CallPhase.DIALING -> {
                        CallButton(
                            icon = Icons.Default.CallEnd,
                            label = "取消呼叫",
                            color = MaterialTheme.colorScheme.error,
                            onClick = { model.cancel() }
                        )
                    }

                    CallPhase.CONNECTING, CallPhase.CONNECTED -> {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The label names the action a tap will take, so while muted it offers
                            // to unmute. The same holds for the speaker label, which follows
                            // state.speakerOn.
                            CallButton(
                                icon = if (state.muted) Icons.Default.MicOff else Icons.Default.Mic,
                                label = if (state.muted) "取消静音" else "静音",
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                onClick = { model.mute() }
                            )
                            CallButton(
                                icon = Icons.Default.VolumeUp,
                                label = if (state.speakerOn) "关闭扬声器" else "扬声器",
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                onClick = { model.speaker() }
                            )
                            // Camera switching is offered only in a video call.
                            if (video) {
                                CallButton(
                                    icon = Icons.Default.Cameraswitch,
                                    label = "切换摄像头",
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                    onClick = { model.switchCamera() }
                                )
                            }
                            CallButton(
                                icon = Icons.Default.CallEnd,
                                label = "结束",
                                color = MaterialTheme.colorScheme.error,
                                onClick = { model.hangUp() }
                            )
                        }
                    }

                    // The model is told the ended call was dismissed before the screen closes.
                    CallPhase.ENDED -> {
                        Button(onClick = {
                            model.dismissEnded()
                            onClose()
                        }) {
                            Text("返回聊天")
                        }
                    }

                    // IDLE shows a spinner while the call loads, with a button that only leaves
                    // the screen.
                    CallPhase.IDLE -> {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(12.dp))
                            OutlinedButton(onClick = onClose) {
                                Text("返回")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 60 dp filled round button with its label below. The label also serves as the icon's
 * content description.
 */
@Composable
private fun CallButton(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(60.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = color)
        ) {
            Icon(
                icon,
                contentDescription = label,
                tint = if (color == MaterialTheme.colorScheme.surfaceVariant) MaterialTheme.colorScheme.onSurfaceVariant else Color.White
            )
        }
        Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 5.dp))
    }
}

/**
 * Returns null when the chosen field of the call is null.
 */
private fun otherParty(call: Call, initiatedByMe: Boolean): PublicUser? {
    return if (initiatedByMe) call.callee else call.caller
}

/**
 * Only ENDED adds extra text: a non-null endReason "X" is appended as " · X", and a null reason
 * leaves the text bare.
 */
private fun statusText(state: LocalCallState): String {
    return when (state.phase) {
        CallPhase.IDLE -> "正在准备通话…"
        CallPhase.DIALING -> "正在等待对方接听（在线呼叫）"
        CallPhase.INCOMING -> "邀请你通话，应用进程在线时可接到来电"
        CallPhase.CONNECTING -> "正在建立加密媒体连接…"
        CallPhase.CONNECTED -> "已连接"
        CallPhase.ENDED -> "通话已结束" + (state.endReason?.let { " · $it" } ?: "")
    }
}
