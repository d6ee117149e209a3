/*
 * Hilt module that builds the app-wide singletons: Gson, the Room database, one OkHttpClient and
 * two Retrofit services. Both services share that client and Gson, so every call from either one
 * passes through the same interceptors and authenticator. ChatDao and WorkManager are unscoped and
 * are fetched on each injection from the singleton database or the application context.
 */
package com.telvania.chat.di

import android.content.Context
import androidx.room.Room
import androidx.work.WorkManager
import com.google.gson.Gson
import com.telvania.chat.data.api.ApiEndpointInterceptor
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.data.api.ApiService
import com.telvania.chat.data.api.AuthInterceptor
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.api.TokenAuthenticator
import com.telvania.chat.data.local.AppDatabase
import com.telvania.chat.data.local.ChatDao
import com.telvania.chat.data.local.MIGRATION_1_2
import com.telvania.chat.data.local.MIGRATION_2_3
import com.telvania.chat.data.local.MIGRATION_3_4
import com.telvania.chat.data.local.MIGRATION_4_5
import com.telvania.chat.data.local.MIGRATION_5_6
import com.telvania.chat.data.local.MIGRATION_6_7
import com.telvania.chat.data.local.MIGRATION_7_8
import com.telvania.chat.data.local.MIGRATION_8_9
import com.telvania.chat.data.local.MIGRATION_9_10
import com.telvania.chat.data.local.MIGRATION_10_11
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun gson(): Gson = Gson()

    /**
     * Upgrades a device on schema 1 to 10 one step at a time through this chain to 11. A missing
     * step makes Room throw on open, because no destructive fallback is set.
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "ysm-chat.db")
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_11
            )
            .build()

    /**
     * Not scoped, but each call asks the one singleton database for its DAO.
     */
    @Provides
    fun dao(database: AppDatabase): ChatDao = database.chatDao()

    @Provides
    fun workManager(@ApplicationContext context: Context): WorkManager = WorkManager.getInstance(context)

    /**
     * Gives Hilt the existing shared instance instead of building a new one.
     */
    @Provides
    @Singleton
    fun apiEndpointSelector(): ApiEndpointSelector = ApiEndpointSelector.shared

    /**
     * OkHttp runs application interceptors in the order they are added, so the endpoint
     * interceptor handles each request before the auth interceptor. OkHttp calls the authenticator
     * on 401 responses. The ping interval applies only to HTTP/2 and WebSocket connections.
     */
    @Provides
    @Singleton
    fun okHttp(
        endpointInterceptor: ApiEndpointInterceptor,
        interceptor: AuthInterceptor,
        authenticator: TokenAuthenticator
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(endpointInterceptor)
        .addInterceptor(interceptor)
        .authenticator(authenticator)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit requires the base URL to end with a slash, so relative paths in ApiService resolve
     * under it.
     */
    @Provides
    @Singleton
    fun api(client: OkHttpClient, gson: Gson): ApiService = Retrofit.Builder()
        .baseUrl("https://chat-api.example/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    /**
     * A separate Retrofit instance with the same base URL, client and converter.
     */
    @Provides
    @Singleton
    fun meetingApi(client: OkHttpClient, gson: Gson): MeetingApiService = Retrofit.Builder()
        .baseUrl("https://chat-api.example/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(MeetingApiService::class.java)
}
