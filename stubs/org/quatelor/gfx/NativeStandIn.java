/*
 * Stand-in for the app's native code. On a device the toolkit's engine implements the JNI
 * functions behind Bridge's and MediaBridge's native methods; it cannot run here. Under
 * Robolectric these shadows (registered in src/test/resources/robolectric.properties) take those
 * calls instead and keep what they carry.
 */
package org.quatelor.gfx;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeStandIn {

    /** The last text and cursor from Bridge.nativeImeText; text is null until it is called. */
    public static String text;
    public static int cursor;
    /** How many times Bridge.nativeImeEnter was called. */
    public static int enters;
    /** Each MediaBridge.nativeCommand in order, as {cmd, positionMs}. */
    public static final List<long[]> commands = new ArrayList<>();

    private NativeStandIn() {
    }

    public static void reset() {
        text = null;
        cursor = 0;
        enters = 0;
        commands.clear();
    }

    @Implements(Bridge.class)
    public static class BridgeNative {
        @Implementation
        protected static void nativeImeText(String text, int cursor) {
            NativeStandIn.text = text;
            NativeStandIn.cursor = cursor;
        }

        @Implementation
        protected static void nativeImeEnter() {
            enters++;
        }
    }

    @Implements(MediaBridge.class)
    public static class MediaBridgeNative {
        @Implementation
        protected static void nativeCommand(int cmd, long positionMs) {
            commands.add(new long[] {cmd, positionMs});
        }
    }
}
