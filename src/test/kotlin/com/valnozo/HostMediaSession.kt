package com.valnozo

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * Host behaviour Robolectric leaves out: on Android, a media session's metadata reaches every
 * controller of that session (the media notification reads it back through the controller).
 */
@Implements(MediaSession::class)
class HostMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) {
        metadataByToken[session.sessionToken] = metadata
    }

    companion object {
        val metadataByToken = HashMap<MediaSession.Token, MediaMetadata?>()
    }
}

@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    public override fun getMetadata(): MediaMetadata? =
        HostMediaSession.metadataByToken[controller.sessionToken] ?: super.getMetadata()
}
