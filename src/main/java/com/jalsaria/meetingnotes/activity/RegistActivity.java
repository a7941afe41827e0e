/*
 * Registration screen that collects a phone number, an SMS code, a password and an optional
 * referrer code, and requires the agreement checkbox to be ticked. The BaseActivity helpers do
 * part of the work: initTimer is given the captcha text and the register button, and sendCaptcha
 * requests a code tagged "register". A successful register call stores the returned token in
 * BaseApplication.token and closes the screen.
 */
package com.jalsaria.meetingnotes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.RegistParams;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_regist;
    private EditText et_number;
    private EditText et_captcha;
    private EditText et_pwd;
    private EditText et_referrer;
    private TextView tv_getcaptcha;
    /**
     * Mirrors the checkbox. It starts false, so the user must tick the box before registering.
     */
    private boolean isCheckedAgree;//是否同意协议
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initView();
        // Must run after initView, so that tv_getcaptcha and bt_regist are already found.
        initTimer(tv_getcaptcha, bt_regist);
    }

    @Override
    protected void initView() {
        et_number = findViewById(R.id.et_number);
        et_captcha = findViewById(R.id.et_captcha);
        et_pwd = findViewById(R.id.et_pwd);
        et_referrer = findViewById(R.id.et_referrer);
        tv_getcaptcha = findViewById(R.id.tv_getcaptcha);
        tv_getcaptcha.setOnClickListener(this);
        bt_regist = findViewById(R.id.bt_regist);
        bt_regist.setOnClickListener(this);

        CheckBox cb = findViewById(R.id.cb);
        TextView tv_privacy = findViewById(R.id.tv_privacy);
        //将“用户协议”和“隐私政策”设置为可点击
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // Copies the layout text into a builder so that parts of it can carry click spans.
        spannable.append(tv_privacy.getText().toString());
        ClickableSpan spanAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 在此处理点击事件
                startActivity(new Intent(RegistActivity.this,UserAgreementActivity.class));
            }
        };
        ClickableSpan spanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 在此处理点击事件
                startActivity(new Intent(RegistActivity.this,PrivacyPolicyActivity.class));
            }
        };
        // 设置点击事件
        // 设置样式和点击事件的范围
        spannable.setSpan(spanAgreement, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The spans use fixed character offsets: 0–6 opens the user agreement and 7–13 the privacy
        // policy. The layout text must keep those words at those positions, and setSpan throws if
        // the text is shorter than 13 characters.
        spannable.setSpan(spanPrivacy, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 将修改后的文本设置给 TextView
        tv_privacy.setText(spannable);

        // Without LinkMovementMethod the ClickableSpans never receive taps.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RegistActivity.this.isCheckedAgree=isChecked;
            }
        });

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getcaptcha:
                sendCaptcha(et_number, bt_regist,"register");
                break;
            case R.id.bt_regist:
                // The checks run in order and stop at the first failure. They test emptiness only,
                // without trimming, so a field holding only spaces passes.
                if (TextUtils.isEmpty(et_number.getText().toString())) {
                    ToastUtils.showShort("手机号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(et_captcha.getText().toString())) {
                    ToastUtils.showShort("手机验证码不能为空");
                    return;
                }
                if (TextUtils.isEmpty(et_pwd.getText().toString())) {
                    ToastUtils.showShort("密码不能为空");
                    return;
                }
                if (!isCheckedAgree){
                    ToastUtils.showShort("请勾选同意'用户协议'和'隐私政策'");
                    return;
                }
                regist();
                break;
        }
    }

    /**
     * Sends the raw, untrimmed field values, so an empty referrer goes out as an empty string.
     * Success requires userinfo in the response, and its token becomes the app-wide token before
     * the screen finishes. Any other response shows a toast and leaves the screen open.
     */
    private void regist() {
        RegistParams registParams=new RegistParams();
        registParams.mobile=et_number.getText().toString();
        registParams.code=et_captcha.getText().toString();
        registParams.password=et_pwd.getText().toString();
        registParams.share_code=et_referrer.getText().toString();
        HttpFactory.getSingleAppHttpService().register(registParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(RegistActivity.this,"正在进行注册...") {
                    @Override
                    public void onSuccess(UserData response) {

                        if (response.userinfo!=null){
                            BaseApplication.token = response.userinfo.token;
                            ToastUtils.showShort("恭喜你,注册成功");
                            finish();
                        }else {
                            ToastUtils.showShort("注册失败");
                        }

                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {
                        super.onFailure(errorCode, errorMessage);
                    }
                });
    }

}
