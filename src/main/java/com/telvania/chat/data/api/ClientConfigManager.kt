/*
 * Holds the current client configuration in a StateFlow and replaces it from the API, once when
 * start runs and then after every five-minute pause. refresh can also be called directly, and a
 * mutex lets only one fetch run at a time. A fetched config is accepted only if its features map
 * has every key in ClientFeatures.keys. A rejected or failed fetch keeps the previous snapshot and
 * returns false, and isEnabled answers from whatever snapshot is current.
 */
package com.telvania.chat.data.api

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

const val CLIENT_CONFIG_REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000L

@Singleton
class ClientConfigManager(
    private val api: ApiService,
    private val scope: CoroutineScope,
) {
    @Inject
    constructor(api: ApiService) : this(api, CoroutineScope(SupervisorJob() + Dispatchers.IO))

    private val started = AtomicBoolean(false)
    private val refreshMutex = Mutex()
    private val _config = MutableStateFlow(ClientConfig())
    val config: StateFlow<ClientConfig> = _config.asStateFlow()

    fun isEnabled(key: String): Boolean = _config.value.isEnabled(key)

    fun start() {
        // compareAndSet turns every start call after the first into a no-op, so each instance runs
        // only one polling loop.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            refresh()
            while (true) {
                delay(CLIENT_CONFIG_REFRESH_INTERVAL_MILLIS)
                refresh()
            }
        }
    }

    suspend fun refresh(): Boolean {
        refreshMutex.lock()
        return try {
            api.clientConfig()
                .also { nextConfig ->
                    ClientFeatures.keys.forEach { key ->
                        require(nextConfig.features.containsKey(key)) { "客户端配置缺少功能开关" }
                    }
                    _config.value = nextConfig
                }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // 配置刷新失败不连带影响主上下文，已成功读取的旧配置继续作为本次使用快照。
            false
        } finally {
            refreshMutex.unlock()
        }
    }
}
