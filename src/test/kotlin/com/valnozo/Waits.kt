package com.valnozo

import android.content.Context
import android.os.Looper
import com.valnozo.settings.SettingsStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits up to 20 s for [cond], for work done on other threads (the content server, downloads, lookups):
 * each turn sleeps 50 ms and runs the main looper 100 ms ahead, so posted and delayed results get delivered.
 */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Stores Cairo as the current location: its coordinates and its name. */
fun storeCairo(app: Context) {
    SettingsStore.setCurrentLocationCoordinates(app, "30.0444,31.2357,0")
    SettingsStore.setCurrentLocation(app, "Cairo")
}
