/*
 * Shows the moments feed, a confirmation dialog for deletes and a bottom sheet of comments, all
 * driven by the state flow of MomentsViewModel. The feed screen reads state and me as State
 * objects and hands them to the item content, the load-more item and the sheet. User actions go
 * back to the view model as calls; the screen keeps only two pieces of local state, the moment
 * awaiting delete confirmation and the comment being typed. The sheet appears whenever
 * state.comments is non-null. Dismissing it calls closeComments, and sending a comment passes a
 * callback that clears the typed text.
 */
package com.telvania.chat.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.ClientFeatures
import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.MomentComment
import com.telvania.chat.data.repository.attachmentUrl
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.formatTime

/**
 * The moments tab: the feed from MomentsViewModel, loaded when first shown and paged at its end.
 * With moments.interact off the feed is read-only and offers no composer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentsFeed(
    viewModel: MomentsViewModel,
    config: ClientConfig,
    onCompose: () -> Unit,
    snackbar: SnackbarHostState,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val me = viewModel.me.collectAsStateWithLifecycle()
    // A non-null value opens the delete dialog below. The dismiss action, the cancel button and
    // the confirm button each reset it to null.
    val pendingDelete = remember { mutableStateOf<Moment?>(null) }
    val canInteract = config.isEnabled(ClientFeatures.MOMENTS_INTERACT)
    // Keyed on the view model, so the effect runs once per instance. The hasLoaded check skips the
    // refresh when the tab comes back with a feed already loaded.
    LaunchedEffect(viewModel) {
        if (!state.value.hasLoaded) viewModel.refresh()
    }
    val error = state.value.error
    // Each new error text restarts the effect. showSnackbar suspends until the snackbar is gone,
    // and only then is the error cleared. A different error arriving meanwhile cancels the wait
    // and shows the new one.
    LaunchedEffect(error) {
        if (error != null) {
            snackbar.showSnackbar(error)
            viewModel.clearError()
        }
    }
    val items = state.value.items
    // Rebuilt only when the list or the interact flag changes. me and state are passed as State
    // objects and read when an item draws, so they stay current without being keys.
    val itemContent = remember(items, canInteract) { MomentItemContent(items, viewModel, canInteract, me, state, pendingDelete) }
    Column(Modifier.fillMaxSize()) {
        // Zero insets keep the bar from adding system-bar padding of its own.
        TopAppBar(
            title = { Text("朋友圈") },
            actions = {
                IconButton(onClick = viewModel::refresh) { Icon(Icons.Default.Refresh, "刷新") }
                if (canInteract) IconButton(onClick = onCompose) { Icon(Icons.Default.Edit, "发动态") }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
        )
        if (state.value.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Requiring hasLoaded keeps the empty text hidden before the first load, when items is
            // also empty.
            if (state.value.hasLoaded && items.isEmpty()) {
                item {
                    Text("还没有动态", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Items are addressed by index. Keys come from each moment's id, and every item gets
            // the same null content type from MomentNullContentType.
            items(
                items.size,
                key = MomentKeyLookup({ it.id }, items),
                contentType = MomentContentTypeLookup(MomentNullContentType, items),
            ) { index -> itemContent(this, index) }
            if (state.value.hasMore) item { MomentsLoadMoreItem(viewModel, state) }
        }
    }
    // Confirming clears the dialog before deleteMoment is called, so the dialog closes at once,
    // whatever the delete does.
    pendingDelete.value?.let { moment ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除动态") },
            text = { Text("删除后，这条动态及其评论将不再显示。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    viewModel.deleteMoment(moment.id)
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
    // The sheet gets an empty string as the user id while me is still null.
    state.value.comments?.let { panel ->
        MomentCommentsSheet(panel, me.value?.id.orEmpty(), canInteract, viewModel)
    }
}

/** One moment: author, text, images, like and comment buttons, and the first comments. */
@Composable
internal fun MomentCard(
    moment: Moment,
    meId: String?,
    isLiking: Boolean,
    isDeleting: Boolean,
    onToggleLike: () -> Unit,
    onRequestDelete: () -> Unit,
    onOpenComments: () -> Unit,
    onDeleteComment: (String) -> Unit,
    canInteract: Boolean,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // A blank display name, whether empty or only spaces, falls back to the username.
            val name = moment.author.displayName.ifBlank { moment.author.username }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(name, 40.dp, moment.author.avatarUrl)
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(name, fontWeight = FontWeight.SemiBold)
                    Text(formatTime(moment.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                // Only the author can delete; a spinner stands in while the delete runs.
                if (moment.author.id == meId) {
                    if (isDeleting) {
                        CircularProgressIndicator(Modifier.size(20.dp))
                    } else {
                        // The delete button stays visible to the author but is disabled when
                        // interaction is off.
                        IconButton(onClick = onRequestDelete, enabled = canInteract) { Icon(Icons.Default.Delete, "删除动态") }
                    }
                }
            }
            // Null or blank text draws nothing, so no gap is left above the images.
            moment.text?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 10.dp)) }
            // Images are laid out in rows of three: seven images give rows of 3, 3 and 1, each
            // image a 96 dp square cropped to fit.
            moment.images.chunked(3).forEach { row ->
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { image ->
                        AsyncImage(
                            model = attachmentUrl(image.downloadUrl),
                            contentDescription = image.fileName,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }
            Row(Modifier.padding(top = 6.dp)) {
                // Disabled while a like is in flight, so a second tap cannot send another toggle
                // before the first returns.
                TextButton(onClick = onToggleLike, enabled = canInteract && !isLiking) { LikeButtonContent(isLiking, moment) }
                // This button has no interact check, so comments can still be opened and read when
                // the feed is read-only.
                TextButton(onClick = onOpenComments) { CommentButtonContent(moment) }
            }
            // The preview shows if the server count is positive or comments came with the moment.
            // A null meId becomes an empty string here.
            if (moment.commentCount > 0 || moment.comments.isNotEmpty()) {
                MomentCardColumnContent(moment, onOpenComments, meId.orEmpty(), onDeleteComment)()
            }
        }
    }
}

