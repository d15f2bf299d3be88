/*
 * Keeps an in-memory log alongside logcat and lets the user mail it out. loge writes to logcat
 * when enabled and always appends to a shared StringBuilder. The logs property reads that buffer,
 * and sendLogs passes it to a share chooser and then empties it.
 */
package com.valnozo.util

import android.content.Context
import android.content.Intent
import android.util.Log

object LogUtil {
    private var tag = "MyLogger"
    private var showLogs = true
    fun loge(s: String) {
        if (showLogs) {
            Log.e(tag, s)
        }
        // The buffer grows until clearLogs is called, and lines are appended even when showLogs is
        // false.
        builder.append(s)
        builder.append("\n")
    }

    fun clearLogs() {
        builder = java.lang.StringBuilder()
    }

    val logs: String
        get() {
            return builder.toString()
        }

    private var builder = java.lang.StringBuilder()

    private var email: String = "logs@mail.example"

    fun sendLogs(context: Context) {
        sendEmail(
            context, arrayOf(
                email
            ), "Logs", "Logs", logs
        )
    }

    fun sendEmail(
        context: Context,
        recipientList: Array<String>,
        title: String,
        subject: String,
        body: String
    ) {
        try {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientList)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            context.startActivity(
                Intent.createChooser(
                    emailIntent, title
                )
            )
            // The buffer is cleared once the chooser opens, not when an email is sent, so
            // cancelling the chooser still discards the logs. If startActivity throws, the buffer
            // is kept.
            clearLogs()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
