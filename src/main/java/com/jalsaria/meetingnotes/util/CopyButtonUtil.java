/*
 * Copies a fixed string to the system clipboard and shows a success toast. The context and text
 * are set at construction, and each call to init copies the text again.
 */
package com.jalsaria.meetingnotes.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;

public class CopyButtonUtil {
    private final Context context;
    private final String text;

    public CopyButtonUtil(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    /**把文字放到剪贴板*/
    public void init() {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        ToastUtils.showShort("复制成功");
    }
}
