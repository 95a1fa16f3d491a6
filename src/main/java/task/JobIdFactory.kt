package task

import java.util.concurrent.atomic.AtomicLong

/** Hands out measurement ids that never repeat within the process. */
class JobIdFactory {

    private val lastId = AtomicLong(System.currentTimeMillis())

    fun nextId(): Long = lastId.incrementAndGet()
}
