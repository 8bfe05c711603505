/*
 * While a port is given, the kit's https calls (whose hosts are fixed in DoAi) go to a local
 * server as http://localhost:<port>/<host><path>, so a test can answer them and read the request.
 * The handler stays for the whole JVM; with no port set it opens connections as the JDK does.
 */
package `fun`.bririvik.kit

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LocalHttps {
    private const val PORT = "kit.test.https.port"
    /** Made before the factory is set, so it keeps the JDK's own https handler. */
    private val jdk = URL("https://localhost/")

    init {
        if (System.getProperty("$PORT.set") == null) {
            System.setProperty("$PORT.set", "1")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        }
    }

    fun to(port: Int?) {
        if (port == null) System.clearProperty(PORT) else System.setProperty(PORT, port.toString())
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PORT) ?: return URL(jdk, u.toExternalForm()).openConnection()
            return URL("http://localhost:$port/${u.host}${u.file}").openConnection()
        }
    }
}
