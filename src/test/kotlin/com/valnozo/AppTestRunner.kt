package com.valnozo

import org.robolectric.RobolectricTestRunner

/**
 * Robolectric as the host. Android's runtime installs a default uncaught-exception handler before
 * any app code runs, and ACRA (started in Valnozo.attachBaseContext) relies on it; a plain JVM has
 * none, so one is installed here the same way.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        }
    }

}
