/*
 * The cloud account ("云账号"): sign-in state kept across restarts, the features the account
 * has, the login info that moves it to another device, the bound ETS100 student account and the
 * download of that account's homework zips into the cloud cache. The account server lives at the
 * server address setting; responses are properties text, errors carry a "message".
 */
package com.alredex.fuckets100

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alredex.fuckets100.core.common.AppBuildInfo
import com.alredex.fuckets100.core.common.AuthCacheInvalidator
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Calls the server; a form makes it a POST. Non-2xx answers throw their message.
internal suspend fun cloudRequest(url: String, form: Map<String, String>? = null): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        if (form != null) {
            connection.doOutput = true
            val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = try {
            connection.responseCode
        } catch (e: IOException) {
            throw IOException("无法连接服务器", e)
        }
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        if (code !in 200..299) throw IOException(properties(text).getProperty("message") ?: "服务器错误（$code）")
        text
    } finally {
        connection.disconnect()
    }
}

internal fun properties(text: String) = Properties().apply { load(StringReader(text)) }

// Caches the homework URLs resolved for a login token until the account changes.
object ResolverAuthorizer : AuthCacheInvalidator {
    private val resolved = mutableMapOf<String, List<String>>()

    @Synchronized
    fun cachedUrls(token: String): List<String>? = resolved[token]

    @Synchronized
    fun store(token: String, urls: List<String>) {
        resolved[token] = urls
    }

    @Synchronized
    override fun invalidateAuthCache() = resolved.clear()
}

class FeAccountManager private constructor(
    private val context: Context,
    private val buildInfo: AppBuildInfo,
    private val authCacheInvalidator: AuthCacheInvalidator,
    private val remoteConfigManager: RemoteConfigManager,
) {
    data class Session(val token: String, val user: String, val features: Set<String>, val boundAccount: String?)

    private val prefs = context.getSharedPreferences("fe_account", Context.MODE_PRIVATE)

    // The session is kept as the server's account answer, so restarts parse it the same way.
    var session by mutableStateOf(prefs.getString("session", null)?.let(::sessionOf))
        private set

    var isDownloadInProgress by mutableStateOf(false)
        private set

    private val serverUrl get() = AppSettings.serverUrl(context).trimEnd('/')

    private fun applySession(text: String?) {
        val value = text?.let(::sessionOf)
        if (value?.token != session?.token) authCacheInvalidator.invalidateAuthCache()
        prefs.edit().putString("session", text).apply()
        session = value
    }

    private fun sessionOf(text: String): Session {
        val values = properties(text)
        return Session(
            values.getProperty("token"),
            values.getProperty("user").orEmpty(),
            values.getProperty("features").orEmpty().split(',').filter { it.isNotEmpty() }.toSet(),
            values.getProperty("bound")?.takeIf { it.isNotEmpty() },
        )
    }

    suspend fun refreshRemoteConfig() {
        runCatching { remoteConfigManager.refresh(serverUrl) }
    }

    // false with the message the user sees while the account or the remote config denies it.
    fun isFeatureAvailable(feature: String): Pair<Boolean, String?> {
        val current = session ?: return false to "请先登录云账号"
        if (feature !in current.features) return false to "当前云账号未开通此功能"
        return remoteConfigManager.featureState(feature)
    }

    suspend fun signIn(user: String, password: String): Result<Unit> = runCatching {
        if (user.isBlank() || password.isBlank()) throw IOException("请输入账号和密码")
        val text = cloudRequest(
            "$serverUrl/account/login",
            mapOf("user" to user, "password" to password, "app" to buildInfo.applicationId),
        )
        applySession(text)
    }

    fun signOut() = applySession(null)

    fun exportLoginInfo(): String? = session?.let { LOGIN_INFO_PREFIX + it.token }

    suspend fun importLoginInfo(text: String): Result<Unit> = runCatching {
        val token = text.trim().takeIf { it.startsWith(LOGIN_INFO_PREFIX) }?.removePrefix(LOGIN_INFO_PREFIX)
        if (token.isNullOrBlank()) throw IOException("不是有效的登录信息")
        applySession(cloudRequest("$serverUrl/account/me?token=${URLEncoder.encode(token, "UTF-8")}"))
    }

    // Binds the ETS100 student account to the signed-in cloud account.
    suspend fun bindEts100(account: String, password: String): Result<Unit> = runCatching {
        if (account.isBlank() || password.isBlank()) throw IOException("请输入e听说账号和密码")
        val current = session ?: throw IOException("请先登录云账号")
        val text = cloudRequest(
            "$serverUrl/account/bind",
            mapOf("token" to current.token, "account" to account, "password" to password),
        )
        applySession(text)
    }

    fun ets100CenterUrl() = "$serverUrl/ets100/center"

    // Downloads the bound account's homework zips that the cloud cache lacks.
    suspend fun downloadCloudHomework(): PaperSource.Cloud {
        val current = session ?: throw IOException("请先登录云账号")
        isDownloadInProgress = true
        try {
            val urls = ResolverAuthorizer.cachedUrls(current.token)
                ?: cloudRequest("$serverUrl/ets100/homework?token=${URLEncoder.encode(current.token, "UTF-8")}")
                    .lines().filter { it.isNotBlank() }
                    .also { ResolverAuthorizer.store(current.token, it) }
            val source = PaperSource.Cloud(urls.map { PaperSource.Content(it) })
            val directory = PaperSourceExporter.cloudCacheDirectory(context, source)
            withContext(Dispatchers.IO) {
                for (url in urls) {
                    val file = PaperSourceExporter.cloudCachedFile(directory, url, PaperSourceExporter.cloudFileName(url))
                    if (PaperSourceExporter.isUsableZip(file)) continue
                    file.parentFile?.mkdirs()
                    URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
            return source
        } finally {
            isDownloadInProgress = false
        }
    }

    companion object {
        const val LOGIN_INFO_PREFIX = "fe-login:"

        fun create(
            context: Context,
            buildInfo: AppBuildInfo,
            authCacheInvalidator: AuthCacheInvalidator,
            remoteConfigManager: RemoteConfigManager,
        ) = FeAccountManager(context.applicationContext, buildInfo, authCacheInvalidator, remoteConfigManager)
    }
}

// Feature switches from the server's remote config; a feature not named there stays on.
class RemoteConfigManager(private val buildInfo: AppBuildInfo) {
    @Volatile
    private var config = Properties()

    suspend fun refresh(baseUrl: String) {
        config = properties(cloudRequest("$baseUrl/config?version=${buildInfo.versionCode}"))
    }

    fun featureState(feature: String): Pair<Boolean, String?> =
        if (config.getProperty(feature) == "false") false to config.getProperty("$feature.message", "此功能暂时关闭") else true to null
}
