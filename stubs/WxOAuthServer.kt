// Stand-in for WeChat's OAuth server, a host these machines lack: it answers the access_token
// request on loopback, issuing new ids for each code it is given. Point WxApi.oauthUrl at url.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class WxOAuthServer(private val appId: String, private val secret: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each code's answer, as it was given. */
    val issued = ConcurrentHashMap<String, JSONObject>()

    val url get() = "http://${server.address.hostString}:${server.address.port}/sns/oauth2/access_token"

    init {
        server.createContext("/sns/oauth2/access_token") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val code = q["code"].orEmpty()
            val answer = when {
                q["appid"] != appId || q["secret"] != secret -> JSONObject().put("errcode", 40125).put("errmsg", "invalid appsecret")
                q["grant_type"] != "authorization_code" || code.isEmpty() -> JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
                else -> issued.getOrPut(code) {
                    JSONObject().put("access_token", id()).put("expires_in", 7200).put("refresh_token", id())
                            .put("openid", id()).put("scope", "snsapi_userinfo").put("unionid", id())
                }
            }
            val body = answer.toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun id() = UUID.randomUUID().toString().replace("-", "")

    fun stop() = server.stop(0)
}
