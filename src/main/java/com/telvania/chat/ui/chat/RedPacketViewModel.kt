/*
 * Drives creating, opening and claiming red packets in one conversation and publishes everything
 * through a single UI state flow. Three collectors started in init keep the conversation type and
 * dissolved flag current, and reload the open packet's details when a matching red-packet or
 * wallet event arrives. The create method validates input, then sends it with an idempotency key
 * and client message id kept in the SavedStateHandle, so a resend of the same payload after a
 * retryable failure reuses them. Detail loads are tagged with a generation counter, so only the
 * newest load may write to state, and dismissing details invalidates any load still running.
 */
package com.telvania.chat.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvania.chat.data.api.CreateRedPacketRequest
import com.telvania.chat.data.api.RedPacketDetails
import com.telvania.chat.data.local.toApi
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.util.userMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class RedPacketViewModel @Inject constructor(
    private val savedState: SavedStateHandle,
    private val repository: ChatRepository
) : ViewModel() {
    /**
     * The conversation comes from the saved-state "id" entry; checkNotNull makes construction
     * throw if that entry is missing.
     */
    private val conversationId: String = checkNotNull(savedState["id"])
    private val _state = MutableStateFlow(RedPacketUiState())
    val state: StateFlow<RedPacketUiState> = _state.asStateFlow()
    /**
     * Generation counter for detail loads: each refresh takes the next value, and only the load
     * holding the current value may update state.
     */
    private var detailsRequest = 0

    init {
        viewModelScope.launch {
            // These two fields feed RedPacketRules.validate in create; a null entity resets the
            // type to null and dissolved to false.
            repository.conversation(conversationId).collect { entity ->
                val conversation = entity?.toApi()
                _state.update {
                    it.copy(
                        conversationType = conversation?.type,
                        dissolved = conversation?.dissolvedAt != null
                    )
                }
            }
        }
        viewModelScope.launch {
            repository.redPacketEvents.collect { redPacket ->
                if (_state.value.details?.redPacket?.id == redPacket.id) {
                    refreshDetails(redPacket.id)
                }
            }
        }
        viewModelScope.launch {
            repository.walletEvents.collect { event ->
                val redPacketId = event.redPacketId
                // Wallet events that carry no red packet id are skipped.
                if (redPacketId != null && _state.value.details?.redPacket?.id == redPacketId) {
                    refreshDetails(redPacketId)
                }
            }
        }
    }

    fun create(
        type: String,
        amountInput: String,
        countInput: String,
        password: String,
        displayAmountInput: String = "",
        customDisplayEnabled: Boolean = false,
        onSuccess: () -> Unit
    ) {
        // Blocks a second submit while one is in flight; the flag is set below, before the
        // coroutine starts.
        if (_state.value.creating) return
        val validated = try {
            RedPacketRules.validate(
                _state.value.conversationType,
                _state.value.dissolved,
                type,
                amountInput.trim(),
                countInput.trim(),
                password,
                displayAmountInput.trim(),
                customDisplayEnabled
            )
        } catch (requestError: IllegalArgumentException) {
            // A validation failure only sets the error: no request is sent and the stored pending
            // keys stay as they are.
            _state.update { it.copy(error = requestError.userMessage()) }
            return
        }
        // Picks the keys before sending, so an identical payload after an earlier retryable
        // failure goes out under the same idempotency key.
        val request = pendingRequest(type, validated)

        _state.update { it.copy(creating = true, error = null, notice = null) }
        viewModelScope.launch {
            runCatching {
                repository.createRedPacket(
                    conversationId,
                    CreateRedPacketRequest(
                        type = type,
                        amountCents = validated.amountCents,
                        totalCount = validated.totalCount,
                        password = password,
                        idempotencyKey = request.first,
                        clientMsgId = request.second,
                        displayAmountCents = validated.displayAmountCents
                    )
                )
            }.onSuccess {
                // Clearing on success means a later packet with identical inputs still gets fresh
                // keys.
                clearPending()
                _state.update { state -> state.copy(creating = false, notice = "红包已发送") }
                onSuccess()
            }.onFailure { throwable ->
                // Keep the pending keys for retryable failures so a retry reuses the same idempotency key
                if (!isRetryable(throwable)) clearPending()
                _state.update { it.copy(creating = false, error = throwable.userMessage()) }
            }
        }
    }

    fun open(id: String) {
        if (id.isBlank()) return
        // Drops the previous packet and claim so stale data is not shown while the new one loads.
        _state.update { it.copy(loadingDetails = true, details = null, claim = null, error = null) }
        refreshDetails(id)
    }

    fun claim() {
        // Claiming needs loaded details that carry a packet id, and it is ignored while a claim is
        // already running.
        val current = _state.value.details ?: return
        val id = current.redPacket?.id ?: return
        if (_state.value.claiming) return
        _state.update { it.copy(claiming = true, error = null) }
        viewModelScope.launch {
            runCatching { repository.claimRedPacket(id) }
                .onSuccess { result ->
                    _state.update {
                        // The claim response replaces the details directly, with no extra fetch.
                        it.copy(
                            claiming = false,
                            details = RedPacketDetails(redPacket = result.redPacket, claims = result.claims),
                            claim = result.claim,
                            notice = "领取结果已由服务端确认"
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update { it.copy(claiming = false, error = throwable.userMessage()) }
                    // After a failed claim, details are reloaded so the screen matches the server;
                    // this reload may also overwrite the error if it fails too.
                    refreshDetails(id)
                }
        }
    }

    fun dismissDetails() {
        // Bumping the counter makes any in-flight refresh discard its result, so a late response
        // cannot reopen dismissed details.
        detailsRequest++
        _state.update { it.copy(loadingDetails = false, claiming = false, details = null, claim = null) }
    }

    fun consumeMessages() {
        // Clears one-shot messages once the UI has shown them.
        _state.update { it.copy(error = null, notice = null) }
    }


    private fun refreshDetails(id: String) {
        // The generation is captured before the suspend call and compared after it.
        val request = ++detailsRequest
        viewModelScope.launch {
            // Event-driven refreshes also set the loading flag.
            _state.update { it.copy(loadingDetails = true) }
            runCatching { repository.redPacket(id) }
                .onSuccess { details ->
                    if (request != detailsRequest) return@onSuccess
                    _state.update {
                        it.copy(loadingDetails = false, details = details)
                    }
                }
                .onFailure { throwable ->
                    if (request != detailsRequest) return@onFailure
                    _state.update {
                        it.copy(
                            loadingDetails = false,
                            error = throwable.userMessage()
                        )
                    }
                }
        }
    }

    // Reuses the stored idempotency key and client message id when the same payload is sent again
    private fun pendingRequest(type: String, validated: ValidatedRedPacket): Pair<String, String> {
        // A payload counts as the same when type, amount, display amount and count equal the
        // stored values; the password is not compared.
        val samePayload =
            savedState.get<String>(PENDING_TYPE) == type &&
                savedState.get<String>(PENDING_AMOUNT) == validated.amountCents &&
                savedState.get<String>(PENDING_DISPLAY_AMOUNT) == validated.displayAmountCents &&
                savedState.get<Int>(PENDING_COUNT) == validated.totalCount
        val existingKey = savedState.get<String>(PENDING_KEY)
        val existingClientId = savedState.get<String>(PENDING_CLIENT_ID)
        // Both stored ids must be present and non-blank to be reused.
        if (samePayload && !existingKey.isNullOrBlank() && !existingClientId.isNullOrBlank()) {
            return existingKey to existingClientId
        }
        // Otherwise two new random UUIDs are made and stored with the payload, replacing any
        // earlier pending entry.
        val key = UUID.randomUUID().toString()
        val clientId = UUID.randomUUID().toString()
        savedState[PENDING_KEY] = key
        savedState[PENDING_CLIENT_ID] = clientId
        savedState[PENDING_TYPE] = type
        savedState[PENDING_AMOUNT] = validated.amountCents
        savedState[PENDING_DISPLAY_AMOUNT] = validated.displayAmountCents
        savedState[PENDING_COUNT] = validated.totalCount
        return key to clientId
    }

    private fun clearPending() {
        // Removes all six pending entries, so the next create starts a fresh request.
        listOf(
            PENDING_KEY,
            PENDING_CLIENT_ID,
            PENDING_TYPE,
            PENDING_AMOUNT,
            PENDING_DISPLAY_AMOUNT,
            PENDING_COUNT
        ).forEach { savedState.remove<Any>(it) }
    }

    // Network errors, timeouts, rate limits and server errors may succeed on retry
    private fun isRetryable(throwable: Throwable): Boolean =
        throwable is IOException || (throwable is HttpException && (throwable.code() == 408 || throwable.code() == 429 || throwable.code() >= 500))

    /**
     * Keys in the SavedStateHandle, so pending send data stays with the handle rather than only in
     * memory.
     */
    private companion object {
        const val PENDING_KEY = "redPacket.idempotencyKey"
        const val PENDING_CLIENT_ID = "redPacket.clientMsgId"
        const val PENDING_TYPE = "redPacket.type"
        const val PENDING_AMOUNT = "redPacket.amountCents"
        const val PENDING_DISPLAY_AMOUNT = "redPacket.displayAmountCents"
        const val PENDING_COUNT = "redPacket.totalCount"
    }
}
