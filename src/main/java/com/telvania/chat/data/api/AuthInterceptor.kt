/*
 * Adds the stored session's account tag and a bearer token to each outgoing OkHttp request, then
 * passes it down the chain.
 */
package com.telvania.chat.data.api

import com.telvania.chat.data.local.TokenStore
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor @Inject constructor(
    private val store: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Blocks the OkHttp thread until the token store returns the session, which may be null.
        val session = runBlocking { store.currentSession() }
        val requestWithAccount = if (session != null) {
            request.newBuilder().tag(RequestAccount::class.java, RequestAccount(session.user.id)).build()
        } else {
            request
        }
        // A session with a blank access token still tags the account but sends no Authorization
        // header.
        val authorizedRequest = if (session == null || session.accessToken.isBlank()) {
            requestWithAccount
        } else {
            requestWithAccount.newBuilder()
                .header("Authorization", "Bearer ${session.accessToken}")
                .build()
        }
        return chain.proceed(authorizedRequest)
    }
}
