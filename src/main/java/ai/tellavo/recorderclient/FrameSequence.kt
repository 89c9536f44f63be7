package ai.tellavo.recorderclient

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-lifetime monotonic counter used to stamp frames in order.
 */
object FrameSequence {
    /**
     * Starts at 0, so the first stamp is 1. incrementAndGet gives each concurrent caller a
     * distinct value.
     */
    private val counter = AtomicLong(0)
    fun next(): Long = counter.incrementAndGet()
}
