/*
 * Runs the launch flow: it asks for privacy consent once, checks for an app update, and then
 * routes to login or the main screen. Consent is kept in preferences under "isAgree"; only after
 * it is given does check() run NetWorkUtil.checkVersion through RxJava. An update opens a dialog
 * whose upgrade button opens a progress dialog and calls downloadApk, which first asks for storage
 * permission. downloadApk then streams the file to external storage and hands it to installApk.
 * The cancelUpdate flag links the cancel button to the download loop, and mSavePath must be set by
 * downloadApk before installApk can find the file.
 */
package com.jalsaria.meetingnotes.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.RegistParams;
import com.jalsaria.meetingnotes.entity.UpdateInfo;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.NetWorkUtil;
import com.jalsaria.meetingnotes.util.SpUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 启动页面
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Runs on the main looper, so the delayed runnable in enterLogin starts activities on the UI
     * thread.
     */
    Handler mHandler = new Handler();
    protected Dialog mDownloadDialog;
    /**
     * Set by the download dialog's cancel button and by caught download errors, read by the
     * download loop after each chunk; it is never reset, so one cancel stops any later download in
     * this activity.
     */
    protected boolean cancelUpdate = false;
    private String mobile;
    private String pwd;
    /**
     * Assigned only inside downloadApk and read by installApk, so installApk works only after a
     * download in this instance has set it.
     */
    private String mSavePath;
    private ProgressBar mProgress;
    private TextView tv_progress;
    private Dialog privacyDialog;
    /**
     * Stays null until the first permission request; once set, downloadApk skips the permission
     * check, so the retry from onRequestPermissionsResult downloads whatever the user answered.
     */
    private String requestedApkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The default of false means a first launch, or a launch after refusing, shows the consent
        // dialog instead of checking for updates.
        boolean isAgree = SpUtils.getBoolean(this, "isAgree", false);
        if (isAgree) {
            //启动检查更新
            check();
        } else {
            //展示弹窗
            showPrivacyDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog here keeps it from outliving the activity's window.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
    }

    /**
     * 隐私政策弹框
     */
    private void showPrivacyDialog() {
        privacyDialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_privacy, null);

        TextView tvPrivacy = view.findViewById(R.id.tv_privacy);
        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append("在使用本产品之前,请您阅读本产品相关的《用户协议》和《隐私政策》,点击'同意'表示您已经完全清楚并接受各条款。");
        ClickableSpan agree = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SplashActivity.this, UserAgreementActivity.class));
            }
        };
        ClickableSpan privac = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SplashActivity.this, PrivacyPolicyActivity.class));

            }
        };
        // Offsets count UTF-16 chars in the text above: chars 20–23 are the four characters
        // between the first pair of 《 》 brackets, and 27–30 those in the second pair, so editing
        // the sentence means recomputing both ranges.
        spb.setSpan(agree, 20, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(privac, 27, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrivacy.setText(spb);
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpans,
        // and the two links would not open their pages.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());


        view.findViewById(R.id.bt_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //标志未同意
                SpUtils.putBoolean(SplashActivity.this, "isAgree", false);
                // Storing false keeps the dialog coming back on the next launch; finishing closes
                // the app without checking for updates.
                finish();
            }
        });
        view.findViewById(R.id.bt_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //标志已同意
                SpUtils.putBoolean(SplashActivity.this, "isAgree", true);
                // The dialog is closed before check(), so the update dialog or the next activity
                // does not open behind it.
                privacyDialog.dismiss();
                //启动检查更新
                check();
            }
        });

        privacyDialog.setContentView(view);
        privacyDialog.show();
    }

    /**
     * 进入登录页面
     */
    protected void enterLogin() {
        // The one-second delay keeps the splash layout visible before routing; the stored session
        // is read only when the delay ends.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // These fields are only read back by loginFromPwd; routing below depends only on
                // userInfo and token.
                mobile = SpUtils.getString(SplashActivity.this, "mobile", "");
                pwd = SpUtils.getString(SplashActivity.this, "pwd", "");

                String user = SpUtils.getString(SplashActivity.this, "userInfo", "");
                String token = SpUtils.getString(SplashActivity.this, "token", "");

                //如果没有登录信息则跳转登录界面
                //有登录信息则直接进入主界面
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(token)) {
                    //跳转到登录界面
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                } else {
                    // userInfo holds a JSON copy of UserData.UserInfo; Gson rebuilds it into the
                    // global BaseApplication.userinfo, and the saved token is set beside it, so
                    // both strings must be non-empty to skip the login screen.
                    BaseApplication.userinfo = new Gson().fromJson(user,UserData.UserInfo.class);
                    BaseApplication.token = token;

                    ToastUtils.showShort("恭喜你,登录成功");
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }


            }
        }, 1000);
    }

    /**
     * 用保存的账号密码重新登录，登录后不再保存明文密码
     */
    private void loginFromPwd() {
        // Posts the stored account and password; a response without userinfo only shows a toast
        // and leaves the user on this screen.
        final RegistParams params = new RegistParams();
        params.account = mobile;
        params.password = pwd;
        HttpFactory.getSingleAppHttpService().loginFromPwd(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(SplashActivity.this, "正在进行登录...") {
                    @Override
                    public void onSuccess(UserData data) {
                        if (null != data.userinfo) {
                            //保存账号到文件中，不保存明文密码
                            SpUtils.putString(SplashActivity.this, "mobile", params.account);
                            // Overwriting the stored password with an empty string means later
                            // launches rely on the saved token and userInfo, not on the password.
                            SpUtils.putString(SplashActivity.this, "pwd", "");

                            //将用户信息保存到全局
                            BaseApplication.userinfo = (data.userinfo);
                            BaseApplication.token = (data.userinfo.token);

                            ToastUtils.showShort("恭喜你,登录成功");
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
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

    /**
     * 检查是否有更新
     */
    private void check() {
        // The emitted string is only a trigger, so the version request runs inside map on whatever
        // scheduler RxUtils.applySchedulers picks. RxJava 2 turns a null returned from map into a
        // NullPointerException, so a null from checkVersion reaches the error consumer, which also
        // calls enterLogin.
        Observable.just("checkUpdate").map(new Function<String, UpdateInfo>() {
                    @Override
                    public UpdateInfo apply(String s) throws Exception {
                        return NetWorkUtil.checkVersion(SplashActivity.this);
                    }
                }).compose(RxUtils.applySchedulers())
                .subscribe(new Consumer<UpdateInfo>() {
                    @Override
                    public void accept(UpdateInfo updateInfo) throws Exception {
                        if (null == updateInfo) {
                            //进入登录
                            enterLogin();
                        } else {
                            //进入更新界面
                            enterUpdate(updateInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //版本获取出错直接进入登录界面
                        enterLogin();
                    }
                });


    }

    /**
     * 检查更新的弹框
     *
     * @param updateInfo
     */
    protected void enterUpdate(final UpdateInfo updateInfo) {
        String title;
        // description must be non-null here because equals is called on it; only an empty string
        // falls back to the default prompt.
        if (!updateInfo.description.equals("")) {
            title = updateInfo.description;
        } else {
            title = "发现新版本，是否马上升级？";
        }
        Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_update, null);

        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(title);

        // Back-press or an outside touch cancels the dialog; that path goes to login just like
        // skipping.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                //进入登录
                enterLogin();
            }
        });
        view.findViewById(R.id.bt_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                //下载进度条显示信息
                showDownloadDialog(updateInfo.downLoadUrl);
            }
        });
        view.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isOpen is compared as the string "true"; that value makes skipping close the
                // activity instead of going on to login.
                dialog.dismiss();
                //如果不强制跟新,进入登录界面,否则取消掉这次app的使用
                if (updateInfo.isOpen.equals("true")) {
                    //如果是强制升级，直接关闭app
                    finish();
                } else {
                    //否则进入登录界面
                    enterLogin();
                }
            }
        });
        dialog.setContentView(view);
        //取消dialog默认背景
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is sized to 80% of the screen width, e.g. 1080 px wide gives (int)(1080 *
        // 0.8) = 864 px.
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * 0.8);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * 更新版本的进度条弹框
     *
     * @param apkUrl
     */
    private void showDownloadDialog(String apkUrl) {
        mDownloadDialog = new Dialog(this);

        View view = LayoutInflater.from(this).inflate(R.layout.softupdate_progress, null);
        mProgress = view.findViewById(R.id.update_progress);
        tv_progress = view.findViewById(R.id.tv_progress);


        mDownloadDialog.setContentView(view);
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadDialog.dismiss();
                cancelUpdate = true;
            }
        });
        // Not cancelable, so back-press cannot close it; only the cancel button, which also sets
        // cancelUpdate, stops the download.
        mDownloadDialog.setCancelable(false);
        //取消dialog默认背景
        mDownloadDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;
        WindowManager.LayoutParams params = mDownloadDialog.getWindow().getAttributes();
        params.width = (int) (width * 0.8);
        mDownloadDialog.getWindow().setAttributes(params);
        mDownloadDialog.show();
        // Starts only after the dialog is shown, because the download loop updates mProgress and
        // tv_progress, which are bound just above.
        downloadApk(apkUrl);
    }

    /**
     * 更新版本的进度条数值
     *
     * @param progress
     * @param fromUser
     */
    protected void setProgress(int progress, final boolean fromUser) {
        mProgress.setProgress(progress);
        int maxValue = mProgress.getMax();
        // progress arrives as a 0–100 value from downloadApk; with a bar max of 100, 42 gives (42
        // * 100) / 100 = 42, shown as "正在更新42%".
        int percent = (progress * 100) / maxValue;
        tv_progress.setText("正在更新" + String.valueOf(percent) + "%");
    }

    /**
     * 下载文件返回结果
     *
     * @param apkUrl
     */
    public void downloadApk(final String apkUrl) {
        //申请存储权限，得到答复后再下载
        if (requestedApkUrl == null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Remembers the URL so onRequestPermissionsResult can call this method again once the
            // user answers the permission prompt.
            requestedApkUrl = apkUrl;
            requestPermissions();
            return;
        }

        // The whole blocking download runs inside map, and its result is always true; what happens
        // next is driven by cancelUpdate and by the installApk call, not by the emitted value.
        Observable.just("checkUpdate").map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws Exception {
                        HttpURLConnection conn = null;
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            //保存路径
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                // Writes to a "download" folder at the root of external storage;
                                // if storage is not mounted, nothing is downloaded and
                                // cancelUpdate stays false.
                                String sdPath = Environment.getExternalStorageDirectory() + "/";
                                mSavePath = sdPath + "download";

                                URL url = new URL(apkUrl);
                                //创建连接
                                conn = (HttpURLConnection) url
                                        .openConnection();
                                conn.connect();

                                //获取文件大小
                                int length = conn.getContentLength();
                                //创建输入流
                                is = conn.getInputStream();

                                // mkdir creates only this last folder level; its parent is the
                                // external storage root.
                                File file = new File(mSavePath);
                                //判断要保存的路径文件夹是否存在
                                if (!file.exists()) {
                                    //不存在则创建文件夹
                                    file.mkdir();
                                }
                                //组装文件名字
                                String apkFile = apkUrl.split("/")[4].substring(0, apkUrl.split("/")[4].lastIndexOf("."));
                                File ApkFile = new File(mSavePath, apkFile);
                                fos = new FileOutputStream(ApkFile);

                                int count = 0;
                                byte buf[] = new byte[1024];

                                do {
                                    //读取数据
                                    int numread = is.read(buf);
                                    // Progress is a share of the Content-Length; with 2048 bytes,
                                    // the first 1024-byte read gives (1024 / 2048) * 100 = 50.
                                    count += numread;
                                    //计算进度条位置
                                    int progress = (int) (((float) count / length) * 100);
                                    //在主线程更新进度
                                    runOnUiThread(() -> setProgress(progress, true));
                                    // A read of -1 at end of stream (or 0) counts as finished, so
                                    // the installer is launched before the loop ends and before
                                    // the finally block closes the stream.
                                    if (numread <= 0) {
                                        //下载完成
                                        installApk(apkFile);
                                        break;
                                    }
                                    //写入文件
                                    fos.write(buf, 0, numread);
                                } while (!cancelUpdate);// 点击取消就停止下载
                            }
                        } catch (MalformedURLException e) {
                            // Marking the download as cancelled sends the code after the try block
                            // to login.
                            e.printStackTrace();
                            cancelUpdate = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancelUpdate = true;
                        } finally {
                            // Both streams are closed quietly even after an error, and the
                            // connection is released only if it was opened.
                            CloseUtils.closeIOQuietly(fos, is);
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        //取消下载对话框显示
                        mDownloadDialog.dismiss();
                        //用户点击了取消下载或下载失败则进入登录界面
                        if (cancelUpdate) {
                            // Both the cancel button and a caught exception set cancelUpdate, so
                            // either one ends in login; a finished download leaves it false and
                            // the installer becomes the next screen.
                            enterLogin();
                        }
                        return true;
                    }
                }).compose(RxUtils.applySchedulers())
                .subscribe(new Consumer<Boolean>() {
                    // The emitted value is not used; all effects happen inside map.
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                    }
                });
    }

    /**
     * 安装APK内容
     */
    public void installApk(String fileName) {
        // The file name must be the one downloadApk derived, in the folder it stored in mSavePath;
        // a missing file makes this method return silently.
        File apkFile = new File(mSavePath, fileName);
        if (!apkFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".imagePicker.provider", apkFile);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
        }
        //安装包
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //得到存储权限的答复后开始下载
        if (requestCode == 16 && requestedApkUrl != null) {
            // Code 16 matches the request in requestPermissions; requestedApkUrl is now set, so
            // this second call skips the permission check.
            downloadApk(requestedApkUrl);
        }
    }

    /**
     * 申请存储读写权限
     */
    private void requestPermissions() {
        try {
            // Runtime permission prompts exist only from API 23 on; below that the permission is
            // granted at install time.
            if (Build.VERSION.SDK_INT >= 23) {
                //动态申请读写权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
