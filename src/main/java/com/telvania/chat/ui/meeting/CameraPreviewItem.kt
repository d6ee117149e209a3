/*
 * Shows the local camera track as a 16:9 rounded item. AndroidView builds a TextureViewRenderer
 * and passes it to the preflight's attachRenderer. A dispose effect later detaches the preflight
 * and releases that same view.
 */
package com.telvania.chat.ui.meeting

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.LocalVideoTrack

/** 摄像头预览：为 [LocalVideoTrack] 创建 [TextureViewRenderer] 并交给预检绑定，离开时解绑并释放。 */
internal class CameraPreviewItem(
    private val track: LocalVideoTrack,
    private val viewModel: MeetingRoomViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying on track gives each new track a fresh subtree, so the factory runs again and a
        // new renderer is created and attached.
        key(track) {
            // Holds the created view so onDispose can release the same instance; it stays null
            // until the factory has run.
            val renderer = remember(track) { mutableStateOf<TextureViewRenderer?>(null) }
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(12.dp)),
                factory = { ctx ->
                    TextureViewRenderer(ctx).also { view ->
                        renderer.value = view
                        viewModel.preflight.attachRenderer(view)
                    }
                }
            )
            DisposableEffect(track) {
                onDispose {
                    // The preflight is detached first, and only then is the held renderer
                    // released.
                    viewModel.preflight.detachRenderer()
                    // The ?. call skips release when the factory never created a view.
                    renderer.value?.release()
                }
            }
        }
    }
}
