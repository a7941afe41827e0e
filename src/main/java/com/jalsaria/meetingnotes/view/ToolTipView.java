/*
 * Wraps a styled TextView in a PopupWindow that drops down below an anchor view. Builder collects
 * the context, the anchor and a ToolTip, and build creates the popup at once, while show displays
 * it later. A tap on the text, or a touch outside, dismisses it.
 */
package com.jalsaria.meetingnotes.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 锚在某个控件下方的提示气泡，点一下就消失
 */
public class ToolTipView {
    private final PopupWindow popup;
    private final View anchor;

    private ToolTipView(Builder builder) {
        anchor = builder.anchor;
        TextView tv = new TextView(builder.context);
        tv.setText(builder.toolTip.text);
        // The size is applied as raw pixels, so it is not scaled for screen density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, builder.toolTip.textSize);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.parseColor("#CC333333"));
        tv.setPadding(20, 12, 20, 12);
        // The popup sizes itself to wrap the text.
        popup = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        tv.setOnClickListener(v -> popup.dismiss());
    }

    /**锚点控件显示到窗口上之后再弹出*/
    public void show() {
        // Posting defers the popup until the anchor has had a layout pass. If the anchor has no
        // window by then, the tooltip is skipped without error.
        anchor.post(() -> {
            if (anchor.getWindowToken() != null) {
                popup.showAsDropDown(anchor);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private ToolTip toolTip;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder withToolTip(ToolTip toolTip) {
            this.toolTip = toolTip;
            return this;
        }

        public ToolTipView build() {
            return new ToolTipView(this);
        }
    }
}
