package com.valnozo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.valnozo.Audio.BackgroundAudioService
import com.valnozo.settings.SettingsStore
import com.valnozo.stubserver.ContentServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The run command (README): starts the stand-in content server, has Robolectric create the app and
 * an activity (MainActivity, or -Dactivity=<classes under com.valnozo, comma-separated>) as Android would, saves a PNG
 * of the screen under target/ and prints the texts shown. Kept out of the test run by the pom.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val server = ContentServer().start()
        try {
            val ctx = RuntimeEnvironment.getApplication()
            SettingsStore.setCurrentLocationCoordinates(ctx, System.getProperty("location", "30.0444,31.2357,0"))
            SettingsStore.setCurrentLocation(ctx, System.getProperty("place", "Cairo"))
            SettingsStore.setAutoLocation(ctx, false)
            // What Android does and Robolectric's host does not by itself: media files have a length, and
            // the app's media browser service answers a bind.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
            val audioService = Robolectric.setupService(BackgroundAudioService::class.java)
            Shadows.shadowOf(ctx).setComponentNameAndServiceForBindService(
                ComponentName(ctx, BackgroundAudioService::class.java),
                audioService.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
            )
            for (name in System.getProperty("activity", "main.MainActivity").split(",")) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName("com.valnozo.$name") as Class<out Activity>
                val activity = Robolectric.buildActivity(type).setup().get()
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/${type.simpleName}.png").also { it.parentFile.mkdirs() }
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen of ${type.simpleName} saved to ${png.absolutePath}")
                printTexts(root)
            }
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
