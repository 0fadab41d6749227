package evvirel.videodelay.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

// Yields once before running the block so the caller continues first.
fun CoroutineScope.task(
    block: suspend CoroutineScope.() -> Unit
): Job = launch {
    yield()
    block()
}

// The same, with the scope as an argument.
@JvmName("taskIn")
fun task(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.task(block)
