/*
 * Builds the signed-in home screen: a Scaffold with a bottom tab bar, a snackbar host and one of
 * four tab bodies chosen by a saved tab index. Conversation and contact state come from
 * MainViewModel as lifecycle-aware flows and are read by the chat and contacts tabs; the moments
 * and profile tabs get their own view models and the shared snackbar. The chat tab filters and
 * sorts conversations through filterConversations and offers per-row long-press menus whose delete
 * goes through a confirmation dialog. The contacts tab switches between sub-sections held in a
 * saved string and routes back presses between them. Every navigation out of the screen goes
 * through a caller-supplied callback.
 */
package com.telvania.chat.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvania.chat.data.api.ClientConfig
import com.telvania.chat.data.api.Contact
import com.telvania.chat.data.api.Conversation
import com.telvania.chat.data.api.Message
import com.telvania.chat.data.api.SystemNotice
import com.telvania.chat.data.api.User
import com.telvania.chat.ui.Avatar
import com.telvania.chat.ui.conversationTitle
import com.telvania.chat.ui.formatTime
import com.telvania.chat.ui.moments.MomentsFeed
import com.telvania.chat.ui.moments.MomentsViewModel
import com.telvania.chat.ui.profile.ProfileTab
import com.telvania.chat.ui.profile.ProfileViewModel

/** The tabs of the main screen, in the order of MainScreenTabBar's indices. */
enum class MainTab { CHAT, CONTACTS, MOMENTS, ME }

/**
 * The signed-in home: conversations, contacts, moments and the "me" tab. Every entry that leaves
 * the screen goes through one of the callbacks, which navigate to their own routes.
 */
@Composable
fun MainScreen(
    user: User?,
    onAuthAction: () -> Unit,
    onAddAccount: () -> Unit,
    onOpenChat: (String) -> Unit,
    onSearch: () -> Unit,
    onCreateGroup: () -> Unit,
    onMomentComposer: () -> Unit,
    onScanFriend: () -> Unit,
    onScanGroup: () -> Unit,
    onJoin: (String) -> Unit,
    onWallet: () -> Unit,
    onReferrals: () -> Unit,
    onPrivacySecurity: () -> Unit,
    onAppearance: () -> Unit,
    onStorage: () -> Unit,
    onMeetings: () -> Unit,
    clientConfig: ClientConfig?,
    viewModel: MainViewModel = hiltViewModel(),
    momentsViewModel: MomentsViewModel = hiltViewModel(),
    profileViewModel: ProfileViewModel = hiltViewModel(),
) {
    val tab = rememberSaveable { mutableIntStateOf(MainTab.CHAT.ordinal) }
    val state = viewModel.state.collectAsStateWithLifecycle()
    val conversations = viewModel.conversations.collectAsStateWithLifecycle()
    // One snackbar host is created here and passed to MomentsFeed and ProfileTab as well, so
    // messages from every tab queue in the same host at the bottom of this Scaffold.
    val snackbar = remember { SnackbarHostState() }
    // Keying the effect on the error text means a new, different error restarts the effect, while
    // the same text set again without clearing would not show twice.
    val error = state.value.error
    LaunchedEffect(error) {
        // Cleared after it has shown: clearing first would restart this effect and cancel it.
        if (error != null) {
            snackbar.showSnackbar(error)
            viewModel.clearError()
        }
    }
    // The tab bar receives the tab state itself, not just its value, together with the main state
    // and conversations, so it reads them for its badges and writes the tab index.
    Scaffold(
        bottomBar = { MainScreenTabBar(tab, state, conversations) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The user is null only for the moment between signing out and leaving this route.
            if (user == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                // Each branch hands its tab only the callbacks it needs; switching tabs removes
                // the previous body from composition, so its plain remembered state (menus,
                // dialogs) is dropped, while rememberSaveable state such as a filter is restored
                // if the tab comes back.
                when (MainTab.entries[tab.intValue]) {
                    MainTab.CHAT -> ConversationList(conversations.value, user, state, viewModel, onOpenChat, onSearch, onScanFriend)
                    MainTab.CONTACTS -> ContactList(state, viewModel, onOpenChat, onSearch, onScanFriend, onScanGroup, onCreateGroup, onJoin)
                    // A null config is replaced by a default-constructed ClientConfig, so
                    // MomentsFeed never receives null.
                    MainTab.MOMENTS -> MomentsFeed(momentsViewModel, clientConfig ?: ClientConfig(), onMomentComposer, snackbar)
                    MainTab.ME -> ProfileTab(
                        profileViewModel, onAuthAction, onAddAccount, onWallet, onReferrals, onMeetings,
                        onPrivacySecurity, onAppearance, onStorage, snackbar,
                    )
                }
            }
        }
    }
}

