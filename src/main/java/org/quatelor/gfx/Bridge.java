/*
 * Connects the Android soft keyboard to native code through an invisible 1x1 view added to the
 * activity's content layout. Native code calls the static methods, which post their work to the UI
 * thread. ImeEditor hands the keyboard an ImeConnection whose edits each push the full text and
 * caret to nativeImeText, while Enter keys and editor actions go to nativeImeEnter. Text sent the
 * other way passes through syncFromNative, which sets a flag so it is not echoed back, then
 * restarts input so the keyboard rereads the buffer. setImeVisible and setImeText do nothing until
 * install has created the editor.
 */
package org.quatelor.gfx;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public final class Bridge {

    /**
     * The one editor shared by all static calls, read and written only inside runOnUiThread
     * lambdas; an install from a different activity replaces it.
     */
    private static ImeEditor imeEditor;

    private Bridge() {
    }

    /**
     * Receives the whole buffer and the selection start, which syncToNative clamps to at least 0.
     */
    private static native void nativeImeText(String text, int cursor);

    private static native void nativeImeEnter();

    public static void install(Activity activity) {
        activity.runOnUiThread(() -> {
            // This runs on the UI thread, so repeated installs on one activity add only one editor.
            if (imeEditor != null && imeEditor.getContext() == activity) return;
            View decor = activity.getWindow().getDecorView();
            ViewGroup content = decor.findViewById(android.R.id.content);
            // If the content frame is missing, no editor is made and later IME calls are ignored.
            if (content == null) return;
            imeEditor = new ImeEditor(activity);
            // A 1x1 size keeps the view in the layout so it can take focus; setAlpha(0) in the
            // constructor hides it.
            content.addView(imeEditor, new ViewGroup.LayoutParams(1, 1));
        });
    }

    public static void setImeVisible(Activity activity, boolean visible) {
        activity.runOnUiThread(() -> {
            if (imeEditor != null) imeEditor.setImeVisible(visible);
        });
    }

    /**
     * The cursor is clamped in replace to 0..text.length(), so cursor 10 with text "abc" puts the
     * caret at 3, and -2 puts it at 0.
     */
    public static void setImeText(Activity activity, String text, int cursor) {
        activity.runOnUiThread(() -> {
            if (imeEditor != null) imeEditor.syncFromNative(text, cursor);
        });
    }

    public static void setKeepScreenOn(Activity activity, boolean on) {
        activity.runOnUiThread(() -> {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                decor.setKeepScreenOn(on);
            }
        });
    }

    private static final class ImeEditor extends View {
        private final ImeConnection connection;
        // Set while text from native code is applied, so it is not echoed back
        private boolean applyingNative;

        ImeEditor(Context context) {
            super(context);
            connection = new ImeConnection(this);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Transparent rather than hidden, so the view can still hold focus and receive the
            // keyboard.
            setAlpha(0.0f);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            // NO_FULLSCREEN stops the keyboard from taking over the screen with its own extracted
            // text field.
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            // Reports the buffer's current selection so that, after restartInput, the keyboard
            // starts from the same caret the native text set.
            Editable current = connection.getEditable();
            if (current != null) {
                outAttrs.initialSelStart = Selection.getSelectionStart(current);
                outAttrs.initialSelEnd = Selection.getSelectionEnd(current);
            }
            return connection;
        }

        void setImeVisible(boolean visible) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                // showSoftInput acts on the view that has focus, so focus is requested first.
                requestFocus();
                imm.showSoftInput(this, 0);
            } else {
                clearFocus();
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }

        void syncFromNative(String text, int cursor) {
            applyingNative = true;
            try {
                connection.replace(text, cursor);
            } finally {
                applyingNative = false;
            }
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Restarting makes the keyboard drop its cached text and composing state and call
                // onCreateInputConnection again, which picks up the new buffer and selection.
                imm.restartInput(this);
            }
        }
    }

    /**
     * With the full-editor flag, the base class keeps its own Editable; each editing override lets
     * the base class apply the change, then reports the result through syncToNative and returns
     * the base result unchanged.
     */
    private static final class ImeConnection extends BaseInputConnection {
        private final ImeEditor editor;

        ImeConnection(ImeEditor editor) {
            super(editor, true);
            this.editor = editor;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            boolean changed = super.commitText(text, newCursorPosition);
            syncToNative();
            return changed;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            boolean changed = super.setComposingText(text, newCursorPosition);
            syncToNative();
            return changed;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            boolean changed = super.setComposingRegion(start, end);
            syncToNative();
            return changed;
        }

        @Override
        public boolean finishComposingText() {
            boolean changed = super.finishComposingText();
            syncToNative();
            return changed;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            boolean changed = super.deleteSurroundingText(beforeLength, afterLength);
            syncToNative();
            return changed;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            boolean changed = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            syncToNative();
            return changed;
        }

        @Override
        public boolean setSelection(int start, int end) {
            boolean changed = super.setSelection(start, end);
            syncToNative();
            return changed;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the ACTION_DOWN of Enter is consumed and forwarded; its ACTION_UP and all other
            // keys go to the base class.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                nativeImeEnter();
                return true;
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Every action code is treated as Enter, whichever action the keyboard sends.
            nativeImeEnter();
            return true;
        }

        private void syncToNative() {
            // Skipped while syncFromNative is applying text, so native code is not sent back what
            // it just set.
            if (editor.applyingNative) return;
            Editable current = getEditable();
            if (current == null) return;
            int selectionStart = Selection.getSelectionStart(current);
            // Math.max turns the -1 returned when there is no selection into 0.
            nativeImeText(current.toString(), Math.max(0, selectionStart));

            InputMethodManager imm = (InputMethodManager) editor.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // This view is not a TextView, so the keyboard must be told the new selection and
                // composing span here; -1 composing bounds mean no composing text.
                imm.updateSelection(editor,
                        Selection.getSelectionStart(current),
                        Selection.getSelectionEnd(current),
                        getComposingSpanStart(current),
                        getComposingSpanEnd(current));
            }
        }

        void replace(String text, int cursor) {
            Editable current = getEditable();
            if (current == null) return;
            beginBatchEdit();
            try {
                // Ends any composing span before the whole text is swapped; this goes through the
                // overridden finishComposingText, whose syncToNative is suppressed by
                // applyingNative.
                finishComposingText();
                // The whole buffer is replaced rather than diffed, so any in-progress composition
                // is lost.
                current.replace(0, current.length(), text);
                int safeCursor = Math.max(0, Math.min(cursor, text.length()));
                Selection.setSelection(current, safeCursor);
            } finally {
                endBatchEdit();
            }
        }
    }
}
