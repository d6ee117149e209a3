/*
 * Runs a periodic and on-demand update check against a manifest URL built from the current base
 * URL and version, then moves one state flow through checking, available, downloading,
 * ready-to-install and error states. Two atomic flags gate the work: started lets the polling loop
 * launch once, and inFlight, shared by checkForUpdates and downloadUpdate, lets only one check or
 * download run at a time. A check that finds a newer version starts the download itself.
 * installUpdate then either opens the unknown-sources settings or hands a FileProvider URI to the
 * system installer.
 */
package com.telvania.chat.update

import android.content.Context
import androidx.core.content.FileProvider
import com.telvania.chat.data.api.ApiEndpointSelector
import com.telvania.chat.util.userMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the release manifest, downloads the APK to app-specific storage
 * and opens the Android package installer.
 * 检查发布清单，将 APK 下载到应用专属存储，并启动 Android 安装器。
 */
@Singleton
class AppUpdateManager(
    private val context: Context,
    private val client: OkHttpClient,
    private val scope: CoroutineScope,
    private val downloader: ApkDownloader,
    private val endpoints: ApiEndpointSelector = ApiEndpointSelector.shared,
) {
    /**
     * Builds its own IO scope with a SupervisorJob, so a failed child coroutine does not cancel
     * the polling loop or later launches.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        client: OkHttpClient,
        endpoints: ApiEndpointSelector,
    ) : this(
        context = context,
        client = client,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        downloader = ApkDownloader(
            client = client,
            directory = updateDownloadDirectory(context),
        ),
        endpoints = endpoints,
    )

    /**
     * Set by the first start() call and never cleared, so later calls launch nothing.
     */
    private val started = AtomicBoolean(false)
    /**
     * Each path takes it with compareAndSet and clears it in its finally block, so a check and a
     * download never overlap.
     */
    private val inFlight = AtomicBoolean(false)
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)

    val state: StateFlow<AppUpdateState> = _state.asStateFlow()
    /**
     * Both values are sent with the manifest request, and the version code is what isNewerVersion
     * compares with the remote versionCode.
     */
    val currentVersionName: String = "1.0-20261203T153111Z"
    val currentVersionCode: Int = 29086271
    val currentVersionLabel: String = "$currentVersionName ($currentVersionCode)"

    fun start() {
        if (!started.compareAndSet(false, true)) return
        // Runs until the scope is cancelled: the first check happens at once, then one after each
        // interval.
        scope.launch {
            while (true) {
                checkForUpdates(manual = false)
                delay(UPDATE_CHECK_INTERVAL_MILLIS)
            }
        }
    }

    fun checkForUpdates(manual: Boolean) {
        // Downloading, ready-to-install and permission-required states stay untouched, so a check
        // cannot replace a pending update.
        if (state.value.blocksUpdateCheck()) return
        // A manual request marks a running automatic check so that its outcome is reported.
        if (manual) {
            _state.update { current -> (current as? AppUpdateState.Checking)?.copy(manual = true) ?: current }
        }
        // If another check or download holds the flag, this call ends here.
        if (!inFlight.compareAndSet(false, true)) return
        // Checked again after taking the flag, because a download may have entered a blocking
        // state between the first test and the compareAndSet.
        if (state.value.blocksUpdateCheck()) {
            inFlight.set(false)
            return
        }
        _state.value = AppUpdateState.Checking(manual)

        scope.launch {
            var shouldDownload = false
            try {
                val info = fetchUpdateInfo()
                val updateAvailable = info != null && UpdateManifestParser.isNewerVersion(
                    remoteVersionCode = info.versionCode,
                    currentVersionCode = currentVersionCode,
                )
                // True if this call was manual or a manual call marked the running Checking state
                // while the fetch ran.
                val reportCompletion = manual ||
                    (state.value as? AppUpdateState.Checking)?.manual == true
                // Example: an automatic check with no newer version ends in Idle, while the same
                // check marked by a manual tap ends in UpToDate.
                _state.update { current ->
                    if (current.blocksUpdateCheck()) {
                        current
                    } else when {
                        updateAvailable && info != null -> AppUpdateState.Available(info)
                        reportCompletion -> AppUpdateState.UpToDate
                        else -> AppUpdateState.Idle
                    }
                }
                // Downloads only if the state really became Available with this info, not if a
                // blocking state was kept.
                shouldDownload = updateAvailable && (state.value as? AppUpdateState.Available)?.info == info
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope does not turn into an error state.
                throw exception
            } catch (exception: Exception) {
                val reportError = manual ||
                    (state.value as? AppUpdateState.Checking)?.manual == true
                _state.update { current ->
                    if (current.blocksUpdateCheck()) current
                    else if (reportError) AppUpdateState.Error(exception.userMessage()) else AppUpdateState.Idle
                }
            } finally {
                // Cleared before downloadUpdate below, because that call takes the same flag and
                // would otherwise return at once.
                inFlight.set(false)
            }
            if (shouldDownload) downloadUpdate()
        }
    }

    fun downloadUpdate() {
        // Only Available or an Error carrying info can start a download; an Error from a failed
        // check has null info and returns here.
        val info = when (val current = state.value) {
            is AppUpdateState.Available -> current.info
            is AppUpdateState.Error -> current.info
            else -> null
        } ?: return
        if (!inFlight.compareAndSet(false, true)) return
        // The state is read again after taking the flag; if it moved meanwhile, the flag is
        // released and nothing starts.
        val stillSelected = when (val current = state.value) {
            is AppUpdateState.Available -> current.info == info
            is AppUpdateState.Error -> current.info == info
            else -> false
        }
        if (!stillSelected) {
            inFlight.set(false)
            return
        }
        _state.value = AppUpdateState.Downloading(info)

        scope.launch {
            try {
                // Progress applies only while the state is still Downloading the same info, so a
                // late callback cannot overwrite another state.
                val apk = downloader.download(info) { downloadedBytes ->
                    _state.update { current ->
                        (current as? AppUpdateState.Downloading)
                            ?.takeIf { it.info == info }
                            ?.copy(downloadedBytes = downloadedBytes)
                            ?: current
                    }
                }
                _state.value = AppUpdateState.ReadyToInstall(info, apk)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The info is kept in Error so that retry() downloads again instead of checking
                // again.
                _state.value = AppUpdateState.Error(exception.userMessage(), info)
            } finally {
                inFlight.set(false)
            }
        }
    }

    fun retry() {
        val current = state.value
        if (current is AppUpdateState.Error && current.info != null) downloadUpdate()
        else checkForUpdates(manual = true)
    }

    fun installUpdate() {
        val current = state.value
        val info: AppUpdateInfo
        val apk: File
        when (current) {
            is AppUpdateState.ReadyToInstall -> {
                info = current.info
                apk = current.apk
            }
            is AppUpdateState.InstallPermissionRequired -> {
                info = current.info
                apk = current.apk
            }
            else -> return
        }
        // A file removed after download becomes an Error with info, so retry fetches it again.
        if (!apk.isFile) {
            _state.value = AppUpdateState.Error("安装包不存在，请重新下载", info)
            return
        }
        // Recording the APK in InstallPermissionRequired lets a later installUpdate call continue
        // once the user grants the permission.
        if (!UpdateIntents.canRequestPackageInstalls(context)) {
            _state.value = AppUpdateState.InstallPermissionRequired(info, apk)
            runCatching { context.startActivity(UpdateIntents.unknownAppSources(context)) }
                .onFailure { _state.value = AppUpdateState.Error("无法打开“安装未知应用”设置", info) }
            return
        }

        val apkUri = try {
            // getUriForFile throws if no provider is declared under this authority, and the catch
            // turns that into an Error.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        } catch (_: Exception) {
            _state.value = AppUpdateState.Error("无法读取已下载的安装包", info)
            return
        }
        // Moves a permission-required state back to ReadyToInstall before the installer opens.
        _state.value = AppUpdateState.ReadyToInstall(info, apk)
        runCatching { context.startActivity(UpdateIntents.install(apkUri)) }
            .onFailure { _state.value = AppUpdateState.Error("无法启动系统安装器", info) }
    }

    private fun fetchUpdateInfo(): AppUpdateInfo? {
        // The base URL is read once and used both to build the request and by parseClient.
        val baseUrl = endpoints.currentBaseUrl()
        val dynamicUrl = UpdateEndpoint.dynamicManifest(
            baseUrl = baseUrl,
            currentVersion = currentVersionName,
            currentVersionCode = currentVersionCode,
        )
        val dynamicBody = requestText(dynamicUrl)
        return UpdateManifestParser.parseClient(dynamicBody, baseUrl)
    }

    private fun requestText(url: String): String {
        // no-cache and no-store keep OkHttp from reading or writing its HTTP cache, so every check
        // reaches the server.
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.Builder().noCache().noStore().build())
            .get()
            .build()
        // use closes the response on every path; a non-success code or missing body throws
        // IOException, which checkForUpdates turns into Error or Idle.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("检查更新失败（HTTP ${response.code}）")
            return response.body?.string() ?: throw IOException("更新响应为空")
        }
    }
}