/**
 * The conversations that a filter shows, pinned ones first and otherwise in the list's order
 * (latest activity first). All and unread leave out hidden and archived conversations; archived and
 * hidden show only those.
 */
internal fun filterConversations(conversations: List<Conversation>, filter: ConversationFilter): List<Conversation> {
    // A conversation counts as visible only when it is neither hidden nor archived.
    val visible = { c: Conversation -> c.hiddenAt == null && c.archivedAt == null }
    val shown = when (filter) {
        ConversationFilter.ALL -> conversations.filter(visible)
        // Example: a visible conversation with unreadCount 0 is left out; an archived one with
        // unreadCount 5 is also left out because it fails visible.
        ConversationFilter.UNREAD -> conversations.filter { visible(it) && it.unreadCount > 0 }
        // Archived and hidden are checked independently, so a conversation that is both archived
        // and hidden appears under both filters, and neither of these two filters checks the other
        // flag.
        ConversationFilter.ARCHIVED -> conversations.filter { it.archivedAt != null }
        ConversationFilter.HIDDEN -> conversations.filter { it.hiddenAt != null }
    }
    // sortedByDescending on a Boolean puts true (pinned) before false, and the sort is stable, so
    // order within each group is kept. Example: [A, B pinned, C, D pinned] becomes [B, D, A, C].
    return shown.sortedByDescending { it.pinnedAt != null }
}

/**
 * Unread messages for the chat tab's badge: those of the conversations that the full list shows,
 * less the do-not-disturb ones, which show a dot of their own.
 */
internal fun totalConversationUnread(conversations: List<Conversation>): Int =
    filterConversations(conversations, ConversationFilter.ALL).filterNot { it.doNotDisturb }.sumOf { it.unreadCount }

/**
 * Display text for each filter, used for the menu entries, the top bar title suffix and the
 * empty-list hint; the when covers all four filters, so adding a filter needs a label here.
 */
private val ConversationFilter.label: String
    get() = when (this) {
        ConversationFilter.ALL -> "全部"
        ConversationFilter.UNREAD -> "未读"
        ConversationFilter.ARCHIVED -> "已归档"
        ConversationFilter.HIDDEN -> "已隐藏"
    }

/**
 * Both badge icons share CountBadgeIcon; only the icon and its content description differ.
 */
@Composable
internal fun UnreadBadgeIcon(count: Int) = CountBadgeIcon(Icons.AutoMirrored.Filled.Chat, "聊天", count)

@Composable
internal fun FriendRequestsBadgeIcon(count: Int) = CountBadgeIcon(Icons.Default.Contacts, "通讯录", count)

@Composable
private fun CountBadgeIcon(icon: ImageVector, label: String, count: Int) {
    // The badge slot is empty when count is zero or negative, so only the bare icon shows.
    BadgedBox(badge = { if (count > 0) CountBadge(count) }) { Icon(icon, label) }
}

@Composable
private fun CountBadge(count: Int) {
    // Counts over 99 are capped in the text: 100 and 150 both show "99+", while 99 shows "99".
    // CountBadge itself does no zero check; callers guard count > 0.
    Badge { Text(if (count > 99) "99+" else count.toString()) }
}

internal fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) {
    menuOpen.value = open
}

/** The contacts tab shows "contacts", "features" (the new-friends hub), "requests" or "invitations". */
internal fun setContactSection(section: MutableState<String>, value: String) {
    section.value = value
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    // Window insets are set to zero so this bar adds no system-bar inset of its own; MainScreen
    // already offsets the content by the Scaffold padding.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                // The back icon appears only when onBack is supplied; passing null gives a
                // title-only bar.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            }
        },
        actions = { actions() },
        windowInsets = WindowInsets(0, 0, 0, 0),
    )
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Full-width muted text used as the placeholder row for empty lists and sections.
 */
