/*
 * Collects a phone number, a name and feedback text, and posts them to the app's HTTP service as a
 * FeedBackInfo. onCreate sets the layout and calls initView, which fills the phone field from
 * BaseApplication.userinfo when that is set and gives all three fields smaller hints. onClick
 * routes the back and submit buttons. submit builds the request only after all three fields pass
 * their checks, and it closes the screen only when the server returns a non-null body.
 */
package com.jalsaria.meetingnotes.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.FeedBackInfo;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;

/**
 * 意见反馈或建议的提交
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_phone;//手机号
    private EditText et_name;//姓名
    private EditText et_content;//反馈内容
    /**初始化界面控件*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    /**初始化界面控件*/
    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        et_phone = findViewById(R.id.et_phone);
        // When no user info is held, the phone field starts empty and the user types it.
        if(BaseApplication.userinfo != null){
            et_phone.setText(BaseApplication.userinfo.mobile);
            // Puts the cursor after the filled-in number, so typing appends rather than inserting
            // at the start.
            et_phone.setSelection(et_phone.length());
        }
        et_name = findViewById(R.id.et_name);
        et_content = findViewById(R.id.et_content);
        setHintSize(et_phone,"请输入您的手机号");
        setHintSize(et_name,"请输入您的姓名");
        setHintSize(et_content,"请输入您要反馈的内容(10字~500字)~~");
        findViewById(R.id.bt_submit).setOnClickListener(this);
    }

    //设置提示文字大小
    private void setHintSize(EditText editText,String text){
        SpannableString ss = new SpannableString(text);//定义hint的值
        // The span is applied to the hint text only, so the 14dp size affects the hint and not the
        // text the user types.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);//设置字体大小 true表示单位是dp
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(new SpannedString(ss));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_back:
                finish();
                break;

            case R.id.bt_submit:
                submit();
                break;

        }
    }

    /**保存意见反馈信息*/
    private void submit() {
        // The checks run in order and the first one to fail shows its toast and returns, so only
        // one message shows at a time; trim makes a field of only spaces count as empty.
        if(TextUtils.isEmpty(et_phone.getText().toString().trim())){
            ToastUtils.showShort("手机号不能为空哦!");
            return;
        }

        if(TextUtils.isEmpty(et_name.getText().toString().trim())){
            ToastUtils.showShort("姓名不能为空哦!");
            return;
        }

        if(TextUtils.isEmpty(et_content.getText().toString().trim())){
            ToastUtils.showShort("您还没填写反馈内容哦!");
            return;
        }
        FeedBackInfo feedBackInfo = new FeedBackInfo();
        feedBackInfo.phone = et_phone.getText().toString().trim();
        feedBackInfo.username = et_name.getText().toString().trim();
        feedBackInfo.comment = et_content.getText().toString().trim();
        // The request passes through RxUtils.applySchedulers before it is subscribed, and
        // HttpObserver is given the activity and a progress message to show while the upload runs.
        HttpFactory.getSingleAppHttpService()
                .feedBack(feedBackInfo)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<FeedBackInfo>(FeedbackActivity.this,"正在上传意见反馈信息...") {
                    @Override
                    public void onSuccess(FeedBackInfo response) {
                        // A null body leaves the screen open and shows no toast.
                        if(response != null){
                            ToastUtils.showShort("意见反馈信息已上传服务器");
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        // Failure handling is left to HttpObserver's own onFailure.
                        super.onFailure(code, msg);
                    }
                });
    }
}
