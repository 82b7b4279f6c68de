package sk.rensavio.budikprespacov

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Runs stubs/start.sh (the Spotify/YouTube web stand-in on port 443) once per test JVM unless one
 * already listens there. The JVM needs the hosts file and truststore named in the pom's argLine.
 */
object WebStandInServer {
    @Synchronized
    fun ensureRunning() {
        if (listening()) return
        val root = File(System.getProperty("user.dir"))
        val log = File(root, "target/stubs-server.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("sh", "stubs/start.sh").directory(root)
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!listening()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "web stand-in did not start, see $log" }
            Thread.sleep(200)
        }
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 500) }
        true
    } catch (_: Exception) {
        false
    }
}