@Composable
private fun EmptyHint(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// ── Chat tab ────────────────────────────────────────────

@Composable
private fun ConversationList(
    conversations: List<Conversation>,
    me: User,
    state: State<MainUiState>,
    viewModel: MainViewModel,
    onOpenChat: (String) -> Unit,
    onSearch: () -> Unit,
    onScan: () -> Unit,
) {
    // The filter is saved across recreation, while the filter menu and pending-delete state below
    // are plain remember and reset.
    var filter by rememberSaveable { mutableStateOf(ConversationFilter.ALL) }
    val filterMenuOpen = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<Conversation?>(null) }
    // Recomputed on every recomposition from the latest conversations, so pin, hide or archive
    // changes move rows at once.
    val shown = filterConversations(conversations, filter)
    Column(Modifier.fillMaxSize()) {
        // The ALL filter shows the plain title; any other filter appends its label after a
        // separator.
        MainTopBar(if (filter == ConversationFilter.ALL) "聊天" else "聊天 · ${filter.label}") {
            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "添加好友") }
            IconButton(onClick = onScan) { Icon(Icons.Default.QrCodeScanner, "扫一扫") }
            Box {
                IconButton(onClick = ContactMenuOpenAction(filterMenuOpen)) { Icon(Icons.Default.FilterList, "筛选") }
                DropdownMenu(expanded = filterMenuOpen.value, onDismissRequest = ContactMenuCloseAction(filterMenuOpen)) {
                    // One menu entry per filter, with the current one in semibold; picking an
                    // entry closes the menu before setting the filter.
                    ConversationFilter.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option.label, fontWeight = if (option == filter) FontWeight.SemiBold else null) },
                            onClick = {
                                setMenuOpen(filterMenuOpen, false)
                                filter = option
                            },
                        )
                    }
                }
            }
        }
        // The hint is placed above the LazyColumn, which then has no items, so the empty state
        // does not depend on the list.
        if (shown.isEmpty()) EmptyHint(if (filter == ConversationFilter.ALL) "暂无会话" else "没有${filter.label}的会话")
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by conversation id, so ids must be unique (duplicate keys make
            // LazyColumn throw) and a row keeps its remembered menu state when the list reorders.
            items(shown, key = { it.id }) { conversation ->
                ConversationRow(conversation, me, state.value.busy, viewModel, onOpenChat, pendingDelete)
            }
        }
    }
    // The dialog sits outside the Column and reads pendingDelete directly; dismissing or
    // cancelling clears it, and the confirm button receives the same state and the conversation
    // being deleted.
    pendingDelete.value?.let { conversation ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除会话") },
            text = { Text("删除「${conversationTitle(conversation, me)}」后，它将从会话列表中移除。") },
            confirmButton = { DeleteConfirmButton(viewModel, conversation, pendingDelete, state) },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(
    conversation: Conversation,
    me: User,
    busy: Boolean,
    viewModel: MainViewModel,
    onOpenChat: (String) -> Unit,
    pendingDelete: MutableState<Conversation?>,
) {
    val menuOpen = remember { mutableStateOf(false) }
    val title = conversationTitle(conversation, me)
    // The peer is the first member other than me, and only for DIRECT conversations; groups, or a
    // direct chat with no other member, give null.
    val peer = conversation.members.firstOrNull { it.user.id != me.id }?.user?.takeIf { conversation.type == "DIRECT" }
    val pinned = conversation.pinnedAt != null
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = { onOpenChat(conversation.id) }, onLongClick = ContactMenuOpenAction(menuOpen))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A do-not-disturb conversation shows a dot instead of its count.
            BadgedBox(badge = {
                if (conversation.unreadCount > 0) {
                    if (conversation.doNotDisturb) Badge() else CountBadge(conversation.unreadCount)
                }
            }) {
                // The conversation's own avatar URL wins; a direct chat without one falls back to
                // the peer's avatar, and otherwise Avatar gets null.
                Avatar(title, 48.dp, conversation.avatarUrl ?: peer?.avatarUrl)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (pinned) Icon(Icons.Default.PushPin, "置顶", Modifier.size(14.dp).padding(end = 2.dp))
                    Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A conversation with no last message shows its updatedAt time instead.
                    Text(
                        formatTime(conversation.lastMessage?.createdAt ?: conversation.updatedAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        messagePreview(conversation.lastMessage),
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (conversation.doNotDisturb) {
                        Icon(Icons.Default.NotificationsOff, "免打扰", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // The menu shares the Box with the row so it is anchored to this row; a long press opens
        // it.
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = ContactMenuCloseAction(menuOpen)) {
            val id = conversation.id
            // Every toggle passes the opposite of the current value, and each label is chosen from
            // that same current value, so the entry text always names the action it performs.
            ConversationMenuItem(if (pinned) "取消置顶" else "置顶", busy, menuOpen) { viewModel.setPinned(id, !pinned) }
            ConversationMenuItem(if (conversation.doNotDisturb) "关闭免打扰" else "消息免打扰", busy, menuOpen) {
                viewModel.setDoNotDisturb(id, !conversation.doNotDisturb)
            }
            ConversationMenuItem(if (conversation.hiddenAt != null) "取消隐藏" else "隐藏会话", busy, menuOpen) {
                // Passes true when the conversation is not hidden yet (hiddenAt == null) and false
                // when it is, so the same entry hides and unhides.
                viewModel.setHidden(id, conversation.hiddenAt == null)
            }
            ConversationMenuItem(if (conversation.archivedAt != null) "取消归档" else "归档会话", busy, menuOpen) {
                viewModel.setArchived(id, conversation.archivedAt == null)
            }
            ConversationMenuItem("清空聊天记录", busy, menuOpen) { viewModel.clearConversation(id) }
            // Delete does not call the view model here; it only records the conversation so
            // ConversationList shows the confirmation dialog.
            ConversationMenuItem("删除会话", busy, menuOpen) { pendingDelete.value = conversation }
        }
    }
}

/** An entry of a conversation's long-press menu; it closes the menu before acting. */
@Composable
private fun ConversationMenuItem(text: String, busy: Boolean, menuOpen: MutableState<Boolean>, action: () -> Unit) {
    // All menu entries are disabled while the main state is busy, which keeps a second action from
    // starting before the first finishes.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = {
            setMenuOpen(menuOpen, false)
            action()
        },
        enabled = !busy,
    )
}

/**
 * The checks run in order: no message gives an empty string, a revoked message shows the revoked
 * label even if it has text, non-blank text is shown as is, and only then does the type pick a
 * placeholder.
 */
private fun messagePreview(message: Message?): String = when {
    message == null -> ""
    message.revokedAt != null -> "[消息已撤回]"
    // isNullOrBlank smart-casts text to non-null here. VOICE and AUDIO share one placeholder, and
    // any unknown type gets the generic one.
    !message.text.isNullOrBlank() -> message.text
    else -> when (message.type) {
        "IMAGE" -> "[图片]"
        "VIDEO" -> "[视频]"
        "VOICE", "AUDIO" -> "[语音]"
        "FILE" -> "[文件]"
        "LINK" -> "[链接]"
        "RED_PACKET" -> "[红包]"
        else -> "[消息]"
    }
}

// ── Contacts tab ────────────────────────────────────────

@Composable
private fun ContactList(
    state: State<MainUiState>,
    viewModel: MainViewModel,
    openChat: (String) -> Unit,
    onSearch: () -> Unit,
    onScanFriend: () -> Unit,
    onScanGroup: () -> Unit,
    onCreateGroup: () -> Unit,
    onJoin: (String) -> Unit,
) {
    // The section is one of "contacts", "features", "requests" or "invitations"; any other value
    // falls through to the contacts title and list.
    val section = rememberSaveable { mutableStateOf("contacts") }
    val joinOpen = remember { mutableStateOf(false) }
    // Only invitations whose status is exactly "PENDING" are counted for the hub and card badges.
    val pendingInvitations = state.value.invitations.count { it.status == "PENDING" }
    // Back from "features" returns to "contacts"; back from "requests" or "invitations" returns to
    // "features". Example: contacts, then features, then requests, then back twice lands on
    // contacts.
    val back = { setContactSection(section, if (section.value == "features") "contacts" else "features") }
    // System back is only intercepted away from the main list; on "contacts" it falls through to
    // normal navigation.
    BackHandler(enabled = section.value != "contacts", onBack = back)
    Column(Modifier.fillMaxSize()) {
        val title = when (section.value) {
            "features" -> "新的朋友"
            "requests" -> "好友申请"
            "invitations" -> "群聊邀请"
            else -> "通讯录"
        }
        // The top bar back arrow uses the same routing and is hidden on the main list.
        MainTopBar(title, onBack = back.takeIf { section.value != "contacts" }) {
            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "添加好友") }
            IconButton(onClick = onScanFriend) { Icon(Icons.Default.QrCodeScanner, "扫一扫") }
        }
        when (section.value) {
            "features" -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = NewFriendsHubListContent(
                    state.value,
                    { setContactSection(section, "requests") },
                    pendingInvitations,
                    { setContactSection(section, "invitations") },
                    onSearch,
                    onCreateGroup,
                    { joinOpen.value = true },
                ),
            )
            "requests" -> FriendRequestList(state.value, viewModel)
            "invitations" -> InvitationList(state.value, viewModel)
            else -> {
                // Remembered per view model so the same function objects are reused across
                // recompositions and passed into every ContactRow.
                val direct = remember(viewModel) { CreateDirectFunction(viewModel) }
                val delete = remember(viewModel) { DeleteContactFunction(viewModel) }
                val contacts = state.value.contacts
                // The list always starts with the card item and the count label; the empty hint
                // follows only when there are no contacts, and then the contact rows keyed by user
                // id.
                LazyColumn(Modifier.fillMaxSize()) {
                    item { ContactListCardItem(state.value, pendingInvitations, section) }
                    item { ContactListCountLabel(state.value) }
                    if (contacts.isEmpty()) item { EmptyHint("还没有联系人，去添加好友吧") }
                    items(
                        contacts.size,
                        key = ContactListKeyLookup({ (it as Contact).user.id }, contacts),
                        contentType = ContactListContentTypeLookup(ContactListNoContentType, contacts),
                    ) { index -> ContactRow(contacts[index], direct, openChat, delete) }
                }
            }
        }
    }
    // Both the scan and join paths close the dialog before calling out, so it is not left open
    // behind the next route. The token is trimmed before it arrives here.
    if (joinOpen.value) {
        JoinGroupDialog(
            onDismiss = { joinOpen.value = false },
            onScan = {
                joinOpen.value = false
                onScanGroup()
            },
            onJoin = { token ->
                joinOpen.value = false
                onJoin(token)
            },
        )
    }
}

