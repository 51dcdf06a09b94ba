/*
 * Runs a suspend block over and over on a scope the caller supplies. It waits one interval before
 * each run, so the first call comes one interval after start.
 */
package cn.rw.classroom.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 简单周期轮询器：在给定 scope 内每 [intervalMs] 调用一次 [block]。
 *
 * - start() 会先停掉已有的协程再重新启动。
 * - stop() 停掉当前协程。
 * - 任何 block 抛出的异常都被吞掉。
 */
class Poller(
    private val scope: CoroutineScope,
    private val intervalMs: Long,
    private val block: suspend () -> Unit,
) {
    private var job: Job? = null

    /**
     * False before the first start, after stop, or once the scope is cancelled.
     */
    val running: Boolean get() = job?.isActive == true

    fun start() {
        // Cancelling the old job first means repeated start calls replace the loop rather than add
        // another.
        stop()
        job = scope.launch {
            while (isActive) {
                delay(intervalMs)
                try {
                    block()
                } catch (_: Throwable) {
                    // 吞掉单次异常，下一个周期继续
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
