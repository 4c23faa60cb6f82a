/*
 * Stand-in for the servers the app reaches and that can't be had here: the cloud account server
 * (sign-in, login info, ETS100 binding), its remote config and the ETS100 homework server. It is
 * not the real service; it serves the app's requests from files in a root folder on this machine:
 *   users.properties   cloud accounts: <user>=<password>, <user>.features=answer_share,...
 *   ets100.properties  ETS100 student accounts: <account>=<password>
 *   config.properties  remote config returned by /config
 *   homework/<account>/<paper>/  one homework per folder, zipped on request
 * Run it with the root folder and a port; point the app's server address setting at it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StubServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    private val bindings = ConcurrentHashMap<String, String>()

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun load(name: String) = Properties().apply {
        File(root, name).takeIf { it.isFile }?.reader()?.use { load(it) }
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty() + "&" + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = query.split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val user = params["token"]?.let { tokens[it] }
        val path = exchange.requestURI.path
        when {
            path == "/account/login" -> {
                val users = load("users.properties")
                val name = params["user"].orEmpty()
                if (users.getProperty(name) == null || users.getProperty(name) != params["password"]) {
                    return reply(exchange, 401, message("账号或密码错误"))
                }
                val token = UUID.randomUUID().toString()
                tokens[token] = name
                reply(exchange, 200, account(token, name))
            }
            user == null && path != "/config" && !path.startsWith("/ets100/homework/") && path != "/ets100/center" ->
                reply(exchange, 401, message("登录信息已失效，请重新登录"))
            path == "/account/me" -> reply(exchange, 200, account(params.getValue("token"), user!!))
            path == "/account/bind" -> {
                val account = params["account"].orEmpty()
                if (load("ets100.properties").getProperty(account) != params["password"]) {
                    return reply(exchange, 403, message("e听说账号或密码错误"))
                }
                bindings[user!!] = account
                reply(exchange, 200, account(params.getValue("token"), user))
            }
            path == "/config" -> reply(exchange, 200, File(root, "config.properties").takeIf { it.isFile }?.readBytes() ?: ByteArray(0))
            path == "/ets100/homework" -> {
                val account = bindings[user] ?: return reply(exchange, 403, message("请先绑定e听说账号"))
                val papers = File(root, "homework/$account").listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }
                reply(exchange, 200, papers.joinToString("\n") { "$url/ets100/homework/$account/${it.name}.zip" }.toByteArray())
            }
            path.startsWith("/ets100/homework/") -> {
                val folder = File(root, "homework/" + path.removePrefix("/ets100/homework/").removeSuffix(".zip"))
                if (!folder.isDirectory || ".." in path) return reply(exchange, 404, message("作业不存在"))
                exchange.sendResponseHeaders(200, 0)
                ZipOutputStream(exchange.responseBody).use { zip ->
                    folder.walkTopDown().filter { it.isFile }.forEach { file ->
                        zip.putNextEntry(ZipEntry(file.relativeTo(folder).invariantSeparatorsPath))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
            path == "/ets100/center" -> reply(exchange, 200, "<html><body><h1>个人中心</h1></body></html>".toByteArray())
            else -> reply(exchange, 404, message("未知请求"))
        }
    }

    private fun account(token: String, user: String) = properties(
        "token" to token,
        "user" to user,
        "features" to load("users.properties").getProperty("$user.features", ""),
        "bound" to bindings[user].orEmpty(),
    )

    private fun message(text: String) = properties("message" to text)

    private fun properties(vararg values: Pair<String, String>): ByteArray =
        StringWriter().also { writer -> Properties().apply { values.forEach { put(it.first, it.second) } }.store(writer, null) }
            .toString().toByteArray()

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(body)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(File(args[0]), args.getOrElse(1) { "8080" }.toInt())
            println("stub server at ${server.url}")
        }
    }
}