/**
 * The new-friends hub: requests, invitations, add friend, create group and join, then the system
 * notices.
 */
internal fun buildMainScreenList(
    state: MainUiState,
    onShowRequests: () -> Unit,
    pendingInvitations: Int,
    onShowInvitations: () -> Unit,
    openSearch: () -> Unit,
    createGroup: () -> Unit,
    onJoin: () -> Unit,
    scope: LazyListScope,
) {
    // The hub actions sit in one rounded card as the first item, followed by the notice label and
    // then either the empty hint or one item per notice.
    scope.item {
        Card(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(16.dp),
            CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
        ) {
            NewFriendsHubRows(state, onShowRequests, pendingInvitations, onShowInvitations, openSearch, createGroup, onJoin)
        }
    }
    scope.item { SectionLabel("系统公告") }
    if (state.notices.isEmpty()) scope.item { EmptyHint("暂无公告") }
    // Notices are added by index; the key and content-type lookups receive the same notices list,
    // so the index range matches state.notices.size.
    scope.items(
        state.notices.size,
        key = NoticeKeyLookup({ (it as SystemNotice).id }, state.notices),
        contentType = NoticeContentTypeLookup(NoticeContentTypeNull, state.notices),
        itemContent = { NoticeItemContent(state.notices)(this, it) },
    )
}

