package com.telvania.chat.data.api

import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.repository.SessionRepository
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
class TokenAuthenticator @Inject constructor(
    private val store: TokenStore,
    private val sessions: dagger.Lazy<SessionRepository>,
    private val endpoints: ApiEndpointSelector,
) : Authenticator {
    private val refreshMutex = Mutex()

    private val refreshApi: RefreshApi by lazy {
        // Its own client with no authenticator, so a 401 from refresh goes back to the caller
        // instead of re-entering authenticate.
        val refreshClient = OkHttpClient.Builder()
            .addInterceptor(ApiEndpointInterceptor(endpoints))
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl("https://chat-api.example/")
            .client(refreshClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RefreshApi::class.java)
    }

    /**
     * 在任意 401 上被 OkHttp 调用。返回一个用新 token 重放原请求的 Request，或 null 放弃。
     *
     * 单个刷新流程处理整个访问方向：收 401 → 在 mutex 下刷新 → 保存 → 用新 token 重试。
     * 若当前 access token 已不同于触发 401 的 oldToken，说明已被刷新过，
     * 晚到的排队 401 直接用新 token 重试而不是再次刷新。
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // The 401 being handled counts as 1, so a 401 on an already retried request gives 2.
        if (responseCount(response) >= 2) return null // avoid 401 -> refresh -> 401 loops
        val oldToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        // The account the 401'd request was made for. If the user switched accounts while
        // it was waiting for the refresh lock, retrying with the NEW account's token would
        // land its 401/retry on the NEW account and burn its refresh token — drop it instead.
        val requestAccount = response.request.tag(RequestAccount::class.java)?.userId
        // Authenticator is synchronous, so this blocks OkHttp's calling thread until the refresh
        // ends.
        return runBlocking { refreshRequest(requestAccount, oldToken, response) }
    }

    private suspend fun refreshRequest(
        requestAccount: String?,
        oldToken: String?,
        response: Response,
    ): Request? {
        // Concurrent 401s queue here one at a time; later ones then find the new token below.
        refreshMutex.withLock {
            val session = store.currentSession() ?: return null
            if (requestAccount != null && session.user.id != requestAccount) return null
            // A stored token that differs from the failed one was refreshed meanwhile, so it is
            // reused. With no Authorization header, any non-blank token is reused.
            val newToken = session.accessToken?.takeIf { it.isNotBlank() && it != oldToken }
                ?: run {
                    val refreshForBody = session.refreshToken.orEmpty()
                    if (refreshForBody.isBlank()) return null
                    val accountId = session.user.id
                    val refreshed = try {
                        refreshApi.refresh(RefreshRequest(refreshForBody))
                    } catch (error: Throwable) {
                        // Only a 4xx drops the session; network errors and 5xx just skip this
                        // retry.
                        if (error is HttpException && error.code() in 400..499) {
                            // The server rejected the refresh token: invalidate the session.
                            sessions.get().invalidateSession(accountId, refreshForBody)
                        }
                        return null
                    }
                    // If the save returns false, the request is not retried with this token.
                    if (!store.saveRefreshed(refreshed, accountId, refreshForBody)) return null
                    refreshed.accessToken
                }
            return response.request.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .build()
        }
    }

    private fun responseCount(response: Response): Int {
        var count = 1
        var r = response.priorResponse
        while (r != null) { count++; r = r.priorResponse }
        return count
    }
}
