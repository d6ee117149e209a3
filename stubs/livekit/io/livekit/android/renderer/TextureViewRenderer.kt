// Stand-in for LiveKit's TextureViewRenderer (io.livekit.android.renderer): a TextureView that
// accepts release; no frames reach it, so it draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView

class TextureViewRenderer(context: Context) : TextureView(context) {
    fun release() = Unit
}