/** A comment under a moment's card: the author's name, then the text; the author may delete it. */
@Composable
internal fun InlineComment(comment: MomentComment, mine: Boolean, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only the author's name gets the bold primary-coloured span; the separator and the
        // comment text use the bodySmall style.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)) {
                    append(comment.author.displayName.ifBlank { comment.author.username })
                }
                append("：")
                append(comment.text)
            },
            Modifier.weight(1f).padding(vertical = 3.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // The compact 28 dp button holds a 14 dp icon, keeping the comment row short.
        if (mine) {
            IconButton(onClick = onDelete, Modifier.size(28.dp)) { Icon(Icons.Default.Close, "删除评论", Modifier.size(14.dp)) }
        }
    }
}

/** All comments of the moment whose panel is open, paged, with a field to add one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MomentCommentsSheet(
    panel: MomentCommentsState,
    currentUserId: String,
    canInteract: Boolean,
    viewModel: MomentsViewModel,
) {
    // Keyed on momentId, so opening another moment's comments starts with an empty field instead
    // of carrying over the text.
    var text by remember(panel.momentId) { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = viewModel::closeComments) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("评论", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The 360 dp cap keeps the input row below visible however many comments are loaded.
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // The cast assumes every entry in panel.items is a MomentComment.
                items(
                    panel.items.size,
                    key = IndexedItemKey({ _, comment -> (comment as MomentComment).id }, panel.items),
                    contentType = IndexedItemContentType(panel.items),
                ) { index ->
                    CommentItem(panel.items, index, currentUserId, panel) { comment ->
                        viewModel.deleteComment(panel.momentId, comment.id)
                    }
                }
                // The footer checks loading before hasMore, and the empty text only when neither
                // holds. An empty list that is still loading therefore shows the spinner, not the
                // empty text.
                if (panel.loading) {
                    item { CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp)) }
                } else if (panel.hasMore) {
                    item { TextButton(onClick = viewModel::loadMoreComments) { Text("加载更多评论") } }
                } else if (panel.items.isEmpty()) {
                    item { Text("还没有评论", Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            panel.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("写评论…") },
                    enabled = canInteract,
                    singleLine = true,
                )
                // Sending needs interaction on, non-blank text and no send in flight. The field is
                // cleared by the callback handed to sendComment, not here, so the typed text stays
                // until sendComment calls it.
                TextButton(
                    onClick = { viewModel.sendComment(text) { text = "" } },
                    enabled = canInteract && text.isNotBlank() && !panel.sending,
                ) { Text("发送") }
            }
        }
    }
}
