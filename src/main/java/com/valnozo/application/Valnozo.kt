/*
 * Wraps the base context with the locale from LocaleHelper and starts ACRA crash reporting before
 * any component is created. Then, in onCreate, it initializes the Places client unless it is
 * already set up. It also loads the SQLCipher native libraries so encrypted databases can be
 * opened later.
 */
package com.valnozo.application

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.google.android.libraries.places.api.Places
import com.valnozo.constants.Constants
import com.valnozo.util.LogUtil

import java.util.Locale

import net.sqlcipher.database.SQLiteDatabase

import org.acra.ACRA
import org.acra.annotation.AcraMailSender

@AcraMailSender(mailTo = "webmaster@mail.example")
class Valnozo : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, Constants.apiKey)
        }

        SQLiteDatabase.loadLibs(this);
    }

    override fun attachBaseContext(base: Context) {
        LogUtil.loge("attachBaseContext1: "+Locale.getDefault().language)

        super.attachBaseContext(LocaleHelper.onAttach(base))

        ACRA.init(this)
    }
}
