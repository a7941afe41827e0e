/*
 * Shared base for the app's screens, holding a resend countdown for SMS captcha buttons, sharing a
 * file through a filtered chooser, and network calls for VIP status, ad records and the storage
 * permission. The countdown is built by initTimer, started by sendCaptcha after a successful
 * request, and paused and resumed by the lifecycle callbacks. The field counter is shared across
 * these: 60 means idle, and any lower value means a countdown is running. Network calls go through
 * HttpFactory's service, are scheduled by RxUtils.applySchedulers, and report back through
 * HttpObserver subclasses.
 */
package com.jalsaria.meetingnotes.base;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.entity.CodeInfo;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.interfaces.CallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Seconds left in the resend countdown, decremented once per tick and reset to 60 in onFinish,
     * so "counter < 60" is the test for a running countdown.
     */
    protected int counter = 60;
    /**
     * Stays null until initTimer runs, which sendCaptcha, onResume and onPause rely on whenever
     * counter drops below 60.
     */
    protected CountDownTimer timer;

    protected abstract void initView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Empty hook that subclasses may override, and nothing here calls it.
     */
    protected void initData() {

    }

    protected void initTimer(final TextView tv_getcaptcha, final Button button) {
        // The duration is read from counter at construction time, so with counter at 60 this is 60
        // seconds with a tick each second.
        timer = new CountDownTimer(counter * 1000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // After onResume restarts the timer, the countdown ends when counter reaches 0.
                if (counter <= 0) {
                    cancel();
                    onFinish();
                    return;
                }
                // Each tick greys the label and shows the value after the decrement, so the first
                // tick after a start shows 59.
                tv_getcaptcha.setTextColor(Color.LTGRAY);
                tv_getcaptcha.setText(String.format("重新获取(%d秒)", --counter));
            }

            @Override
            public void onFinish() {
                tv_getcaptcha.setTextColor(getColor(R.color.main_color));
                tv_getcaptcha.setText("获取验证码");
                // Resetting to 60 marks the countdown idle again, which lets sendCaptcha send
                // again and keeps the lifecycle callbacks from starting or cancelling it.
                counter = 60;
                button.setEnabled(true);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start() restarts the timer from its full length while counter keeps its value, so
        // resuming at 45 goes on counting down from 44 until onTick sees 0.
        if (counter < 60) {
            timer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling while paused stops the label from updating off screen, and counter keeps its
        // value so onResume can go on from it.
        if (counter < 60) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers screens that never called initTimer.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Checks that the number is non-empty and exactly 11 characters, then ignores the call while a
     * countdown is running.
     */
    public void sendCaptcha(final EditText phone, final Button button, final String event) {
        String mobile = phone.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            ToastUtils.showShort("手机号不能为空");
            return;
        }
        if (mobile.length() != 11) {
            ToastUtils.showShort("手机号格式错误");
            return;
        }
        if (counter < 60) {
            return;
        }
        // The button stays disabled only while the request is in flight, and both callbacks enable
        // it again.
        button.setEnabled(false);
        Map<String, String> map = new HashMap<>();
        map.put("mobile", phone.getText().toString());
        map.put("event", event);

        HttpFactory.getSingleAppHttpService().sendCaptcha(map)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(BaseActivity.this, "正在获取验证码...") {
                    @Override
                    public void onSuccess(String s) {
                        button.setEnabled(true);
                        // Requires initTimer to have been called first, since the countdown begins
                        // only after the server accepts the request.
                        BaseActivity.this.timer.start();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        button.setEnabled(true);
                    }
                });
    }

    public void shareFile(String filePath) {
        Uri uri = Uri.parse("file://" + filePath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setData(uri);
        intent.setType("*/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager packageManager = getPackageManager();
        // Lists every activity that can handle ACTION_SEND for any MIME type, and bails out with a
        // toast if none exist.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.isEmpty()) {
            Toast.makeText(this, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }

        List<LabeledIntent> shareIntentList = new ArrayList<>();

        for (ResolveInfo resolveInfo : list) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Keeps only targets whose package name contains one of the two listed strings, and
            // drops any whose label contains the excluded text.
            if (activityInfo.packageName.contains("com.tencent.mm") || activityInfo.packageName.contains("com.tencent.mobileqq")) {
                if (!resolveInfo.loadLabel(packageManager).toString().contains("QQ收藏")) {
                    Intent intentSend = new Intent();
                    intentSend.setAction(Intent.ACTION_SEND);
                    intentSend.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    intentSend.putExtra(Intent.EXTRA_STREAM, uri);
                    intentSend.setType("*/*");
                    shareIntentList.add(new LabeledIntent(intentSend, activityInfo.packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            }
        }
        if (shareIntentList.size() <= 0) {
            Toast.makeText(this, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }

        // The last collected intent becomes the chooser's main target and the rest go in
        // EXTRA_INITIAL_INTENTS, so with three matches the third is the main one and the first two
        // are shown beside it.
        Intent receiver = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), "选择发送");
        if (receiver == null) {
            return;
        }
        receiver.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new LabeledIntent[shareIntentList.size()]));
        startActivity(receiver);
    }

    public void checkVip(final CallBack callBack) {
        HttpFactory.getSingleAppHttpService().getVipCenter()
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(BaseActivity.this, "正在获取信息...") {
                    @Override
                    public void onSuccess(UserData userInfo) {
                        // When userinfo is null the callback is never invoked, so callers get
                        // neither true nor false.
                        if (userInfo.userinfo != null) {
                            //会员等级不为零则为会员
                            if (userInfo.userinfo.viplevel != 0) {
                                if (callBack != null) {
                                    callBack.isVip(true);
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.isVip(false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Sends the type to the server as a record and ignores the reply on success, while failures go
     * to HttpObserver's default handling.
     */
    public void addAdvert(String type) {
        CodeInfo codeInfo = new CodeInfo();
        codeInfo.type = type;
        HttpFactory.getSingleAppHttpService().addAdvertUrl(codeInfo)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(BaseActivity.this, "正在添加广告记录...") {
                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    public void requestPermissions() {
        try {
            // Runtime permission requests exist only from API 23, and the result arrives in
            // onRequestPermissionsResult with request code 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
