/*
 * Declares the Retrofit interface for the chat server's REST endpoints under api/v1, covering
 * sign-in, the account, wallet, referrals, contacts, conversations, messages, moments, attachments
 * and calls. Each method is a suspend function, so Retrofit sends the request when it is called
 * and decodes the response body into the declared return type. A non-2xx response is thrown as an
 * HttpException instead of being returned. Paths are relative and resolve against the Retrofit
 * instance's base URL, except in download. Lists come back in three shapes: page/limit Page
 * results, cursor-based CursorPage results, and sequence-numbered message pages and syncs.
 */
package com.telvania.chat.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Instances come from Retrofit.create, which builds a proxy that reads these annotations on each
 * call, so the path placeholders and parameter annotations must match or the call fails when the
 * method is first parsed.
 */
interface ApiService {
    // ── Auth ────────────────────────────────────────────────
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Returns the same AuthResponse type as register, while login has its own LoginResponse type.
     */
    @POST("api/v1/auth/2fa/verify")
    suspend fun verifyTwoFactor(@Body body: TwoFactorVerifyRequest): AuthResponse

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("api/v1/auth/logout")
    suspend fun logout(): OkResponse

    @GET("api/v1/client-config")
    suspend fun clientConfig(): ClientConfig

    // ── Me ──────────────────────────────────────────────────
    @GET("api/v1/me")
    suspend fun me(): User