@Composable
internal fun ContactActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    badgeCount: Int = 0,
    onClick: () -> Unit,
) {
    // The whole row is the click target, with content padding applied inside the clickable area so
    // the padding is tappable too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description; the title text beside it names the action.
            Icon(icon, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The default badgeCount of 0 shows no badge.
        if (badgeCount > 0) CountBadge(badgeCount)
    }
}

@Composable
private fun ContactRow(
    contact: Contact,
    direct: (String, (String) -> Unit) -> Unit,
    openChat: (String) -> Unit,
    delete: (String) -> Unit,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // A blank display name falls back to the username, and the username is also shown below with
    // an @ prefix.
    val name = contact.user.displayName.ifBlank { contact.user.username }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = ContactListDirectAction(direct, contact, openChat))
                .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name, 42.dp, contact.user.avatarUrl)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                Text(name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@${contact.user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = ContactMenuOpenAction(menuOpen)) { Icon(Icons.Default.MoreVert, "更多") }
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = ContactMenuCloseAction(menuOpen),
            content = { ContactDropdownMenuContent(menuOpen, direct, contact, openChat, delete)(this) },
        )
    }
    // The divider inset of 76dp is the row start padding 20 plus avatar 42 plus text padding 14,
    // so it starts under the name text.
    HorizontalDivider(Modifier.padding(start = 76.dp), thickness = 0.5.dp)
}

