package org.quatelor.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptShadows.Keyboard.class)
public class BridgeTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Bridge keeps its editor in a static field, so without this an editor from the previous
        // test's activity would still count as installed.
        ReflectionHelpers.setStaticField(Bridge.class, "imeEditor", null);
        // Clears what native received in earlier tests, so asserts see only this test's calls.
        NativeStandIn.reset();
        // As on a touch screen: out of touch mode, clearing focus hands it to the editor again.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ViewGroup content() {
        // The frame that holds the activity's own views; Bridge's editor is expected to be its
        // only child.
        return activity.findViewById(android.R.id.content);
    }

    private KeptShadows.Keyboard keyboard() {
        // The shadow of this activity's input method manager; the cast holds only because @Config
        // registers KeptShadows.Keyboard.
        return Shadow.extract(activity.getSystemService(InputMethodManager.class));
    }

    /** Installs the editor and returns the InputConnection that a keyboard gets from it. */
    private BaseInputConnection installed() {
        Bridge.install(activity);
        // The editor is child 0 because install adds exactly one view to an empty content frame.
        return (BaseInputConnection) content().getChildAt(0)
                .onCreateInputConnection(new EditorInfo());
    }

    private static void sent(String text, int cursor) {
        // Text and cursor are joined into one string so a failure shows both values at once.
        assertEquals(text + " @" + cursor, NativeStandIn.text + " @" + NativeStandIn.cursor);
        // Nulling the text makes the next check fail with "null" if no edit was sent, instead of
        // passing on the old value.
        NativeStandIn.text = null;
    }

    @Test
    public void installAddsOneHiddenFocusableEditor() {
        Bridge.install(activity);
        // A second install on the same activity must not add a second editor.
        Bridge.install(activity);
        assertEquals(1, content().getChildCount());
        View editor = content().getChildAt(0);
        // Zero alpha hides the editor while it can still take focus and receive the keyboard.
        assertEquals(0f, editor.getAlpha(), 0f);
        assertTrue(editor.isFocusable() && editor.isFocusableInTouchMode());
        assertEquals(1, editor.getLayoutParams().width);
        assertEquals(1, editor.getLayoutParams().height);
        // An activity made anew, as on rotation, gets an editor of its own.
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge.install(recreated);
        assertEquals(1, ((ViewGroup) recreated.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void callsBeforeInstallDoNothing() {
        Bridge.setImeVisible(activity, true);
        Bridge.setImeText(activity, "abc", 1);
        assertEquals(0, content().getChildCount());
        // With no editor, the keyboard is neither shown nor restarted.
        assertFalse(keyboard().isSoftInputVisible());
        assertEquals(0, keyboard().restarts);
    }

    @Test
    public void setImeVisibleFocusesAndShowsThenClearsAndHides() {
        Bridge.install(activity);
        View editor = content().getChildAt(0);
        Bridge.setImeVisible(activity, true);
        // Showing must move focus to the editor, since the keyboard types into the focused view.
        assertSame(editor, activity.getWindow().getCurrentFocus());
        assertTrue(keyboard().isSoftInputVisible());
        Bridge.setImeVisible(activity, false);
        assertFalse(editor.isFocused());
        assertFalse(keyboard().isSoftInputVisible());
    }

    @Test
    public void setImeTextReplacesBufferWithoutEchoAndRestartsKeyboard() {
        BaseInputConnection connection = installed();
        connection.commitText("old text", 1);
        // Drops the echo of the commit, so the null check below sees only what setImeText itself
        // sends.
        NativeStandIn.text = null;
        Bridge.setImeText(activity, "abc", 2);
        assertEquals("abc", connection.getEditable().toString());
        assertEquals(2, Selection.getSelectionStart(connection.getEditable()));
        // Text set from native is not sent back to native.
        assertNull(NativeStandIn.text);
        // Exactly one restart, from setImeText; the commit above does not restart the keyboard.
        assertEquals(1, keyboard().restarts);
    }

    @Test
    public void setImeTextClampsCursorIntoText() {
        BaseInputConnection connection = installed();
        // Cursor 9 lies past the three characters and is clamped to 3; below, -1 is clamped to 0.
        Bridge.setImeText(activity, "abc", 9);
        assertEquals(3, Selection.getSelectionStart(connection.getEditable()));
        Bridge.setImeText(activity, "abc", -1);
        assertEquals(0, Selection.getSelectionStart(connection.getEditable()));
    }

    @Test
    public void eachKeyboardEditSendsBufferAndCursorToNative() {
        BaseInputConnection connection = installed();
        connection.commitText("hello", 1);
        // commitText with new cursor position 1 places the cursor after the text, at 5; in the
        // selection the two -1 values mean there is no composing region.
        sent("hello", 5);
        assertArrayEquals(new int[] {5, 5, -1, -1}, keyboard().selection);
        connection.setComposingText("xy", 1);
        sent("helloxy", 7);
        // The composing "xy" spans 5 to 7, and the cursor sits after it at 7.
        assertArrayEquals(new int[] {7, 7, 5, 7}, keyboard().selection);
        connection.setComposingRegion(0, 5);
        // An edit that changes neither text nor cursor is still sent to native.
        sent("helloxy", 7);
        connection.finishComposingText();
        sent("helloxy", 7);
        // Deletes the two characters before the cursor, "xy", leaving "hello" with cursor 5.
        connection.deleteSurroundingText(2, 0);
        sent("hello", 5);
        connection.deleteSurroundingTextInCodePoints(1, 0);
        sent("hell", 4);
        connection.setSelection(1, 3);
        // With the range 1 to 3 selected, native gets the start, 1, not the end.
        sent("hell", 1);
        // With no selection the buffer reports -1, which native must not receive.
        Selection.removeSelection(connection.getEditable());
        connection.finishComposingText();
        sent("hell", 0);
    }

    @Test
    public void enterKeyDownAndEditorActionsReachNativeButKeyUpAndOtherKeysDoNot() {
        BaseInputConnection connection = installed();
        assertTrue(connection.sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(1, NativeStandIn.enters);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(1, NativeStandIn.enters);
        assertTrue(connection.performEditorAction(EditorInfo.IME_ACTION_GO));
        // An editor action such as GO counts as an Enter and returns true, like the handled
        // key-down.
        assertEquals(2, NativeStandIn.enters);
    }

    @Test
    public void setKeepScreenOnTogglesDecorView() {
        View decor = activity.getWindow().getDecorView();
        // Keep-screen-on is set on the decor view, so it applies to the whole window.
        Bridge.setKeepScreenOn(activity, true);
        assertTrue(decor.getKeepScreenOn());
        Bridge.setKeepScreenOn(activity, false);
        assertFalse(decor.getKeepScreenOn());
    }
}
