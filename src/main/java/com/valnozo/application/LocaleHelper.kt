package com.valnozo.application

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.valnozo.settings.SettingsStore
import java.util.Locale

/**
 * Applies the app language stored in SettingsStore to a context's configuration, so resources
 * load in that language whatever the device locale is.
 */
object LocaleHelper {

    /** Wraps a base context (Application/Activity.attachBaseContext) in the stored language. */
    fun onAttach(context: Context): Context {
        return setLocale(context, SettingsStore.getLanguage(context))
    }

    /**
     * Stores [language] as the app language and applies it: the context's resources are updated in
     * place (callers that ignore the result rely on this), and on N and later a configuration
     * context in that language is returned as well.
     */
    fun setLocale(context: Context, language: String): Context {
        if (SettingsStore.getLanguage(context) != language) {
            SettingsStore.setLanguage(context, language)
        }
        val locale = Locale(language)
        Locale.setDefault(locale)

        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createConfigurationContext(config)
        } else {
            context
        }
    }
}
