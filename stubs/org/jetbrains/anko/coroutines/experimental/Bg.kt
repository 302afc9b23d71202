// Stand-in for Anko's bg (org.jetbrains.anko.coroutines.experimental); Anko is not served here.
package org.jetbrains.anko.coroutines.experimental

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

/** Runs the task on a background thread. */
fun <T> bg(task: () -> T): Future<T> = FutureTask(Callable(task)).also { thread(isDaemon = true) { it.run() } }
