/*
 * Checks MediaBridge's media session under Robolectric: install opens one shared, active session
 * tagged gfx with both handling flags, transport controls reach native as numbered commands,
 * metadata and playback state are published, clear stops playback, and destroying the activity
 * releases the session. With no media session service, tests call the session's mCbStub as that
 * service would, then idle the main looper so the callbacks run. KeptShadows.Session keeps the
 * tag, flags and metadata that the asserts read.
 */
package org.quatelor.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptShadows.Session.class)
public class MediaBridgeTest {

    /**
     * Kept so a test can destroy the activity after install.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // The session is static, so without this a session from an earlier test would make install
        // a no-op and let calls before install take effect.
        ReflectionHelpers.setStaticField(MediaBridge.class, "session", null);
        NativeStandIn.reset();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private static MediaSession session() {
        // MediaBridge's static session, null before install and after release.
        return ReflectionHelpers.getStaticField(MediaBridge.class, "session");
    }

    private static KeptShadows.Session kept() {
        return Shadow.extract(session());
    }

    private static PlaybackState state() {
        // Reads the playback state stored inside the session by reflection.
        return ReflectionHelpers.getField(session(), "mPlaybackState");
    }

    @Test
    public void installOpensOneActiveSessionForMediaButtonsAndTransportControls() throws Exception {
        MediaBridge.install(activity);
        MediaSession first = session();
        MediaBridge.install(activity);
        // A second install keeps the first session.
        assertSame(first, session());
        assertTrue(first.isActive());
        assertEquals("gfx", kept().tag);
        assertEquals(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS, kept().flags);
        // Destroying the activity releases the session: no command reaches native any more.
        ISessionCallback service = ReflectionHelpers.getField(first, "mCbStub");
        controller.destroy();
        service.onPlay("test", 0, 0);
        // Idling delivers any command the call posted, so the empty check below is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeStandIn.commands.isEmpty());
        // Release also sets the static session back to null.
        assertNull(session());
    }

    @Test
    public void callsBeforeInstallDoNothing() {
        MediaBridge.setMetadata(activity, "Title", "Artist", "Album", 1000);
        MediaBridge.setPlaybackState(activity, true, 1000);
        MediaBridge.clear(activity);
        // Without a session these calls neither fail nor create one.
        assertNull(session());
    }

    @Test
    public void transportControlsReachNativeAsCommands() throws Exception {
        MediaBridge.install(activity);
        // As the media session service calls the session for a controller.
        ISessionCallback service = ReflectionHelpers.getField(session(), "mCbStub");
        service.onPlay("test", 0, 0);
        service.onPause("test", 0, 0);
        service.onNext("test", 0, 0);
        service.onPrevious("test", 0, 0);
        service.onStop("test", 0, 0);
        service.onSeekTo("test", 0, 0, 4200);
        // Runs the queued callbacks so the commands are recorded before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        // Play is 1, pause 2, next 3, previous 4, stop 5 and seek 6; only seek carries a position,
        // here 4200 ms, and the others send 0.
        assertEquals("[[1, 0], [2, 0], [3, 0], [4, 0], [5, 0], [6, 4200]]",
                Arrays.deepToString(NativeStandIn.commands.toArray()));
    }

    @Test
    public void setMetadataPublishesTitleArtistAlbumAndOnlyAPositiveDuration() {
        MediaBridge.install(activity);
        MediaBridge.setMetadata(activity, "Title", "Artist", "Album", 5000);
        MediaMetadata metadata = kept().metadata;
        assertEquals("Title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Album", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(5000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        MediaBridge.setMetadata(activity, "Title", "Artist", "Album", 0);
        // A duration of 0 leaves the key out rather than publishing 0.
        assertFalse(kept().metadata.containsKey(MediaMetadata.METADATA_KEY_DURATION));
    }

    @Test
    public void setPlaybackStateReportsPlayingOrPausedWithEveryControl() {
        MediaBridge.install(activity);
        MediaBridge.setPlaybackState(activity, true, 1500);
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertEquals(1500, state().getPosition());
        // Playing reports a speed of 1.
        assertEquals(1f, state().getPlaybackSpeed(), 0f);
        assertEquals(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SEEK_TO, state().getActions());
        MediaBridge.setPlaybackState(activity, false, 2000);
        // False gives paused, with the given position 2000 kept as is.
        assertEquals(PlaybackState.STATE_PAUSED, state().getState());
        assertEquals(2000, state().getPosition());
    }

    @Test
    public void clearStopsAtZeroAndKeepsSessionAndMetadata() {
        MediaBridge.install(activity);
        MediaBridge.setMetadata(activity, "Title", "Artist", "Album", 0);
        MediaBridge.setPlaybackState(activity, true, 1500);
        MediaBridge.clear(activity);
        // Clear reports stopped at 0 whatever the earlier position, here 1500.
        assertEquals(PlaybackState.STATE_STOPPED, state().getState());
        assertEquals(0, state().getPosition());
        // The session stays active and its metadata stays as set, so only the playback state
        // changes.
        assertTrue(session().isActive());
        assertEquals("Title", kept().metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    }
}