    @PATCH("api/v1/me")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): User

    @Multipart
    @POST("api/v1/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): User

    @GET("api/v1/me/login-records")
    suspend fun loginRecords(): ItemsResponse<LoginRecord>

    @GET("api/v1/me/devices")
    suspend fun devices(): ItemsResponse<DeviceSession>

    @DELETE("api/v1/me/devices/{familyId}")
    suspend fun revokeDevice(@Path("familyId") familyId: String): OkResponse

    @POST("api/v1/me/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): OkResponse

    @POST("api/v1/me/deactivate")
    suspend fun deactivate(@Body body: DeactivateRequest): OkResponse

    @GET("api/v1/me/privacy")
    suspend fun privacy(): PrivacySettings

    @PATCH("api/v1/me/privacy")
    suspend fun updatePrivacy(@Body body: UpdatePrivacyRequest): PrivacySettings

    @GET("api/v1/me/security")
    suspend fun security(): SecurityStatus

    /**
     * Setup takes a password confirmation, while enable takes a code body; the server decides
     * whether they must run in this order.
     */
    @POST("api/v1/me/2fa/setup")
    suspend fun setupTwoFactor(@Body body: PasswordConfirmationRequest): TwoFactorSetupResponse

    @POST("api/v1/me/2fa/enable")
    suspend fun enableTwoFactor(@Body body: TwoFactorCodeRequest): SecurityStatus

    @POST("api/v1/me/2fa/disable")
    suspend fun disableTwoFactor(@Body body: DisableTwoFactorRequest): OkResponse

    @GET("api/v1/me/wallet")
    suspend fun wallet(): Wallet

    /**
     * Kotlin supplies default arguments at the call site before the Retrofit proxy runs, so both
     * query parameters are always sent; walletLedger() requests
     * api/v1/me/wallet/ledger?page=1&limit=50.
     */
    @GET("api/v1/me/wallet/ledger")
    suspend fun walletLedger(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): Page<WalletLedgerEntry>

    /**
     * The GET here and createWithdrawal's POST share one path and differ only by HTTP method.
     */
    @GET("api/v1/me/wallet/withdrawals")
    suspend fun withdrawals(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50,
    ): Page<Withdrawal>

    /**
     * PUT to a fixed path with no id, so each call replaces the single bound card and returns it.
     */
    @PUT("api/v1/me/wallet/bank-card")
    suspend fun bindBankCard(@Body body: BindBankCardRequest): WalletBankCard

    @POST("api/v1/me/wallet/withdrawals")
    suspend fun createWithdrawal(@Body body: CreateWithdrawalRequest): Withdrawal

    @GET("api/v1/me/verification")
    suspend fun accountVerification(): AccountVerification

    @POST("api/v1/me/verification/personal")
    suspend fun verifyPersonal(@Body body: PersonalVerificationRequest): AccountVerification

    @Multipart
    @POST("api/v1/me/verification/enterprise")
    suspend fun verifyEnterprise(
        @Part("enterpriseName") enterpriseName: RequestBody,
        @Part("enterpriseCode") enterpriseCode: RequestBody,
        @Part file: MultipartBody.Part,
    ): AccountVerification

    // ── Events ──────────────────────────────────────────────
    @GET("api/v1/events/sync")
    suspend fun events(@Query("afterId") afterId: String? = null, @Query("limit") limit: Int = 100): EventSyncResponse

    // ── System Notices ─────────────────────────────
    @GET("api/v1/notices")
    suspend fun notices(
        @Query("type") type: String? = null,
        @Query("limit") limit: Int = 50,
    ): ItemsResponse<SystemNotice>

    // ── Referrals ──────────────────────────────────
    @GET("api/v1/referrals")
    suspend fun referralOverview(): ReferralOverview

    /**
     * Referral pages default to 20 items, while the wallet lists default to 50.
     */
    @GET("api/v1/referrals/invitations")
    suspend fun referralInvitations(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): Page<Referral>

    @GET("api/v1/referrals/ledger")
    suspend fun referralLedger(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): Page<GrowthPointLedgerEntry>

    // ── Contacts ────────────────────────────────────────────
    @GET("api/v1/users/search")
    suspend fun searchUsers(@Query("q") username: String): ItemsResponse<PublicUser>

    /**
     * Reading the contact list and sending a friend request (sendFriendRequest) both use
     * api/v1/contacts, with GET and POST respectively.
     */
    @GET("api/v1/contacts")
    suspend fun contacts(): ItemsResponse<Contact>

    @DELETE("api/v1/contacts/{userId}")
    suspend fun deleteContact(@Path("userId") userId: String): OkResponse

    @GET("api/v1/me/blocks")
    suspend fun blocks(): ItemsResponse<BlockedUser>

    /**
     * Blocking is a PUT on the per-user resource, and unblockUser is a DELETE on that same path.
     */
    @PUT("api/v1/me/blocks/{userId}")
    suspend fun blockUser(@Path("userId") userId: String): BlockedUser

    @DELETE("api/v1/me/blocks/{userId}")
    suspend fun unblockUser(@Path("userId") userId: String): OkResponse

    @POST("api/v1/contacts")
    suspend fun sendFriendRequest(@Body body: UserIdRequest): FriendRequest

    /**
     * direction is non-null with no default, so the parameter is always sent exactly as the caller
     * passes it.
     */
    @GET("api/v1/contacts/requests")
    suspend fun friendRequests(@Query("direction") direction: String): ItemsResponse<FriendRequest>

    @POST("api/v1/contacts/requests/{id}/accept")
    suspend fun acceptFriendRequest(@Path("id") id: String): FriendRequest

    @POST("api/v1/contacts/requests/{id}/decline")
    suspend fun declineFriendRequest(@Path("id") id: String): FriendRequest

    // ── Conversations ───────────────────────────────────────
    @GET("api/v1/conversations")
    suspend fun conversations(): ItemsResponse<Conversation>

    @GET("api/v1/conversations/{id}")
    suspend fun conversation(@Path("id") id: String): Conversation

    @DELETE("api/v1/conversations/{id}")
    suspend fun deleteConversation(@Path("id") id: String): OkResponse

    /**
     * Takes the same UserIdRequest body as sendFriendRequest and transferGroup.
     */
    @POST("api/v1/conversations/direct")
    suspend fun createDirect(@Body body: UserIdRequest): Conversation

    @POST("api/v1/conversations/groups")
    suspend fun createGroup(@Body body: CreateGroupRequest): Conversation

    // ── Moments ─────────────────────────────────────────────
    @GET("api/v1/moments")
    suspend fun moments(
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 20,
    ): CursorPage<Moment>

    @POST("api/v1/moments")
    suspend fun createMoment(@Body body: CreateMomentRequest): Moment

    @GET("api/v1/moments/{id}")
    suspend fun moment(@Path("id") id: String): Moment

    @DELETE("api/v1/moments/{id}")
    suspend fun deleteMoment(@Path("id") id: String): OkResponse

    /**
     * Like and unlike both return the whole Moment, so the caller can replace its cached copy with
     * the server's updated state.
     */
    @PUT("api/v1/moments/{id}/like")
    suspend fun likeMoment(@Path("id") id: String): Moment

    @DELETE("api/v1/moments/{id}/like")
    suspend fun unlikeMoment(@Path("id") id: String): Moment

    @GET("api/v1/moments/{id}/comments")
    suspend fun momentComments(
        @Path("id") id: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 50,
    ): CursorPage<MomentComment>

    @POST("api/v1/moments/{id}/comments")
    suspend fun createMomentComment(
        @Path("id") id: String,
        @Body body: CreateMomentCommentRequest,
    ): MomentComment

    /**
     * Both ids are separate path segments, so the comment is addressed inside its moment.
     */
    @DELETE("api/v1/moments/{id}/comments/{commentId}")
    suspend fun deleteMomentComment(
        @Path("id") id: String,
        @Path("commentId") commentId: String,
    ): OkResponse

    @PATCH("api/v1/conversations/{id}/title")
    suspend fun updateGroupTitle(
        @Path("id") id: String,
        @Body body: UpdateGroupTitleRequest,
    ): Conversation

    @Multipart
    @POST("api/v1/conversations/{id}/avatar")
    suspend fun uploadGroupAvatar(
        @Path("id") id: String,
        @Part file: MultipartBody.Part,
    ): Conversation

    @PATCH("api/v1/conversations/{id}/auto-delete")
    suspend fun updateAutoDelete(
        @Path("id") id: String,
        @Body body: AutoDeleteRequest,
    ): Conversation

    @PATCH("api/v1/conversations/{id}/preferences")
    suspend fun updateConversationPreferences(
        @Path("id") id: String,
        @Body body: ConversationPreferencesRequest,
    ): Conversation

    @PATCH("api/v1/conversations/{id}/announcement")
    suspend fun updateAnnouncement(
        @Path("id") id: String,
        @Body body: AnnouncementRequest,
    ): Conversation

    /**
     * Unlike most conversation changes this is a POST with a body, and it still returns the
     * updated Conversation.
     */
    @POST("api/v1/conversations/{id}/clear")
    suspend fun clearConversation(
        @Path("id") id: String,
        @Body body: ClearConversationRequest,
    ): Conversation

    /**
     * Dissolving returns the resulting Conversation, while leaveGroup returns only OkResponse.
     */
    @POST("api/v1/conversations/{id}/dissolve")
    suspend fun dissolveGroup(@Path("id") id: String): Conversation

    @POST("api/v1/conversations/{id}/leave")
    suspend fun leaveGroup(@Path("id") id: String): OkResponse

    @GET("api/v1/conversations/{id}/join-requests")
    suspend fun groupJoinRequests(@Path("id") id: String): ItemsResponse<GroupJoinRequest>

    @POST("api/v1/conversations/{id}/join-requests/{requestId}/approve")
    suspend fun approveGroupJoinRequest(
        @Path("id") id: String,
        @Path("requestId") requestId: String,
    ): GroupJoinRequest

    @POST("api/v1/conversations/{id}/join-requests/{requestId}/reject")
    suspend fun rejectGroupJoinRequest(
        @Path("id") id: String,
        @Path("requestId") requestId: String,
    ): GroupJoinRequest

    /**
     * Ensure (PUT), rotate (POST) and revoke (DELETE) all act on the same invite-link resource of
     * the conversation.
     */
    @PUT("api/v1/conversations/{id}/invite-link")
    suspend fun ensureGroupInviteLink(@Path("id") id: String): GroupInviteLink

    @POST("api/v1/conversations/{id}/invite-link/rotate")
    suspend fun rotateGroupInviteLink(@Path("id") id: String): GroupInviteLink

    @DELETE("api/v1/conversations/{id}/invite-link")
    suspend fun revokeGroupInviteLink(@Path("id") id: String): OkResponse

    @GET("api/v1/group-invites/{token}/preview")
    suspend fun previewGroupInvite(@Path("token") token: String): GroupInvitePreview

    @POST("api/v1/group-invites/{token}/apply")
    suspend fun applyGroupInvite(@Path("token") token: String): GroupJoinApplyResponse

    @GET("api/v1/invitations")
    suspend fun invitations(): ItemsResponse<GroupInvitation>

    @POST("api/v1/invitations/{id}/accept")
    suspend fun acceptInvitation(@Path("id") id: String): GroupInvitation

    @POST("api/v1/invitations/{id}/decline")
    suspend fun declineInvitation(@Path("id") id: String): OkResponse

    /**
     * One request can invite several members, so the result is a list of invitations.
     */
    @POST("api/v1/conversations/{id}/invitations")
    suspend fun inviteMembers(
        @Path("id") id: String,
        @Body body: InviteMembersRequest,
    ): ItemsResponse<GroupInvitation>

    @PATCH("api/v1/conversations/{id}/policy")
    suspend fun updateGroupPolicy(
        @Path("id") id: String,
        @Body body: UpdateGroupPolicyRequest,
    ): GroupPolicy

    @POST("api/v1/conversations/{id}/transfer")
    suspend fun transferGroup(
        @Path("id") id: String,
        @Body body: UserIdRequest,
    ): Conversation

    @PATCH("api/v1/conversations/{cid}/members/{uid}/role")
    suspend fun updateMemberRole(
        @Path("cid") conversationId: String,
        @Path("uid") userId: String,
        @Body body: MemberRoleRequest,
    ): Conversation

    @PATCH("api/v1/conversations/{cid}/members/{uid}/mute")
    suspend fun muteMember(
        @Path("cid") conversationId: String,
        @Path("uid") userId: String,
        @Body body: MuteMemberRequest,
    ): Conversation

    @DELETE("api/v1/conversations/{cid}/members/{uid}")
    suspend fun removeMember(
        @Path("cid") conversationId: String,
        @Path("uid") userId: String,
    ): OkResponse

    @POST("api/v1/conversations/{id}/read")
    suspend fun markRead(
        @Path("id") id: String,
        @Body body: ReadRequest,
    ): OkResponse

    /**
     * With beforeSeq null the query has only limit, for example
     * api/v1/conversations/c1/messages?limit=30; messages("c1", beforeSeq = 120) sends
     * beforeSeq=120&limit=30.
     */
    @GET("api/v1/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: String,
        @Query("beforeSeq") beforeSeq: Long? = null,
        @Query("limit") limit: Int = 30,
    ): MessagePage

    @POST("api/v1/conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: String,
        @Body body: SendMessageRequest,
    ): Message

    @PATCH("api/v1/conversations/{cid}/messages/{mid}")
    suspend fun editMessage(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
        @Body body: EditMessageRequest,
    ): Message

    /**
     * Revoking is a POST that returns the changed Message and does not delete it.
     */
    @POST("api/v1/conversations/{cid}/messages/{mid}/revoke")
    suspend fun revokeMessage(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
    ): Message

    @GET("api/v1/conversations/{cid}/messages/{mid}/readers")
    suspend fun messageReaders(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
    ): ItemsResponse<MessageReader>

    @GET("api/v1/conversations/{id}/reports")
    suspend fun groupReports(@Path("id") id: String): ItemsResponse<ConversationReport>

    @GET("api/v1/conversations/{id}/abuse-cases")
    suspend fun groupAbuseCases(@Path("id") id: String): ItemsResponse<AbuseCase>

    @GET("api/v1/conversations/{id}/policy")
    suspend fun groupPolicy(@Path("id") id: String): GroupPolicy

    @POST("api/v1/conversations/{id}/reports")
    suspend fun reportConversation(
        @Path("id") id: String,
        @Body body: CreateConversationReportRequest,
    ): ConversationReport

    /**
     * Addressed by reportId alone, with no conversation id in the path.
     */
    @PATCH("api/v1/reports/{reportId}")
    suspend fun handleGroupReport(
        @Path("reportId") reportId: String,
        @Body body: HandleReportRequest,
    ): ConversationReport

    @PATCH("api/v1/abuse-cases/{caseId}")
    suspend fun handleGroupAbuseCase(
        @Path("caseId") caseId: String,
        @Body body: HandleAbuseCaseRequest,
    ): AbuseCase

    /**
     * The placeholders are named {conversationId} and {messageId} here instead of {cid} and {mid};
     * only the annotation names need to match the path.
     */
    @POST("api/v1/conversations/{conversationId}/messages/{messageId}/report")
    suspend fun reportMessage(
        @Path("conversationId") conversationId: String,
        @Path("messageId") messageId: String,
        @Body body: ReportMessageRequest,
    ): MessageReport

    @GET("api/v1/conversations/{cid}/pins")
    suspend fun messagePins(@Path("cid") conversationId: String): ItemsResponse<MessagePin>

    /**
     * Pin and unpin use PUT and DELETE on the same pin path, and both return only OkResponse.
     */
    @PUT("api/v1/conversations/{cid}/messages/{mid}/pin")
    suspend fun pinMessage(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
    ): OkResponse

    @DELETE("api/v1/conversations/{cid}/messages/{mid}/pin")
    suspend fun unpinMessage(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
    ): OkResponse

    /**
     * afterSeq is non-null with no default, so it is always sent; sync("c1", 0) requests
     * ?afterSeq=0&limit=100.
     */
    @GET("api/v1/conversations/{id}/sync")
    suspend fun sync(
        @Path("id") id: String,
        @Query("afterSeq") afterSeq: Long,
        @Query("limit") limit: Int = 100,
    ): SyncResponse

    /**
     * Red packets are created within a conversation but are fetched and claimed by their own id
     * under api/v1/red-packets.
     */
    @POST("api/v1/conversations/{id}/red-packets")
    suspend fun createRedPacket(
        @Path("id") id: String,
        @Body body: CreateRedPacketRequest,
    ): RedPacketDetails

    @GET("api/v1/red-packets/{id}")
    suspend fun redPacket(@Path("id") id: String): RedPacketDetails

    @POST("api/v1/red-packets/{id}/claim")
    suspend fun claimRedPacket(@Path("id") id: String): RedPacketClaimResult

    /**
     * Forwarding returns a list of Messages, so one call can yield several new messages.
     */
    @POST("api/v1/conversations/{cid}/messages/{mid}/forward")
    suspend fun forwardMessage(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
        @Body body: ForwardMessageRequest,
    ): ItemsResponse<Message>

    /**
     * Adding is a PUT with a ReactionRequest body, and removeReaction sends the same body on a
     * DELETE.
     */
    @PUT("api/v1/conversations/{cid}/messages/{mid}/reactions")
    suspend fun addReaction(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
        @Body body: ReactionRequest,
    ): Message

    // Retrofit rejects @Body on @DELETE, so the DELETE with a body is declared via @HTTP
    @HTTP(method = "DELETE", path = "api/v1/conversations/{cid}/messages/{mid}/reactions", hasBody = true)
    suspend fun removeReaction(
        @Path("cid") conversationId: String,
        @Path("mid") messageId: String,
        @Body body: ReactionRequest,
    ): Message

    /**
     * Uploads through the same attachments endpoint as uploadMoment but without a purpose query.
     */
    @Multipart
    @POST("api/v1/attachments")
    suspend fun upload(@Part file: MultipartBody.Part): Attachment

    @Multipart
    @POST("api/v1/attachments?purpose=moment")
    suspend fun uploadMoment(@Part file: MultipartBody.Part): Attachment

    @Streaming
    @GET
    suspend fun download(@Url url: String): ResponseBody

    // ── Calls ──────────────────────────────────────────────
    @GET("api/v1/calls/ice")
    suspend fun iceConfig(): IceConfig

    /**
     * Listing calls and creating one (createCall) share api/v1/calls, with GET and POST
     * respectively.
     */
    @GET("api/v1/calls")
    suspend fun calls(): ItemsResponse<Call>

    @GET("api/v1/calls/{id}")
    suspend fun call(@Path("id") id: String): Call

    @POST("api/v1/calls")
    suspend fun createCall(@Body body: CreateCallRequest): Call

    // ── Hotspots ───────────────────────────────────────────
    @GET("api/v1/conversations/{id}/hotspots")
    suspend fun hotspots(@Path("id") id: String): HotspotListResponse
}
