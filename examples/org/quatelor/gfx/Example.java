/*
 * Example: drives Bridge and MediaBridge on an Activity the way the app's native code does, and
 * prints at each step what the stand-in for that native code (stubs/) received.
 * Run it with: mvn -q test -Dtest=Example
 */
package org.quatelor.gfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window and a
        // content frame for Bridge to add its editor to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Install comes first: per BridgeTest, Bridge calls made before it do nothing.
        Bridge.install(activity);
        Bridge.setKeepScreenOn(activity, true);
        System.out.println("screen kept on: "
                + activity.getWindow().getDecorView().getKeepScreenOn());
        Bridge.setImeText(activity, "Hello", 5);
        // Showing the keyboard also focuses the editor, which is why getCurrentFocus below returns
        // the editor rather than null.
        Bridge.setImeVisible(activity, true);
        System.out.println("text set from native, echoed back: " + NativeStandIn.text);

        // The keyboard types through the InputConnection of the focused editor.
        InputConnection keyboard =
                activity.getWindow().getCurrentFocus().onCreateInputConnection(new EditorInfo());
        // With "Hello" in the buffer and the cursor at 5, this inserts at the cursor, so native
        // gets "Hello world" with cursor 11.
        keyboard.commitText(" world", 1);
        printText("typed");
        // Only the one character before the cursor goes, leaving "Hello worl" with cursor 10.
        keyboard.deleteSurroundingText(1, 0);
        printText("deleted");
        // Only the key-down reaches native, so the count printed below is 1, not 2.
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        System.out.println("Enter pressed, native got " + NativeStandIn.enters + " Enter");

        MediaBridge.install(activity);
        // The duration is in milliseconds: 180000 is three minutes.
        MediaBridge.setMetadata(activity, "Title", "Artist", "Album", 180_000);
        MediaBridge.setPlaybackState(activity, true, 0);
        // Robolectric has no media session service: call the session as that service does.
        Object session = ReflectionHelpers.getStaticField(MediaBridge.class, "session");
        ISessionCallback service = ReflectionHelpers.getField(session, "mCbStub");
        // Per MediaBridgeTest's mapping, these three calls arrive in order as command 1 at 0 ms,
        // command 6 at 42000 ms and command 3 at 0 ms.
        service.onPlay("example", 0, 0);
        service.onSeekTo("example", 0, 0, 42_000);
        service.onNext("example", 0, 0);
        // The session's callbacks run as messages on the main looper, so commands stays empty
        // until the looper is idled through them.
        shadowOf(Looper.getMainLooper()).idle();
        for (long[] command : NativeStandIn.commands) {
            System.out.println("native got command " + command[0] + " at " + command[1] + " ms");
        }
        // Clear leaves the session active but sets its state to stopped at position 0, which is
        // what the line below prints.
        MediaBridge.clear(activity);
        Object state = ReflectionHelpers.getField(session, "mPlaybackState");
        System.out.println("cleared: " + state);
    }

    private static void printText(String edit) {
        System.out.println(edit + ", native got \"" + NativeStandIn.text + "\" with cursor "
                + NativeStandIn.cursor);
    }
}
