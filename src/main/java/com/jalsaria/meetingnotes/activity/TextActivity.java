/*
 * Base for pages that show one fixed title and body. Subclasses pass two string resource ids to
 * the constructor, then onCreate inflates the shared text layout and fills both views from them.
 * The back icon simply finishes the page.
 */
package com.jalsaria.meetingnotes.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;

/**
 * 只显示一段文字的页面：用户协议、隐私政策、关于我们、帮助
 */
public abstract class TextActivity extends BaseActivity {

    /**
     * String resource ids fixed at construction, since the system creates each subclass through
     * its no-argument constructor.
     */
    private final int titleRes;
    private final int contentRes;

    protected TextActivity(int titleRes, int contentRes) {
        this.titleRes = titleRes;
        this.contentRes = contentRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        initView();
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(titleRes);
        ((TextView) findViewById(R.id.tv_content)).setText(contentRes);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
