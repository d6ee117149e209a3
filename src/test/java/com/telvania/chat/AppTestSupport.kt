package com.telvania.chat

import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isEnabled
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.telvania.chat.data.api.MeetingApiService
import com.telvania.chat.data.local.AppLockStore
import com.telvania.chat.data.local.TokenStore
import com.telvania.chat.data.repository.ChatRepository
import com.telvania.chat.stub.host.AndroidKeyStoreStandIn
import com.telvania.chat.stub.host.DeviceTrust
import com.telvania.chat.stub.server.StubServer
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each test of the running program starts from the stand-in backend up and freshly seeded, and no
 * account or app lock left over from an earlier test (their DataStores outlive one test); the
 * activities it launched are closed after it. With [tls] the app talks to the stand-in's TLS
 * listener, whose certificate the device has installed; the app must then be created after this
 * rule starts, so the test class is marked `@LazyApplication(LazyLoad.ON)`.
 */
class ProgramRule(private val tls: Boolean = false) : ExternalResource() {
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        StubServer.start()
        if (tls) {
            StubServer.startTls()
            DeviceTrust.install(StubServer.certificate)
        }
        StubServer.reset()
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        // FileProvider keeps the roots of the first app that asked (this JVM's first test's folders).
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        runBlocking {
            TokenStore(context).clear()
            AppLockStore(context).clear()
        }
    }

    override fun after() {
        launched.forEach { it.close() }
        // The app outlives its test in this JVM and would go on talking to the stand-in, as the next
        // test's user once that one signs in (the session store is shared): its HTTP stack is shut.
        (RuntimeEnvironment.getApplication() as YsmApplication).okHttpClient.dispatcher.run {
            executorService.shutdown()
            cancelAll()
        }
        // Apps created later talk plain http again.
        if (tls) StubServer.start()
    }

    /** Starts MainActivity as the launcher does, or with a deep link. */
    fun launch(deepLink: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .apply { if (deepLink != null) data = Uri.parse(deepLink) },
        ).also { launched += it }
}

/**
 * A compose rule for the program's own activities. Their effects run on the main dispatcher, as on
 * a device; the rule's default, an unconfined test dispatcher, would resume them on the network's
 * threads.
 */
@OptIn(ExperimentalTestApi::class)
fun programComposeRule(): ComposeTestRule = createEmptyComposeRule(Dispatchers.Main)

/** How long a program test waits for a condition: wide, as the machines that run them are loaded. */
const val WAIT_MS = 60_000L

/** Waits until [condition] holds; each check first lets the main looper run. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(WAIT_MS) {
    waitForIdle()
    condition()
}

/** Waits until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitFor {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until the scrollable node that [list] matches holds a node that [target] matches, and scrolls to it. */
fun ComposeTestRule.scrollToWhenShown(list: SemanticsMatcher, target: SemanticsMatcher) = waitFor {
    runCatching { onNode(list).performScrollToNode(target) }.isSuccess
}

/**
 * Holds back the stand-in's first answer to a GET of [path] whose body holds [text], until
 * [release]; [held] tells whether it is being held (or was).
 */
class HeldAnswer(path: String, text: String) {
    private val fetched = CountDownLatch(1)
    private val answer = CountDownLatch(1)

    init {
        StubServer.beforeAnswer = { request, response ->
            if (request.method == "GET" && request.requestUrl?.encodedPath == path &&
                response.getBody()?.readUtf8()?.contains(text) == true && fetched.count > 0
            ) {
                fetched.countDown()
                answer.await(WAIT_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    val held get() = fetched.count == 0L

    fun release() = answer.countDown()
}

/** ChatRepository as the program's graph holds it. */
@Suppress("UNCHECKED_CAST")
fun programRepository(): ChatRepository {
    val component = (RuntimeEnvironment.getApplication() as YsmApplication).generatedComponent()
    val field = component.javaClass.getDeclaredField("chatRepositoryProvider").apply { isAccessible = true }
    return (field.get(component) as Provider<ChatRepository>).get()
}

/**
 * Waits until a node that [matcher] matches is enabled, and taps the first through its click action,
 * which a notice lying over it can't catch.
 */
fun ComposeTestRule.tapWhenEnabled(matcher: SemanticsMatcher) {
    val enabled = matcher and isEnabled()
    waitFor { onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(enabled).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/** Types an account and password into the sign-in form. */
fun ComposeTestRule.enterCredentials(account: String, password: String) {
    onNodeWithText("手机号、用户ID或用户名").performTextInput(account)
    onNodeWithText("密码").performTextInput(password)
}

/** Signs in from the sign-in form and waits for the main screen. */
fun ComposeTestRule.signIn(account: String, password: String) {
    enterCredentials(account, password)
    onAllNodesWithText("登录")[1].performClick()
    waitForText("通讯录")
}

/** Every request that went through it, as "METHOD /path" with its query and body. */
class RequestLog : Interceptor {
    class Entry(val route: String, val query: String?, val body: String)

    val entries = CopyOnWriteArrayList<Entry>()

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val body = Buffer().also { request.body?.writeTo(it) }.readUtf8()
        entries += Entry("${request.method} ${request.url.encodedPath}", request.url.query, body)
        return chain.proceed(request)
    }

    fun bodies(route: String): List<String> = entries.filter { it.route == route }.map { it.body }
}

/**
 * The stand-in's meeting API with the app's request classes, as [username] would call it from a
 * device of their own: a session of that user's, sent as the bearer on every request.
 */
fun meetingApiAs(username: String, log: RequestLog = RequestLog()): MeetingApiService {
    val backend = StubServer.backend
    val token = synchronized(backend) { backend.openSession(backend.userByName(username)!!, "test").accessToken }
    val client = OkHttpClient.Builder()
        .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
        .addInterceptor(log)
        .build()
    return Retrofit.Builder().baseUrl(StubServer.start() + "/").client(client)
        .addConverterFactory(GsonConverterFactory.create(Gson())).build()
        .create(MeetingApiService::class.java)
}

/**
 * The program's navigation controller. NavHost makes it an observer of the activity's lifecycle,
 * the one place outside the composition that holds it.
 */
fun MainActivity.navController(): NavHostController {
    val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(lifecycle)
    return (observers as Iterable<*>).asSequence()
        .map { (it as Map.Entry<*, *>).key!! }
        .flatMap { observer -> observer.javaClass.declaredFields.asSequence().map { it.isAccessible = true; it.get(observer) } }
        .filterIsInstance<NavHostController>()
        .first()
}

/**
 * Opens the "me" tab and taps the entry that shows [text], through its click action: a touch at
 * its place can miss while the tab's list still settles.
 */
fun ComposeTestRule.openOnMeTab(text: String) {
    onNodeWithText("我").performClick()
    onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
}
