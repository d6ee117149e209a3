/*
 * Compose screen for writing a moment: it edits text, picks images or videos, lets the user
 * reorder or remove them, and publishes through MomentComposerViewModel. Rendering follows the
 * view model's state flow, and every user action calls back into the view model, which owns the
 * draft. Two ClientConfig flags gate the controls: "moments.interact" gates all input and
 * "attachments.upload" also gates the picker. Picked URIs get persistable read access before being
 * handed to addImages, and the screen calls onPublished once the state reports publication.
 * ComposerImage draws one thumbnail with its remove and move controls.
 */
package com.telvania.chat.ui.moments

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.telvania.chat.data.api.ClientConfig

/**
 * Both flags are read on every recomposition; when no config is passed, the default ClientConfig()
 * is built anew on each call.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MomentComposerScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit,
    config: ClientConfig = ClientConfig(),
    model: MomentComposerViewModel = hiltViewModel()
) {
    val state by model.state.collectAsStateWithLifecycle()
    // With this false, the text field, the picker, both publish buttons and the top bar action are
    // disabled, and the action's click becomes a no-op.
    val canInteract = config.isEnabled("moments.interact")
    val canUploadAttachments = config.isEnabled("attachments.upload")
    val context = LocalContext.current
    // OpenMultipleDocuments returns an empty list when the user cancels, so addImages can be
    // called with no URIs.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        // Keep read access to the picked documents; failures are ignored.
        uris.forEach { uri ->
            runCatching {
                // takePersistableUriPermission throws SecurityException when the provider offers
                // no persistable grant; runCatching swallows it, so such a URI is still added to
                // the draft.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
        model.addImages(uris)
    }

    // Keyed on the flag, the effect reruns only when published changes, so onPublished fires on
    // the switch to true and nothing happens when it returns to false.
    LaunchedEffect(state.published) {
        if (state.published) {
            onPublished()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发布朋友圈") },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !state.publishing && !state.isUploading) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    val totalAttachmentCount =
                        state.uploadedAttachments.size + state.images.size
                    TextButton(
                        onClick = {
                            when {
                                !canInteract -> Unit
                                // The limit counts uploaded attachments plus local images and is
                                // checked before choosing how to publish. For example, 4 uploaded
                                // plus 6 local gives 10, so an error is set and nothing is
                                // published.
                                totalAttachmentCount > 9 -> {
                                    model.setError("附件最多 9 项。")
                                }
                                // The trailing Unit gives every branch of the when the same type.
                                // publish() runs whenever any local image remains, and
                                // publishOnly() runs only when the draft holds nothing but
                                // uploaded attachments.
                                state.images.isNotEmpty() -> { model.publish(); Unit }
                                state.uploadedAttachments.isNotEmpty() -> { model.publishOnly(); Unit }
                                else -> Unit
                            }
                        },
                        enabled = canInteract && (state.uploadedAttachments.isNotEmpty() || state.images.isNotEmpty()) && !state.publishing && !state.isUploading,
                    ) { Text("选择") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The hint states the expected order: add media, let uploads finish, then publish.
            item {
                Text(
                    "先添加图片或视频，上传完成后再发布",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item {
                // Unlike the buttons, the field stays editable during uploads and is locked only
                // while publishing.
                OutlinedTextField(
                    value = state.text,
                    onValueChange = model::updateText,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("这一刻的想法…") },
                    enabled = canInteract && !state.publishing,
                    minLines = 3,
                )
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The MIME array lets the document picker offer both images and videos. The
                    // label switches to a processing text while isUploading is true.
                    Button(
                        onClick = {
                            picker.launch(arrayOf("image/*", "video/*"))
                        },
                        enabled = canInteract && canUploadAttachments && !state.isUploading && !state.publishing,
                        modifier = Modifier.weight(1f),
                    ) { Text(if (state.isUploading) "处理中" else "添加图片/视频") }

                }
            }
            // The block appears only while state.error is non-null. It offers retry and
            // clear-draft actions, and also skip-failed when there is more than one image.
            state.error?.let { error ->
                item {
                    // One column, so the message and its actions stack instead of overlapping.
                    Column {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(onClick = { model.retryCurrentJob() }) {
                            Text("重试")
                        }
                        // With a single image, skipping would leave nothing, so the option is
                        // hidden.
                        if (state.images.size > 1) {
                            TextButton(onClick = { model.skipFailedImages() }) {
                                Text("跳过失败项")
                            }
                        }
                        TextButton(onClick = { model.clearDraft() }) {
                            Text("清空草稿")
                        }
                    }
                }
            }
            // The spinner row follows state.publishing alone and is independent of the error block
            // above.
            if (state.publishing) {
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Text("发布中...")
                    }
                }
            }
            if (state.images.isNotEmpty()) {
                item {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Neighbour flags come from indexOf, which returns the first equal
                        // element. With three images, the first may only move right, the last only
                        // left, and the middle both ways. Controls are disabled while an item is
                        // UPLOADING or already REMOTE.
                        items(state.images) { item ->
                            ComposerImage(
                                uri = item.uri,
                                canMoveLeft = state.images.indexOf(item) > 0,
                                canMoveRight = state.images.indexOf(item) < state.images.size - 1,
                                enabled = item.stage != UploadStage.UPLOADING && item.stage != UploadStage.REMOTE,
                                onRemove = { model.removeImage(item.uri) },
                                onMoveLeft = { model.moveImage(item.uri, -1) },
                                onMoveRight = { model.moveImage(item.uri, +1) },
                            )
                        }
                    }
                }
            }
            item {
                // This button picks publish() or publishOnly() by the same local-image test as the
                // top bar action. Its enabled rule is the same as the action's.
                Button(
                    onClick = { if (state.images.isNotEmpty()) model.publish() else model.publishOnly() },
                    enabled = canInteract && (state.uploadedAttachments.isNotEmpty() || state.images.isNotEmpty()) && !state.publishing && !state.isUploading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("发布") }
            }
        }
    }
}

/**
 * Draws a 112×96 thumbnail clipped to rounded corners, a remove button in its top-end corner, and
 * left/right arrows below it. enabled turns all three controls off together. Each arrow also needs
 * its own canMove flag.
 */
@Composable
internal fun ComposerImage(
    uri: Uri,
    canMoveLeft: Boolean,
    canMoveRight: Boolean,
    enabled: Boolean,
    onRemove: () -> Unit,
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit,
) {
    Column(
        modifier = Modifier.width(116.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(width = 112.dp, height = 96.dp)
                .clip(RoundedCornerShape(10.dp)),
        ) {
            // Crop fills the fixed box and trims whichever side overflows, so every thumbnail
            // keeps the same size whatever the source's aspect ratio.
            AsyncImage(
                model = uri,
                contentDescription = "已选图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A half-transparent black circle behind the white icon keeps the close button visible
            // over light or dark images.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(30.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                enabled = enabled,
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "移除图片",
                    tint = Color.White,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(
                onClick = onMoveLeft,
                modifier = Modifier.size(36.dp),
                enabled = enabled && canMoveLeft,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "向左调整",
                )
            }
            IconButton(
                onClick = onMoveRight,
                modifier = Modifier.size(36.dp),
                enabled = enabled && canMoveRight,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "向右调整",
                )
            }
        }
    }
}
