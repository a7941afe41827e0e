/*
 * Immutable tooltip text and text size, built through Builder. The size defaults to 14, and
 * ToolTipView applies it in pixels.
 */
package com.jalsaria.meetingnotes.view;

/**
 * 提示气泡的文字和字号
 */
public class ToolTip {
    final String text;
    final int textSize;

    private ToolTip(Builder builder) {
        text = builder.text;
        textSize = builder.textSize;
    }

    public static class Builder {
        private String text;
        private int textSize = 14;

        public Builder withText(String text) {
            this.text = text;
            return this;
        }

        public Builder withTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