@Composable
private fun FriendRequestList(state: MainUiState, viewModel: MainViewModel) {
    // Both handlers are remembered per view model, and the same instances are passed into the
    // incoming-request row builder.
    val accept = remember(viewModel) { AcceptFriendRequestFunction(viewModel) }
    val decline = remember(viewModel) { DeclineFriendRequestFunction(viewModel) }
    val incoming = state.incomingFriendRequests
    val outgoing = state.outgoingFriendRequests
    // Built once per composition and called for each incoming index, so every incoming row shares
    // the same accept, decline and state.
    val requestRow = FriendRequestCenterItem(incoming, accept, state, decline)
    LazyColumn(Modifier.fillMaxSize()) {
        item { SectionLabel("收到的申请") }
        if (incoming.isEmpty()) item { EmptyHint("暂无好友申请") }
        items(
            incoming.size,
            key = FriendRequestCenterItemKey({ it.id }, incoming),
            contentType = FriendRequestCenterItemContentType(FriendRequestCenterNullContentType, incoming),
        ) { index -> requestRow(this, index) }
        item { SectionLabel("发出的申请") }
        if (outgoing.isEmpty()) item { EmptyHint("暂无发出的申请") }
        // Outgoing rows are keyed by request id but, unlike incoming rows, get no content type.
        items(outgoing.size, key = FriendRequestCenterItemKeyAlt({ it.id }, outgoing)) { index ->
            val receiver = outgoing[index].receiver
            val name = receiver.displayName.ifBlank { receiver.username }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(name, 48.dp, receiver.avatarUrl)
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    Text(name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("@${receiver.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Only a status of exactly "PENDING" shows the waiting label; every other status
                // shows the processed label.
                Text(
                    if (outgoing[index].status == "PENDING") "等待验证" else "已处理",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun InvitationList(state: MainUiState, viewModel: MainViewModel) {
    val accept = remember(viewModel) { AcceptFunction(viewModel) }
    val decline = remember(viewModel) { DeclineFunction(viewModel) }
    LazyColumn(Modifier.fillMaxSize()) {
        if (state.invitations.isEmpty()) item { EmptyHint("暂无群聊邀请") }
        // Every invitation is listed, not just pending ones, keyed by invitation id.
        items(state.invitations, key = { it.id }) { invitation ->
            val inviter = invitation.inviter.displayName.ifBlank { invitation.inviter.username }
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank group title falls back to fixed placeholder text for both the avatar and
                // the title line.
                Avatar(invitation.conversation.title.ifBlank { "群" }, 48.dp)
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    Text(invitation.conversation.title.ifBlank { "群聊" }, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("$inviter 邀请你加入群聊", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Pending invitations get accept and decline buttons, both disabled while busy;
                // other statuses show a label, with ACCEPTED told apart from every other status.
                if (invitation.status == "PENDING") {
                    Column(horizontalAlignment = Alignment.End) {
                        Button(onClick = { accept(invitation.id) }, enabled = !state.busy) { Text("接受") }
                        TextButton(onClick = { decline(invitation.id) }, enabled = !state.busy) { Text("拒绝") }
                    }
                } else {
                    Text(
                        if (invitation.status == "ACCEPTED") "已加入" else "已处理",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The divider inset of 82dp is the row start padding 20 plus avatar 48 plus text
            // padding 14.
            HorizontalDivider(Modifier.padding(start = 82.dp), thickness = 0.5.dp)
        }
    }
}

@Composable
private fun JoinGroupDialog(onDismiss: () -> Unit, onScan: () -> Unit, onJoin: (String) -> Unit) {
    // The token lives only while the dialog is composed; closing it removes the dialog, so
    // reopening starts empty.
    var token by remember { mutableStateOf("") }
    // Join is enabled only for non-blank input, and the token is trimmed before onJoin, so "  abc
    // " is sent as "abc" and "   " keeps the button disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("进群") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("输入群邀请码，或扫描群二维码。", style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    label = { Text("邀请码") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Scanning leaves the typed token unused; ContactList closes the dialog and opens
                // the group scanner.
                TextButton(onClick = onScan) {
                    Icon(Icons.Default.QrCodeScanner, null, Modifier.size(18.dp).padding(end = 4.dp))
                    Text("扫一扫")
                }
            }
        },
        confirmButton = { TextButton(onClick = { onJoin(token.trim()) }, enabled = token.isNotBlank()) { Text("进群") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
