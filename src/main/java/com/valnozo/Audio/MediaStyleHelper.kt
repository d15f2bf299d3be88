/*
 * Builds notification builders for audio playback from the current metadata of a media session, in
 * two variants that differ in the activity opened on tap, the light defaults and the channel used.
 * Each entry method reads the session controller's metadata description, adds a tap intent and a
 * delete intent that sends a stop action, sets icon and colour, and mutes sound. On Android O and
 * later it then registers a channel and puts that channel's id on the builder. The caller still
 * has to build and post the returned builder.
 */
package com.valnozo.Audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import com.valnozo.R
import com.valnozo.main.MainActivity

object MediaStyleHelper {

    /**
     * Returns a builder whose tap opens AudioHome and whose channel is AudioService.CHANNEL_ID at
     * default importance.
     */
    fun from(context: Context, mediaSession: MediaSessionCompat): NotificationCompat.Builder {

        val controller = mediaSession.controller
        val mediaMetadata = controller.metadata
        // The session must already carry metadata, since its description is read here without a
        // null check.
        val description = mediaMetadata.description

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent across
        // calls and refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(context, 0,
            Intent(context, AudioHome::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context)

        // Title, subtitle and description become the title, text and subtext lines; dismissing the
        // notification sends ACTION_STOP to the session through MediaButtonReceiver.
        builder.setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setSubText(description.description)

            .setContentIntent(pendingIntent)

            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, PlaybackStateCompat.ACTION_STOP
            ))

        // Both branches set the same small icon; only the accent colour depends on Lollipop or
        // later.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.resources.getColor(R.color.white))
            builder.setSmallIcon(R.drawable.not_icon_small)
        } else {
            builder.setSmallIcon(R.drawable.not_icon_small)
        }

        // On O and later the channel's sound setting applies instead of this one, so the channel
        // is muted as well.
        builder.setSound(null)

        val notifyMgr = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, so below that the builder keeps no channel id.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            createNotificationChannel(notifyMgr, builder)
        }

        return builder
    }

    @RequiresApi(VERSION_CODES.O)
    private fun createNotificationChannel(notifyMgr: NotificationManager, builder: NotificationCompat.Builder) {
        // The id also serves as the channel name shown to the user; creating a channel whose id
        // already exists does not add a second one.
        val channel = NotificationChannel(AudioService.CHANNEL_ID, AudioService.CHANNEL_ID,
            NotificationManager.IMPORTANCE_DEFAULT)

        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        channel.setSound(null, null)

        notifyMgr.createNotificationChannel(channel)

        builder.setChannelId(AudioService.CHANNEL_ID)
    }

    /**
     * Same as from, except a tap opens MainActivity, default lights are on, and the channel is a
     * separate high-importance one.
     */
    fun fromAzan(context: Context, mediaSession: MediaSessionCompat): NotificationCompat.Builder {

        val controller = mediaSession.controller
        val mediaMetadata = controller.metadata
        val description = mediaMetadata.description

        val pendingIntent = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context)

        builder.setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setSubText(description.description)

            .setContentIntent(pendingIntent)

            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
            context, PlaybackStateCompat.ACTION_STOP
        ))

        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.resources.getColor(R.color.white))
            builder.setSmallIcon(R.drawable.not_icon_small)
        } else {
            builder.setSmallIcon(R.drawable.not_icon_small)
        }

        builder.setSound(null)
        // Only the device's default light is enabled; default sound and vibration are not added.
        builder.setDefaults(Notification.DEFAULT_LIGHTS)

        val notifyMgr = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            createNotificationChannelAzan(notifyMgr, builder)
        }

        return builder
    }

    @RequiresApi(VERSION_CODES.O)
    private fun createNotificationChannelAzan(notifyMgr: NotificationManager, builder: NotificationCompat.Builder) {
        // A channel id separate from AudioService.CHANNEL_ID lets the two kinds of notification
        // keep their own importance and user settings.
        val CHANNEL_ID = "AzanChannel"
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_ID,
            NotificationManager.IMPORTANCE_HIGH)

        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        channel.setSound(null, null)

        notifyMgr.createNotificationChannel(channel)

        // On O and later, a notification posted without a registered channel id is not shown.
        builder.setChannelId(CHANNEL_ID)
    }

}
