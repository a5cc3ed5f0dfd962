/*
 * Runs the Python sync server script as a child process with the given credentials. It returns the
 * process together with the base URL taken from the first line the script prints.
 */
package mobile.racemaster

import java.net.ServerSocket

/**
 * Starts the sync server's stand-in (stubs/sync_server.py) on a free loopback port and waits
 * until it answers; returns the process (destroy it after) and the base URL it printed.
 */
fun startSyncServerStandIn(username: String, password: String): Pair<Process, String> {
    // Binding port 0 lets the system choose a free port; the socket is closed at once so the
    // script can bind that port.
    val port = ServerSocket(0).use { it.localPort }
    val process = ProcessBuilder(
        "python3", "stubs/sync_server.py", "--port", "$port", "--username", username, "--password", password,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // Blocks until the script prints a line. A null result means the script exited first, which
    // makes the check fail.
    val line = process.inputStream.bufferedReader().readLine()
    check(line != null && line.startsWith("listening on ")) { "the stand-in did not start: $line" }
    return process to line.removePrefix("listening on ").trim()
}
