/*
 * Builds a ProgressDialog with a message that back and outside taps can't cancel; the caller must
 * show and dismiss it.
 */
package com.jalsaria.meetingnotes.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogManager {
    /**创建(不显示)一个带提示文字的加载框*/
    public static ProgressDialog getProgressDialog(Context context, String text) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        return dialog;
    }
}
