/*
 * Runs a block on the main thread and blocks the caller until it finishes. runCatching carries
 * either the result or the thrown exception back, and getOrThrow rethrows it on the calling
 * thread.
 */
package `fun`.bririvik.kit

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** [blok]'u ana iş parçacığında çalıştırır ve sonucunu en fazla 15 saniye bekler. */
@Throws(InterruptedException::class)
fun <T> anaIste(blok: () -> T): T {
    // Posting and then waiting here would block the very thread the posted block needs.
    if (Looper.myLooper() == Looper.getMainLooper()) return blok()

    val latch = CountDownLatch(1)
    var sonuc: Result<T>? = null

    Handler(Looper.getMainLooper()).post {
        sonuc = runCatching(blok)
        latch.countDown()
    }

    // On timeout this throws IllegalStateException, and the posted block may still run later.
    check(latch.await(15, TimeUnit.SECONDS)) { "zaman aşımı" }
    return sonuc!!.getOrThrow()
}
