/*
 * Links framework media sessions to their controllers inside Robolectric by sharing one list of
 * sessions among three shadows. A session joins the list the first time it sets metadata or
 * playback state and leaves it on release, so controllers can only find a session after one of
 * those calls. Controllers look their session up by token and return the values it last cached.
 * Transport controls and media-button events are handed to the session's own dispatch methods by
 * reflection, with a caller identity. The resetter empties the list between tests.
 */
package com.valnozo

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.content.Intent
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Android's media session service, which Robolectric leaves out: there a session and its
 * controllers are not linked (a controller sees no metadata and its commands reach no session).
 * These shadows link them the way the system does: a controller reads the metadata and playback
 * state its session last set, and its transport controls and media-button events are dispatched
 * to the session's callback through the session itself, as from another app.
 */
object MediaSessionHost {
    /**
     * The three shadow classes, collected in one array so they can be installed together.
     */
    val shadows = arrayOf(
        LinkedSession::class, LinkedController::class, LinkedTransportControls::class
    )

    /**
     * Kept in registration order and shared by all sessions and controllers.
     */
    private val sessions = ArrayList<LinkedSession>()

    /**
     * Prefers the latest session whose token matches, then falls back to the latest session of any
     * token, and gives null only when no session is registered.
     */
    fun sessionFor(token: MediaSession.Token?): LinkedSession? =
        sessions.lastOrNull { it.real.sessionToken == token } ?: sessions.lastOrNull()

    @ForType(MediaSession::class)
    internal interface SessionReflector {
        @Direct fun setMetadata(metadata: MediaMetadata?)
        @Direct fun setPlaybackState(state: PlaybackState?)
        @Direct fun release()
    }

    @Implements(MediaSession::class)
    class LinkedSession : ShadowMediaSession() {
        @RealObject lateinit var real: MediaSession
        var lastMetadata: MediaMetadata? = null
        var lastState: PlaybackState? = null

        @Implementation
        protected fun setMetadata(metadata: MediaMetadata?) {
            // Registers on first use, and the membership check keeps repeated calls from adding
            // duplicates.
            if (this !in sessions) sessions.add(this)
            lastMetadata = metadata
            // Forwards to the real method, so the framework session is updated as well as the
            // cached copy.
            reflector(SessionReflector::class.java, real).setMetadata(metadata)
        }

        @Implementation
        protected fun setPlaybackState(state: PlaybackState?) {
            if (this !in sessions) sessions.add(this)
            lastState = state
            reflector(SessionReflector::class.java, real).setPlaybackState(state)
        }

        @Implementation
        protected fun release() {
            // Removed before release, so controllers can no longer find a released session.
            sessions.remove(this)
            reflector(SessionReflector::class.java, real).release()
        }

        /** What the session service does for a command from another app. */
        fun dispatch(method: String, vararg args: ClassParameter<*>) {
            // The caller is given the process's own pid and uid with the package name written
            // here.
            val caller = RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid())
            // Calls the session's non-public dispatch method by name, with the RemoteUserInfo
            // first and the given arguments after it. A name or signature that does not match
            // fails at run time.
            ReflectionHelpers.callInstanceMethod<Any>(
                MediaSession::class.java, real, method,
                ClassParameter.from(RemoteUserInfo::class.java, caller), *args
            )
        }

        companion object {
            @JvmStatic
            @Resetter
            fun resetLinks() {
                sessions.clear()
                ShadowMediaSession.reset()
            }
        }
    }

    @Implements(MediaController::class)
    class LinkedController : ShadowMediaController() {
        @RealObject lateinit var controller: MediaController

        /**
         * Null when no session is registered, or when the chosen session has not set metadata.
         */
        @Implementation
        override fun getMetadata(): MediaMetadata? = sessionFor(controller.sessionToken)?.lastMetadata

        @Implementation
        override fun getPlaybackState(): PlaybackState? = sessionFor(controller.sessionToken)?.lastState

        @Implementation
        protected fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
            // Returns false, as not handled, when there is no session to receive the event.
            val session = sessionFor(controller.sessionToken) ?: return false
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, the form the dispatch
            // method takes.
            session.dispatch("dispatchMediaButton", ClassParameter.from(Intent::class.java,
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)))
            return true
        }
    }

    @Implements(MediaController.TransportControls::class)
    class LinkedTransportControls {
        @RealObject lateinit var controls: MediaController.TransportControls

        private fun session(): LinkedSession? {
            // "this$0" is the field through which an inner class instance refers to its outer
            // MediaController.
            val controller = ReflectionHelpers.getField<MediaController>(controls, "this$0")
            return sessionFor(controller.sessionToken)
        }

        /**
         * Does nothing when no session is registered.
         */
        @Implementation
        protected fun play() { session()?.dispatch("dispatchPlay") }

        @Implementation
        protected fun pause() { session()?.dispatch("dispatchPause") }

        @Implementation
        protected fun stop() { session()?.dispatch("dispatchStop") }
    }
}
