/*
 * Robolectric shadows that replace chosen InputMethodManager and MediaSession methods so tests can
 * read what Bridge and MediaBridge passed to them. Each test class opts in through @Config(shadows
 * = ...), then reaches the shadow with Shadow.extract and reads its package-private fields
 * directly.
 */
package org.quatelor.gfx;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Shadows for the tests that keep what Robolectric, having no keyboard and no media session
 * service, drops: the keyboard's restarts and selection, and a session's tag, flags and metadata.
 */
public final class KeptShadows {

    private KeptShadows() {
    }

    @Implements(InputMethodManager.class)
    public static class Keyboard extends ShadowInputMethodManager {
        /**
         * Counts restartInput calls; the view argument is ignored.
         */
        int restarts;
        /** The last selection the keyboard was told: start, end, composing start, composing end. */
        int[] selection;

        @Implementation
        protected void restartInput(View view) {
            restarts++;
        }

        @Implementation
        protected void updateSelection(View view, int selStart, int selEnd,
                int candidatesStart, int candidatesEnd) {
            // A new array on each call, so it holds only the last selection; it stays null until
            // the first call.
            selection = new int[] {selStart, selEnd, candidatesStart, candidatesEnd};
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        String tag;
        int flags;
        MediaMetadata metadata;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            // Records the tag, then hands on to ShadowMediaSession so its own construction still
            // runs.
            this.tag = tag;
            super.__constructor__(context, tag);
        }

        @Implementation
        protected void setFlags(int flags) {
            // Records the flags and does nothing else with them.
            this.flags = flags;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Keeps only the last metadata set, replacing any earlier one.
            this.metadata = metadata;
        }
    }
}
