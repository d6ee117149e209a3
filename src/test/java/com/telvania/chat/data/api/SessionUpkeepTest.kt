/*
 * Drives the app's own HTTP stack against the local stub server to check session upkeep: an
 * expired access token is renewed through the refresh token, and a refused refresh clears the
 * stored session. A second test puts ApiEndpointSelector behind an OkHttp interceptor with a dead
 * and a live base URL, and checks that a connection failure moves the request, and the selector's
 * current choice, to the live one. The stub server's backend object is shared by both tests, so
 * each change to it is made inside a lock on it.
 */
package com.telvania.chat.data.api

import com.google.gson.Gson
import com.telvania.chat.ProgramRule
import com.telvania.chat.R
import com.telvania.chat.YsmApplication
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.di.AppModule
import com.telvania.chat.stub.server.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SessionUpkeepTest {
    @get:Rule
    val program = ProgramRule()

    private val app = RuntimeEnvironment.getApplication() as YsmApplication


    @Test
    fun anExpiredTokenIsRefreshedOnceAndARefusedRefreshEndsTheSession() = runBlocking {
        // The app's own HTTP stack: endpoint and auth interceptors, and the token authenticator.
        val api = AppModule.api(app.okHttpClient, Gson())
        // The store is built on the same application as the client, so what the refresh writes
        // back can be read from it after each call.
        val store = TokenStore(app)
        val login = api.login(LoginRequest("alice", "alice-password-1"))
        store.save(AuthResponse(login.accessToken!!, login.refreshToken!!, login.accessTokenExpiresAt!!, login.user!!))
        // Expiring every access token makes the next authenticated call come back unauthorized,
        // which is what sets off the refresh.
        synchronized(StubServer.backend) { StubServer.backend.expireAccessTokens() }

        assertEquals("alice", api.me().username)
        // Both tokens differ from the login's, so the refresh rotated the refresh token as well as
        // the access token.
        val refreshed = store.currentSession()!!
        assertNotEquals(login.accessToken, refreshed.accessToken)
        assertNotEquals(login.refreshToken, refreshed.refreshToken)

        // Reusing the rotated-out refresh token makes the server revoke the whole session, so the
        // next refresh is refused and the app drops the account.
        val reuse = """{"refreshToken":"${login.refreshToken}"}""".toRequestBody("application/json".toMediaType())
        // A plain client with none of the app's interceptors or authenticator sends the old
        // refresh token directly, so the app's stored session is not touched by this call.
        OkHttpClient().newCall(Request.Builder().url("${StubServer.start()}/api/v1/auth/refresh").post(reuse).build())
            .execute().close()
        synchronized(StubServer.backend) { StubServer.backend.expireAccessTokens() }
        // runCatching keeps the failure as a value, and the 401 comes back as a Retrofit
        // HttpException.
        val refused = runCatching { api.me() }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
        assertNull(store.currentSession())
    }

    @Test
    fun aTransportFailureMovesRequestsToTheNextEndpoint() {
        // Binding port 0 takes a free port, and closing the socket at once leaves an address on
        // which connecting fails.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val live = StubServer.start()
        // With random fixed at 0.0, the selector's choice is the same on every run.
        val selector = ApiEndpointSelector(listOf(dead, live), random = { 0.0 })
        val client = OkHttpClient.Builder().addInterceptor(ApiEndpointInterceptor(selector)).build()
        // The request only reaches the stub server and gets its 200 if the interceptor replaces
        // this host with the selected base URL.
        val request = Request.Builder().url("https://chat-api.example/api/v1/client-config").build()

        // Answered by the live endpoint instead of failing on the dead one.
        client.newCall(request).execute().use { assertEquals(200, it.code) }
        assertEquals(live, selector.currentBaseUrl())
        // A second report of the endpoint that already failed is stale and changes nothing.
        assertFalse(selector.reportTransportFailure(dead))
        assertEquals(live, selector.currentBaseUrl())
        assertEquals("YSM Chat", app.getString(R.string.app_name))
    }
}
