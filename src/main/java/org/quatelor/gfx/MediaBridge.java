/*
 * Publishes a MediaSession so system media controls and media buttons reach native code. install
 * creates the session on the UI thread; its callback maps each transport action to a CMD_ code
 * passed to nativeCommand, with a position only for seek. Native code then pushes track details
 * and play or pause state through setMetadata and setPlaybackState, and clear marks playback
 * stopped. These three do nothing before install and after the installing activity is destroyed,
 * when a lifecycle callback releases the session and clears the static field.
 */
package org.quatelor.gfx;

import android.app.Activity;
import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;

public final class MediaBridge {

    /**
     * These numbers are all nativeCommand receives to tell commands apart, so they must stay in
     * step with the native side.
     */
    static final int CMD_PLAY = 1;
    static final int CMD_PAUSE = 2;
    static final int CMD_NEXT = 3;
    static final int CMD_PREVIOUS = 4;
    static final int CMD_STOP = 5;
    static final int CMD_SEEK_TO = 6;

    /**
     * Used only on the UI thread; null before install and after the installing activity is
     * destroyed.
     */
    private static MediaSession session;

    private MediaBridge() {}

    private static native void nativeCommand(int cmd, long positionMs);

    public static void install(Activity activity) {
        activity.runOnUiThread(() -> {
            // A second install while a session exists is ignored, even from another activity.
            if (session != null) return;

            MediaSession s = new MediaSession(activity, "gfx");
            s.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { nativeCommand(CMD_PLAY, 0); }
                @Override public void onPause() { nativeCommand(CMD_PAUSE, 0); }
                @Override public void onSkipToNext() { nativeCommand(CMD_NEXT, 0); }
                @Override public void onSkipToPrevious() { nativeCommand(CMD_PREVIOUS, 0); }
                @Override public void onStop() { nativeCommand(CMD_STOP, 0); }
                @Override public void onSeekTo(long pos) { nativeCommand(CMD_SEEK_TO, pos); }
            });
            setFlagsCompat(s);
            // The session must be active for the system to route controls and media buttons to it.
            s.setActive(true);
            session = s;
            // The session holds the activity, so it is released when the activity is destroyed.
            activity.getApplication().registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {
                    // Lifecycle callbacks fire for every activity in the app, so only the activity
                    // that created this session releases it.
                    if (a != activity) return;
                    // Unregistering first means the callback runs once and no longer holds the
                    // activity or session afterwards.
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                    s.release();
                    session = null;
                }
            });
        });
    }

    public static void setMetadata(Activity activity, String title, String artist,
                                    String album, long durationMs) {
        activity.runOnUiThread(() -> {
            MediaSession s = session;
            if (s == null) return;
            MediaMetadata.Builder b = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
            // A duration of 0 or less is left out rather than published as a length.
            if (durationMs > 0) {
                b.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
            }
            s.setMetadata(b.build());
        });
    }

    public static void setPlaybackState(Activity activity, boolean playing, long positionMs) {
        activity.runOnUiThread(() -> {
            MediaSession s = session;
            if (s == null) return;
            // Only playing or paused is reported here; the stopped state comes only from clear.
            int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            // The action mask advertises the controls handled by the callback in install; with
            // speed 1.0 the system advances the shown position from positionMs on its own.
            PlaybackState ps = new PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SEEK_TO)
                .setState(state, positionMs, 1.0f)
                .build();
            s.setPlaybackState(ps);
        });
    }

    public static void clear(Activity activity) {
        activity.runOnUiThread(() -> {
            MediaSession s = session;
            if (s == null) return;
            // No actions are set, so the stopped state offers no controls until setPlaybackState
            // is called again; metadata is left as it was.
            s.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_STOPPED, 0, 1.0f)
                .build());
        });
    }

    /**
     * The flag constants are deprecated, so they are set in this helper to keep the suppression to
     * this one call.
     */
    @SuppressWarnings("deprecation")
    private static void setFlagsCompat(MediaSession s) {
        s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
            | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }
}
