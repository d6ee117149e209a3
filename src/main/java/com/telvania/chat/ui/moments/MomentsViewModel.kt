/*
 * Holds the state of a moments feed and its comment sheet, fetching pages and mutations from
 * MomentRepository and merging the results through MomentRules into one MomentsUiState that the UI
 * observes. All writes go through _state.update. Feed loads carry a generation number, so a
 * response that arrives after a newer refresh has started is discarded. A refresh requested while
 * one is running is queued and run once the running one ends. Moment events from ChatRepository
 * are buffered and flushed after 350 ms of quiet, which removes, refetches or reloads the affected
 * items.
 */
package com.telvania.chat.ui.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.Moment
import com.telvania.chat.data.api.User
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.data.repository.MomentRepository
import com.telvania.chat.data.repository.SessionRepository
import com.telvania.chat.data.sync.MomentRules
import com.telvania.chat.data.sync.PendingMomentEvents
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import javax.inject.Inject

@HiltViewModel
class MomentsViewModel @Inject constructor(
    private val repository: MomentRepository,
    private val chatRepository: ChatRepository,
    session: SessionRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(MomentsUiState())
    val state: StateFlow<MomentsUiState> = _state.asStateFlow()
    val me: StateFlow<User?> = session.user.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Collects events between flushes. drain() hands over the batch so that each event is applied
     * once.
     */
    private val pendingEvents = PendingMomentEvents()
    private var eventFlushJob: Job? = null
    /**
     * Only refresh increments this. Every feed request captures the value when it starts and drops
     * its result if the value has changed by the time the response arrives.
     */
    private var feedGeneration = 0
    /**
     * A flag rather than a counter, so any number of refresh calls made during one refresh lead to
     * one extra refresh.
     */
    private var refreshQueued = false

    init {
        viewModelScope.launch {
            // Debounce: each event cancels the pending timer and starts a new one. Events at 0,
            // 200 and 500 ms give a single flush at 850 ms.
            chatRepository.momentEvents.collect { event ->
                pendingEvents.add(event)
                eventFlushJob?.cancel()
                eventFlushJob = launch {
                    delay(350)
                    // Cleared before flushing, so an event that arrives during a slow flush starts
                    // a new timer instead of cancelling the flush that is already running.
                    eventFlushJob = null
                    flushEvents()
                }
            }
        }
    }

    fun refresh() {
        if (_state.value.refreshing) {
            // The in-flight call runs the queued refresh when it completes (see below).
            refreshQueued = true
            return
        }
        refreshQueued = false
        val generation = ++feedGeneration
        // Clears loadingMore because the generation bump makes any pending loadMore result be
        // dropped, so its flag would otherwise never be reset.
        _state.update { it.copy(refreshing = true, loadingMore = false, error = null) }
        viewModelScope.launch {
            runCatching { repository.moments(limit = 20) }
                .onSuccess { page ->
                    if (generation != feedGeneration) return@onSuccess
                    _state.update {
                        it.copy(
                            refreshing = false,
                            hasLoaded = true,
                            items = MomentRules.refresh(page.items),
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure { error ->
                    if (generation != feedGeneration) return@onFailure
                    _state.update { it.copy(refreshing = false, hasLoaded = true, error = error.userMessage()) }
                }
            // runCatching does not rethrow, so this point is reached after both success and
            // failure and the queued refresh always runs.
            if (refreshQueued) {
                refreshQueued = false
                refresh()
            }
        }
    }

    fun loadMore() {
        val current = _state.value
        // There is no cursor before the first successful refresh, and none after the last page.
        val cursor = current.nextCursor ?: return
        if (current.refreshing || current.loadingMore || !current.hasMore) return
        // Captured without incrementing, so a refresh that starts while this page is loading makes
        // the page stale and it is not appended.
        val generation = feedGeneration
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true, error = null) }
            runCatching { repository.moments(cursor = cursor, limit = 20) }
                .onSuccess { page ->
                    if (generation != feedGeneration) return@onSuccess
                    _state.update {
                        it.copy(
                            loadingMore = false,
                            items = MomentRules.appendPage(it.items, page.items),
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure { error ->
                    if (generation != feedGeneration) return@onFailure
                    _state.update { it.copy(loadingMore = false, error = error.userMessage()) }
                }
        }
    }

    fun toggleLike(moment: Moment) {
        // likingIds stops a second tap from sending a conflicting request for the same moment
        // while the first is pending.
        if (moment.id in _state.value.likingIds) return
        viewModelScope.launch {
            _state.update { it.copy(likingIds = it.likingIds + moment.id, error = null) }
            // The new value is the negation of the moment as passed in. The moment returned by the
            // server then replaces the local copy instead of being flipped locally.
            runCatching { repository.setLiked(moment.id, !moment.likedByMe) }
                .onSuccess(::replace)
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            // Runs after success and after failure, so the id never stays stuck in likingIds.
            _state.update { it.copy(likingIds = it.likingIds - moment.id) }
        }
    }

    fun deleteMoment(momentId: String) {
        if (momentId in _state.value.deletingIds) return
        viewModelScope.launch {
            _state.update { it.copy(deletingIds = it.deletingIds + momentId, error = null) }
            runCatching { repository.deleteMoment(momentId) }
                .onSuccess { removeLocal(momentId) }
                .onFailure { error -> _state.update { it.copy(error = error.userMessage()) } }
            _state.update { it.copy(deletingIds = it.deletingIds - momentId) }
        }
    }

    fun openComments(momentId: String) {
        // Replaces any open sheet. Results for an earlier moment are then ignored by
        // updateComments.
        _state.update { it.copy(comments = MomentCommentsState(momentId = momentId, loading = true)) }
        viewModelScope.launch {
            runCatching { repository.comments(momentId, limit = 50) }
                .onSuccess { page ->
                    updateComments(momentId) { comments ->
                        comments.copy(
                            loading = false,
                            items = MomentRules.appendComments(emptyList(), page.items),
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure { error -> updateComments(momentId) { it.copy(loading = false, error = error.userMessage()) } }
        }
    }

    fun loadMoreComments() {
        val comments = _state.value.comments ?: return
        val cursor = comments.nextCursor ?: return
        if (comments.loading || !comments.hasMore) return
        val momentId = comments.momentId
        // Set synchronously before launching, so a repeated call returns at the guard above.
        updateComments(momentId) { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { repository.comments(momentId, cursor = cursor, limit = 50) }
                .onSuccess { page ->
                    updateComments(momentId) { current ->
                        current.copy(
                            loading = false,
                            items = MomentRules.appendComments(current.items, page.items),
                            nextCursor = page.nextCursor,
                            hasMore = page.hasMore,
                        )
                    }
                }
                .onFailure { error -> updateComments(momentId) { it.copy(loading = false, error = error.userMessage()) } }
        }
    }

    fun closeComments() {
        _state.update { it.copy(comments = null) }
    }

    fun sendComment(text: String, onSuccess: () -> Unit = {}) {
        val current = _state.value.comments ?: return
        if (text.isBlank() || current.sending) return
        val momentId = current.momentId
        updateComments(momentId) { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching { repository.createComment(momentId, text) }
                .onSuccess { comment ->
                    _state.update { latest ->
                        latest.copy(items = latest.items.map { moment ->
                            if (moment.id == momentId) MomentRules.withComment(moment, comment) else moment
                        })
                    }
                    updateComments(momentId) { comments ->
                        comments.copy(sending = false, items = MomentRules.prependComment(comments.items, comment))
                    }
                    onSuccess()
                }
                .onFailure { error -> updateComments(momentId) { it.copy(sending = false, error = error.userMessage()) } }
        }
    }

    fun deleteComment(momentId: String, commentId: String) {
        val current = _state.value.comments
        // The duplicate guard applies only while the sheet shows this moment, since deletingIds
        // lives on the sheet state.
        if (current?.momentId == momentId && commentId in current.deletingIds) return
        updateComments(momentId) { comments -> comments.copy(deletingIds = comments.deletingIds + commentId, error = null) }
        viewModelScope.launch {
            runCatching { repository.deleteComment(momentId, commentId) }
                .onSuccess {
                    _state.update { latest ->
                        latest.copy(items = latest.items.map { moment ->
                            if (moment.id == momentId) MomentRules.withoutComment(moment, commentId) else moment
                        })
                    }
                    updateComments(momentId) { comments ->
                        comments.copy(items = comments.items.filterNot { it.id == commentId })
                    }
                }
                .onFailure { error ->
                    if (current?.momentId == momentId) {
                        updateComments(momentId) { it.copy(error = error.userMessage()) }
                    } else {
                        _state.update { it.copy(error = error.userMessage()) }
                    }
                }
            // Runs whether the delete succeeded or failed, and does nothing if the sheet no longer
            // shows this moment.
            updateComments(momentId) { it.copy(deletingIds = it.deletingIds - commentId) }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private suspend fun flushEvents() {
        val batch = pendingEvents.drain()
        // Deletions are applied first, so deleted ids that are also in updatedIds have already
        // been removed before they are refetched.
        batch.deletedIds.forEach(::removeLocal)
        if (batch.refresh) {
            // refresh() only launches a coroutine. Its page can land after the replacements below,
            // or it can be queued behind a refresh that is already running.
            refresh()
        }
        batch.updatedIds.forEach { id ->
            try {
                replace(repository.moment(id))
            } catch (exception: HttpException) {
                // A 404 for a refetched moment is treated as deleted on the server, so the item is
                // removed locally.
                if (exception.code() == 404) removeLocal(id)
            } catch (_: Exception) {
                // Other failures leave the current item unchanged.
            }
        }
    }

    private fun replace(moment: Moment) {
        // Each call reads the latest state inside update, so concurrent results do not overwrite
        // each other's changes.
        _state.update { it.copy(items = MomentRules.replace(it.items, moment)) }
    }

    private fun removeLocal(momentId: String) {
        _state.update { current ->
            current.copy(
                items = MomentRules.remove(current.items, momentId),
                comments = current.comments?.takeUnless { it.momentId == momentId },
            )
        }
    }

    private fun updateComments(
        momentId: String,
        transform: (MomentCommentsState) -> MomentCommentsState,
    ) {
        _state.update { current ->
            val comments = current.comments?.takeIf { it.momentId == momentId } ?: return@update current
            current.copy(comments = transform(comments))
        }
    }
}
