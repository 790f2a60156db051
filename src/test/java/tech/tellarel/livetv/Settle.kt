/*
 * Polls asynchronous work in Robolectric tests, running the paused main looper between checks.
 */
package tech.tellarel.livetv

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, moving its clock on by [advance], until [done] holds or 15 s pass. */
fun settle(advance: Duration = Duration.ZERO, done: () -> Boolean) {
    shadowOf(Looper.getMainLooper()).idleFor(advance)
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives background threads time to post results for the next idle to run.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
