/*
 * Stops an EditText from offering selection, copy and paste. Long press is turned off, and both
 * the selection and insertion action mode callbacks refuse to create their menus.
 */
package com.jalsaria.meetingnotes.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class NoCopyUtil {
    /**禁止长按选择、复制和粘贴*/
    public static void disableCopyAndPaste(EditText editText) {
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        ActionMode.Callback noMenu = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false here cancels the action mode, so no toolbar appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setCustomSelectionActionModeCallback(noMenu);
        // The insertion callback covers the paste popup shown from the cursor handle.
        editText.setCustomInsertionActionModeCallback(noMenu);
    }
}
