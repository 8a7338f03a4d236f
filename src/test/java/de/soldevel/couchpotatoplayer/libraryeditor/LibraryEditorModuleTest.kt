/*
 * Tests the library editor module, which runs an HTTP server on the device's private LAN address.
 * Static editor files are answered natively. An /api request is emitted to JS as
 * onLibraryEditorRequest, and JS must claim it and answer with respond before the socket gets a
 * reply. network fakes the active network's transports and link address, and start needs one such
 * network plus an addListener call. Requests are written by hand over sockets so the test controls
 * Host, Origin and Content-Length exactly.
 */
package de.soldevel.couchpotatoplayer.libraryeditor

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.os.Looper
import com.facebook.react.bridge.JsPromise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import de.soldevel.couchpotatoplayer.MainActivity
import de.soldevel.couchpotatoplayer.MainApplication
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

// JS's part through the bridge's JS side, a browser's through raw HTTP on the namespace's eth0.
@RunWith(RobolectricTestRunner::class)
class LibraryEditorModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  /**
   * A getter, so the React context is looked up again on every use instead of once.
   */
  private val js get() = ((activity.get().application as MainApplication).reactHost.currentReactContext as ReactContext).jsSide

  // The device's active network: the given transports, the server's private address on its link.
  private fun network(vararg transports: Int) {
    val manager = activity.get().getSystemService(ConnectivityManager::class.java)!!
    // The network info is always a connected Wi-Fi type; only the transport types set below differ
    // between calls.
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(capabilities).addTransportType(it) }
    shadowOf(manager).setNetworkCapabilities(network, capabilities)
    shadowOf(manager).setLinkProperties(network, LinkProperties().apply {
      interfaceName = "eth0"
      // The link carries the server's private address with a /24 prefix on eth0.
      addLinkAddress(LinkAddress(InetAddress.getByName(LibraryEditorHttpServer.privateAddress()), 24))
    })
  }

  /**
   * Polls up to 250 times, 20 ms apart plus looper idling, so about five seconds, returning the
   * first non-null value.
   */
  private fun <T : Any> await(value: () -> T?): T {
    repeat(250) {
      shadowOf(Looper.getMainLooper()).idle()
      value()?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("timed out")
  }

  private fun call(method: String, vararg args: Any?): JsPromise =
    js.call("LibraryEditorModule", method, *args).let { p -> await { p.takeIf { it.settled } } }

  private fun Any?.js() = (this as ReadableMap).toHashMap()

  private fun start(): Pair<String, URI> {
    network(TRANSPORT_WIFI)
    // Registered before start so request events are delivered to the JS side.
    js.call("LibraryEditorModule", "addListener", "onLibraryEditorRequest")
    val started = call("start").value.js()
    return started["serverId"] as String to URI(started["baseUrl"] as String)
  }

  /**
   * Writes the request and returns the open socket unread, so the test can play JS before reading
   * the answer. Origin defaults to the server's own origin, and null omits the header.
   * Content-Length is sent only for POST and may differ from the body to probe limits.
   */
  private fun send(base: URI, method: String, path: String, host: String = base.authority,
      origin: String? = "http://${base.authority}", body: String = "", length: Int = body.length): Socket {
    val socket = Socket()
    socket.connect(InetSocketAddress(base.host, base.port), 5000)
    // A five second read timeout turns a missing answer into a failure instead of a hang.
    socket.soTimeout = 5000
    val headers = "Host: $host\r\n" + (origin?.let { "Origin: $it\r\n" } ?: "") +
      (if (method == "POST") "Content-Length: $length\r\n" else "")
    socket.getOutputStream().write("$method $path HTTP/1.1\r\n$headers\r\n$body".toByteArray())
    return socket
  }

  /**
   * Reads to end of stream, so it returns only once the server closes the connection; use closes
   * the socket.
   */
  private fun Socket.answer() = use { String(it.getInputStream().readBytes()) }

  private fun http(base: URI, method: String, path: String, host: String = base.authority,
      origin: String? = "http://${base.authority}", length: Int = 0) =
    send(base, method, path, host, origin, length = length).answer()

  @Test
  fun startServesThePageAndJsAnswersItsApi() {
    val (serverId, base) = start()
    assertEquals("http://${LibraryEditorHttpServer.privateAddress()}:${base.port}", base.toString())
    for ((path, type) in listOf("/" to "text/html", "/editor.js" to "text/javascript", "/editor.css" to "text/css")) {
      // Static files need no Origin; each must carry its type with utf-8 and every security
      // header.
      val answer = http(base, "GET", path, origin = null)
      assertTrue(answer, answer.startsWith("HTTP/1.1 200 "))
      assertTrue(answer, answer.contains("Content-Type: $type; charset=utf-8"))
      LibraryEditorHttpServer.SECURITY_HEADERS.forEach { (k, v) -> assertTrue(answer, answer.contains("$k: $v\r\n")) }
    }
    assertTrue(http(base, "GET", "/", origin = null).contains("src=\"editor.js\""))

    // An API GET goes to JS; the socket stays open until respond is called.
    val socket = send(base, "GET", "/api/providers", origin = null)
    val request = await { js.events.firstOrNull { it.name == "onLibraryEditorRequest" } }.payload.js()
    // A GET arrives with an empty body.
    assertEquals(listOf(serverId, "GET", "/api/providers", ""), listOf(request["serverId"], request["method"], request["path"], request["body"]))
    assertEquals(base.authority, (request["headers"] as Map<*, *>)["host"])
    val requestId = request["requestId"] as String
    // A request can be claimed once; the second claim resolves false.
    assertEquals(true, call("claimRequest", serverId, requestId).value)
    assertEquals(false, call("claimRequest", serverId, requestId).value)
    // Status is a double, as JS numbers cross the bridge.
    call("respond", serverId, requestId, mapOf("serverId" to serverId, "requestId" to requestId, "status" to 200.0, "body" to "{\"providers\":[]}"))
    val answer = socket.answer()
    // The JSON body follows the blank line that ends the headers.
    assertTrue(answer, answer.startsWith("HTTP/1.1 200 ") && answer.endsWith("\r\n\r\n{\"providers\":[]}"))
    assertTrue(answer, answer.contains("Content-Type: application/json; charset=utf-8"))

    call("stop", serverId)
    // Stopping emits onLibraryEditorStopped with the same serverId.
    val stopped = await { js.events.firstOrNull { it.name == "onLibraryEditorStopped" } }.payload.js()
    assertEquals(serverId, stopped["serverId"])
  }

  @Test
  fun serverRefusesBadRequestsAndBadResponses() {
    val (serverId, base) = start()
    fun status(answer: String) = answer.substringAfter("HTTP/1.1 ").take(3)
    // A Host other than the server's own is refused with 403.
    assertEquals("403", status(http(base, "GET", "/api/providers", host = "example.test:${base.port}")))
    // A POST without Origin is refused with 403.
    assertEquals("403", status(http(base, "POST", "/api/move", origin = null)))
    assertEquals("404", status(http(base, "GET", "/nothing")))
    // 405 for a GET on a POST endpoint and for an unsupported method.
    assertEquals("405", status(http(base, "GET", "/api/move")))
    assertEquals("405", status(http(base, "PUT", "/api/move")))
    // A Content-Length one past REQUEST_LIMIT is refused with 413 before any body is sent.
    assertEquals("413", status(http(base, "POST", "/api/move", length = LibraryEditorHttpServer.REQUEST_LIMIT + 1)))

    val socket = send(base, "POST", "/api/favorite", body = "{}")
    val request = await { js.events.firstOrNull { it.name == "onLibraryEditorRequest" } }.payload.js()
    // The POST body reaches JS unchanged.
    assertEquals("{}", request["body"])
    val requestId = request["requestId"] as String
    // JS answers with status 201, and the socket then reads an empty answer.
    call("respond", serverId, requestId, mapOf("serverId" to serverId, "requestId" to requestId, "status" to 201.0, "body" to "{}"))
    assertEquals("", socket.answer())
    call("stop", serverId)
  }

  @Test
  fun startIsRefusedOutOfFrontOrOffAPrivateLan() {
    fun refused() = call("start").code
    network(TRANSPORT_WIFI)
    // Paused, the activity is out of the foreground, so start rejects with "unavailable".
    activity.pause()
    assertEquals("unavailable", refused())
    activity.resume()
    // Cellular alone and Wi-Fi with a VPN are both refused; Ethernet is accepted.
    network(TRANSPORT_CELLULAR)
    assertEquals("unavailable", refused())
    network(TRANSPORT_WIFI, TRANSPORT_VPN)
    assertEquals("unavailable", refused())
    network(TRANSPORT_ETHERNET)
    val started = call("start").value.js()
    // Stops the accepted server so the test ends with none running.
    call("stop", started["serverId"])
  }
}
