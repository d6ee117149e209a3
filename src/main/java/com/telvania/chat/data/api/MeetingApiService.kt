/*
 * Declares the Retrofit routes for meetings and their occurrences, participants and recordings;
 * each is a suspend function, so it must be called from a coroutine. Paths nest from meeting to
 * occurrence to participant or recording, so most calls need ids taken from an earlier response: a
 * meeting id from meetings or createMeeting, an occurrence id from occurrences, and a recording id
 * from the recordings list. Join, refresh and token exchange all target a single occurrence.
 */
package com.telvania.chat.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MeetingApiService {
    /**
     * The query defaults ask for page 1 with up to 100 meetings; pass a higher page to read
     * further.
     */
    @GET("api/v1/meetings")
    suspend fun meetings(@Query("page") page: Int = 1, @Query("limit") limit: Int = 100): Page<Meeting>

    @POST("api/v1/meetings")
    suspend fun createMeeting(@Body body: CreateMeetingRequest): Meeting

    @GET("api/v1/meetings/{meetingId}")
    suspend fun meeting(@Path("meetingId") meetingId: String): Meeting

    /**
     * Returns the meeting as it stands after the change, so callers can replace their copy with
     * it.
     */
    @PATCH("api/v1/meetings/{meetingId}")
    suspend fun updateMeeting(@Path("meetingId") meetingId: String, @Body body: UpdateMeetingRequest): Meeting

    // Retrofit's plain @DELETE rejects a request body
    @HTTP(method = "DELETE", path = "api/v1/meetings/{meetingId}", hasBody = true)
    suspend fun cancelMeeting(@Path("meetingId") meetingId: String, @Body body: MeetingRevisionRequest): Meeting

    @GET("api/v1/meetings/{meetingId}/occurrences")
    suspend fun occurrences(
        @Path("meetingId") meetingId: String,
        @Query("rangeStart") rangeStart: String? = null,
        @Query("rangeEnd") rangeEnd: String? = null
    ): MeetingOccurrencePage

    /**
     * Changes a single occurrence rather than the meeting itself, and returns that occurrence.
     */
    @PATCH("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}")
    suspend fun updateOccurrence(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Body body: UpdateMeetingOccurrenceRequest
    ): MeetingOccurrence

    /**
     * Join and refresh both send MeetingJoinRequest, but join answers with MeetingJoinResponse
     * while refresh answers with MeetingTokenResponse.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/join")
    suspend fun join(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Body body: MeetingJoinRequest
    ): MeetingJoinResponse

    /**
     * Shares its response type with exchangeToken, so both can be handled by the same token code.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/refresh")
    suspend fun refreshToken(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Body body: MeetingJoinRequest
    ): MeetingTokenResponse

    /**
     * Unlike join and refresh, this sends a MeetingTokenRequest body.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/token")
    suspend fun exchangeToken(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Body body: MeetingTokenRequest
    ): MeetingTokenResponse

    /**
     * Uses the same ItemsResponse wrapper as inviteParticipants, so both results can be read the
     * same way.
     */
    @GET("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants")
    suspend fun participants(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String
    ): ItemsResponse<MeetingParticipant>

    /**
     * Invites several participants in one request and returns them in a list.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants")
    suspend fun inviteParticipants(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Body body: InviteMeetingParticipantsRequest
    ): ItemsResponse<MeetingParticipant>

    /**
     * The participantId comes from an item returned by participants or inviteParticipants.
     */
    @PATCH("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/participants/{participantId}")
    suspend fun updateParticipant(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("participantId") participantId: String,
        @Body body: UpdateMeetingParticipantRequest
    ): MeetingParticipant

    /**
     * No body is sent; the path alone says which occurrence to record.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings")
    suspend fun requestRecording(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String
    ): CreateMeetingRecordingResponse

    @GET("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings")
    suspend fun recordings(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String
    ): ItemsResponse<MeetingRecording>

    /**
     * Start and stop differ only in the last path segment, and each returns the recording after
     * the change.
     */
    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/start")
    suspend fun startRecording(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("recordingId") recordingId: String
    ): MeetingRecording

    @POST("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/stop")
    suspend fun stopRecording(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("recordingId") recordingId: String
    ): MeetingRecording

    /**
     * Reads the plural consents list, while updateRecordingConsent writes to the singular consent
     * path.
     */
    @GET("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/consents")
    suspend fun recordingConsents(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("recordingId") recordingId: String
    ): ItemsResponse<RecordingConsent>

    /**
     * PUT sends the whole UpdateRecordingConsentRequest and returns the single RecordingConsent it
     * produced.
     */
    @PUT("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/consent")
    suspend fun updateRecordingConsent(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("recordingId") recordingId: String,
        @Body body: UpdateRecordingConsentRequest
    ): RecordingConsent

    @GET("api/v1/meetings/{meetingId}/occurrences/{occurrenceId}/recordings/{recordingId}/download")
    suspend fun recordingDownload(
        @Path("meetingId") meetingId: String,
        @Path("occurrenceId") occurrenceId: String,
        @Path("recordingId") recordingId: String
    ): RecordingDownloadResponse
}
