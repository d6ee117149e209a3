/*
 * A Retrofit POST sends a RefreshRequest body and suspends until the AuthResponse arrives.
 */
package com.telvania.chat.data.api

import retrofit2.http.Body
import retrofit2.http.POST

interface RefreshApi {
    @POST("api/v1/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): AuthResponse
}
