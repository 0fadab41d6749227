package evvirel.videodelay

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

private const val USAGE =
    "usage: [camera | console] [--home DIR] [--scene FILE] [--peers DIR]"

/**
 * Starts one device: `camera` (the default) or `console`, over the data folder `--home DIR`
 * (default ./videodelay-data); the camera films `--scene FILE`; `--peers DIR` is the folder the
 * devices find each other through. Typed commands are read from standard input, one a line;
 * `quit` or the end of the input ends the program.
 */
fun main(args: Array<String>) {
    val rest = args.toMutableList()
    val role = if (rest.firstOrNull() == "camera" || rest.firstOrNull() == "console") rest.removeAt(0) else "camera"
    if (rest.size % 2 != 0) usage()
    val options = rest.chunked(2).associate { it[0] to it[1] }
    if (!setOf("--home", "--scene", "--peers").containsAll(options.keys)) usage()
    val home = File(options["--home"] ?: "videodelay-data")
    val scene = options["--scene"]?.let { File(it) }
    val peers = File(options["--peers"] ?: File(System.getProperty("java.io.tmpdir"), "videodelay-peers").path)
    if (scene?.isFile == false) usage("no scene file ${scene.path}")
    home.mkdirs()
    peers.mkdirs()

    // One thread runs everything: the facades are not thread-safe.
    val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "videodelay").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    val failures = CoroutineExceptionHandler { _, error -> println("error: $error") }
    val scope = CoroutineScope(dispatcher + SupervisorJob() + failures)
    val print: (String) -> Unit = { println(it) }

    val handle: (String) -> Unit
    val stop: () -> Unit
    if (role == "camera") {
        val device = CameraDevice(home, scene, peers, scope, print)
        scope.launch { device.start() }
        handle = device::handle
        stop = device::stop
    } else {
        val device = ConsoleDevice(home, peers, scope, print)
        scope.launch { device.start() }
        handle = device::handle
        stop = device::stop
    }

    // Standard input is read on its own thread; each line is handed to the one that runs everything.
    val ended = CountDownLatch(1)
    while (true) {
        val line = readlnOrNull()?.trim()
        if (line == null || line == "quit") break
        scope.launch { handle(line) }
    }
    scope.launch {
        try {
            stop()
        } finally {
            ended.countDown()
        }
    }
    ended.await()
    exitProcess(0)
}

private fun usage(problem: String? = null): Nothing {
    problem?.let { System.err.println(it) }
    System.err.println(USAGE)
    exitProcess(2)
}
