/*
 * Signs a user in either with a phone number plus an SMS code or with an account plus a password.
 * A radio group picks the mode and swaps which input fields are shown. Clicks go through onClick,
 * which checks the number, then the chosen credential, then the agreement checkbox, before
 * starting one of two login requests. Each request is watched by an HttpObserver. A reply carrying
 * userinfo is stored in BaseApplication's static fields and, through SpUtils, as JSON plus token;
 * MainActivity then opens and this screen finishes.
 */
package com.jalsaria.meetingnotes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.RegistParams;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.NetWorkUtil;
import com.jalsaria.meetingnotes.util.SpUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText et_number, et_captcha, et_pwd;
    private Button bt_login;
    private RadioGroup rg;
    private RadioButton rb_captcha, rb_pwd;
    /**
     * Mirrors the agreement checkbox and starts false, so login is refused until the box is ticked
     * and while it stays ticked.
     */
    private boolean isCheckedAgree;
    private TextView tv_getcaptcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();

        // Runs after initView so the captcha link and login button handed to the base class are
        // already bound; before it, both fields would still be null.
        initTimer(tv_getcaptcha, bt_login);
    }


    @Override
    protected void initView() {
        et_number = findViewById(R.id.et_number);
        et_captcha = findViewById(R.id.et_captcha);
        et_pwd = findViewById(R.id.et_pwd);
        tv_getcaptcha = findViewById(R.id.tv_getcaptcha);
        tv_getcaptcha.setOnClickListener(this);

        bt_login = findViewById(R.id.bt_login);
        bt_login.setOnClickListener(this);
        findViewById(R.id.bt_regist).setOnClickListener(this);

        rg = findViewById(R.id.rg);
        rb_captcha = findViewById(R.id.rb_captcha);
        rb_pwd = findViewById(R.id.rb_pwd);

        rg.setOnCheckedChangeListener(this);

        // Pre-fills the number saved by the last successful password login and puts the cursor
        // after it. The saved password is restored too, but a password login overwrites that key
        // with an empty string.
        et_number.setText(SpUtils.getString(this,"mobile",""));
        et_number.setSelection(et_number.length());
        et_pwd.setText(SpUtils.getString(this,"pwd",""));

        TextView tv_versionCode = findViewById(R.id.tv_versionCode);
        tv_versionCode.setText("v." + NetWorkUtil.getCurrentVersionCode(this));

        CheckBox cb = findViewById(R.id.cb);
        TextView tv_privacy = findViewById(R.id.tv_privacy);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The clickable ranges below are fixed character offsets into this layout text, so
        // changing the string resource means changing them too; a text shorter than 13 characters
        // makes setSpan throw.
        String s = tv_privacy.getText().toString();
        builder.append(s);
        ClickableSpan spanAgreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this,UserAgreementActivity.class);
                startActivity(intent);
            }
        };

        ClickableSpan spanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this,PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        };

        // Characters 0 to 5 open the user agreement and 7 to 12 open the privacy policy; end
        // indexes are exclusive, so character 6 between them is not clickable.
        builder.setSpan(spanAgreement,0,6,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(spanPrivacy,7,13,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_privacy.setText(builder);

        // Without LinkMovementMethod the TextView would draw the spans but ignore taps on them.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckedAgree = isChecked;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_regist:
                startActivity(new Intent(this, RegistActivity.class));
                break;
            case R.id.tv_getcaptcha:
                sendCaptcha(et_number, bt_login, "mobilelogin");
                break;
            case R.id.bt_login:
                String phoneNumber = et_number.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.showShort("手机号不能为空");
                    return;
                }

                // The checked radio button, not field visibility, picks the path, and only that
                // path's field is read. Checks run in the order number, credential, agreement; the
                // first failure shows its toast and returns, so one tap reports at most one
                // problem.
                if (rb_captcha.isChecked()) {
                    String captcha = et_captcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtils.showShort("手机验证码不能为空");
                        return;
                    }
                    if (!isCheckedAgree){
                        ToastUtils.showShort("请勾选同意'用户协议'和'隐私政策'");
                        return;
                    }
                    loginFromCaptcha();
                } else {
                    String pwd = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(pwd)) {
                        ToastUtils.showShort("密码不能为空");
                        return;
                    }
                    if (!isCheckedAgree){
                        ToastUtils.showShort("请勾选同意'用户协议'和'隐私政策'");
                        return;
                    }
                    loginFromPwd();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sends the typed number as account together with the password. On success it remembers the
     * number for pre-filling and blanks the stored password, then saves the session the same way
     * loginFromCaptcha does.
     */
    private void loginFromPwd() {
        RegistParams params = new RegistParams();
        params.account = et_number.getText().toString();
        params.password = et_pwd.getText().toString();

        HttpFactory.getSingleAppHttpService().loginFromPwd(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(this,"正在进行登录..."){
                    @Override
                    public void onSuccess(UserData userData) {
                        // A reply without userinfo counts as a failed login even though the
                        // request itself succeeded.
                        if (userData.userinfo != null) {
                            SpUtils.putString(LoginActivity.this,"mobile",params.account);
                            // 不保存明文密码，并清除以前保存的密码
                            SpUtils.putString(LoginActivity.this,"pwd","");

                            // Both the static in-memory copies and the stored JSON and token are
                            // written, so the session exists in memory and in storage.
                            BaseApplication.userinfo = userData.userinfo;
                            BaseApplication.token = userData.userinfo.token;
                            SpUtils.putString(LoginActivity.this,"userInfo"
                                    ,new Gson().toJson(BaseApplication.userinfo));
                            SpUtils.putString(LoginActivity.this,"token", BaseApplication.token);

                            ToastUtils.showShort("恭喜你,登录成功");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Finishing removes the login screen, so going back from MainActivity
                            // does not return here.
                            finish();
                        } else {
                            ToastUtils.showShort("登录失败");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        // Only defers to HttpObserver's default failure handling.
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Sends the number as mobile with the SMS code; unlike the password path, it does not save the
     * number for pre-filling.
     */
    private void loginFromCaptcha() {
        RegistParams params = new RegistParams();
        params.mobile = et_number.getText().toString();
        params.captcha = et_captcha.getText().toString();

        HttpFactory.getSingleAppHttpService().loginFromCaptcha(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(this,"正在进行登录...") {
                    @Override
                    public void onSuccess(UserData userData) {
                        if (userData.userinfo != null) {

                            BaseApplication.userinfo = userData.userinfo;
                            BaseApplication.token = userData.userinfo.token;
                            SpUtils.putString(LoginActivity.this,"userInfo"
                                    ,new Gson().toJson(BaseApplication.userinfo));
                            SpUtils.putString(LoginActivity.this,"token", BaseApplication.token);

                            ToastUtils.showShort("恭喜你,登录成功");
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            ToastUtils.showShort("登录失败");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_captcha:
                et_captcha.setVisibility(View.VISIBLE);
                tv_getcaptcha.setVisibility(View.VISIBLE);
                et_pwd.setVisibility(View.GONE);
                break;
            case R.id.rb_pwd:
                et_captcha.setVisibility(View.GONE);
                tv_getcaptcha.setVisibility(View.GONE);
                et_pwd.setVisibility(View.VISIBLE);
                break;
            default:break;
        }
    }
}
