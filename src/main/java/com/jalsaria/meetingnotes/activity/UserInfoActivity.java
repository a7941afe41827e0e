/*
 * Lets the signed-in user view and edit their profile (nickname, avatar, invitation code) and
 * change their password through an SMS captcha. initView fills the screen from
 * BaseApplication.userinfo, and name edits only change the on-screen text until tv_save sends
 * everything through updateUserInfo. An avatar goes from onClick to openImage, then
 * onActivityResult, then uploadFile; the upload callback posts a message to mHandler, which closes
 * the progress dialog and shows the picture. The password sheet assigns the shared EditText fields
 * that sendCaptcha and savePwd later read, so updatePwd must run before either of them.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.OutFile;
import com.jalsaria.meetingnotes.entity.UpdatePwdParams;
import com.jalsaria.meetingnotes.entity.UploadFileResponse;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.ReqCallBack;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.RealPathFromUriUtils;
import com.jalsaria.meetingnotes.util.SpUtils;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_avatar;

    /**
     * Request code passed to the picker and checked again in onActivityResult.
     */
    public static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Local path of the picked image, kept so mHandler can show the local file after a successful
     * upload instead of downloading it.
     */
    private String fileFullPath;
    /**
     * Progress dialog created by uploadFile and closed by mHandler whatever the upload outcome.
     */
    private ProgressDialog dialog;
    private TextView tv_name;
    /**
     * Server URL from the last successful upload. It stays null until then, so saveUserInfo sends
     * a null avatar if no upload happened on this screen.
     */
    private String avatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        // Called after setContentView because every findViewById in initView needs the inflated
        // layout.
        initView();
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
        findViewById(R.id.rl_avatar).setOnClickListener(this);
        iv_avatar = findViewById(R.id.iv_avatar);
        findViewById(R.id.rl_name).setOnClickListener(this);
        tv_name = findViewById(R.id.tv_name);
        TextView tv_pwd = findViewById(R.id.tv_pwd);
        // Shows the password stored under the "pwd" key, or an empty string if none is stored.
        tv_pwd.setText(SpUtils.getString(this, "pwd", ""));
        findViewById(R.id.rl_update_pwd).setOnClickListener(this);
        RelativeLayout rl_code = findViewById(R.id.rl_code);
        // saveUserInfo reads et_code, so initView must have run before any save.
        et_code = findViewById(R.id.et_code);
        if (BaseApplication.userinfo != null) {
            // The invitation code row is visible only when parent_id is -1. When it is hidden,
            // et_code is still read on save.
            rl_code.setVisibility(BaseApplication.userinfo.parent_id == -1 ? View.VISIBLE : View.GONE);
            tv_name.setText(BaseApplication.userinfo.nickname);
            if (BaseApplication.userinfo.avatar != null) {
                // The stored avatar is a relative path, so the host is prefixed. The placeholder
                // icon shows while the image loads.
                Glide.with(this).load("http://meetingnotes.example" + BaseApplication.userinfo.avatar).asBitmap().centerCrop().placeholder(R.mipmap.icon_user).into(new BitmapImageViewTarget(iv_avatar) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Overrides the default bitmap handling so the avatar is drawn as a circle
                        // instead of a square.
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        iv_avatar.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                saveUserInfo();
                break;
            case R.id.rl_avatar:
                // openImage starts right after the permission request, without waiting for its
                // result.
                requestPermissions();
                openImage();
                break;
            case R.id.rl_name:
                updateName();
                break;
            case R.id.rl_update_pwd:
                updatePwd();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the update from what is currently on screen; bio is always sent as null.
     */
    private void saveUserInfo() {
        UserData.UserInfo params = new UserData.UserInfo();
        params.avatar = avatarUrl;
        // Falls back to an empty username when no user info is loaded.
        params.username = BaseApplication.userinfo == null ? "" : BaseApplication.userinfo.username;
        params.nickname = tv_name.getText().toString();
        params.bio = null;
        params.invitation_code = et_code.getText().toString().trim();
        HttpFactory.getSingleAppHttpService()
                .updateUserInfo(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在保存个人信息...") {
                    @Override
                    public void onSuccess(String result) {
                        // Only an empty result string counts as success. The new nickname is then
                        // written into the in-memory user and the whole user is stored as JSON
                        // under "userInfo". Any other string leaves the screen open with no
                        // message.
                        if (result.equals("")) {
                            BaseApplication.userinfo.nickname = params.nickname;
                            SpUtils.putString(UserInfoActivity.this, "userInfo",
                                    new Gson().toJson(BaseApplication.userinfo));
                            ToastUtils.showShort("个人信息保存成功");
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Kept as a field rather than a local so savePwd's callback can dismiss the sheet.
     */
    BottomSheetDialog bottomSheet;
    /**
     * updatePwd assigns et_phone, et_captcha and et_pwd each time it opens a sheet; sendCaptcha's
     * caller and savePwd read them afterwards.
     */
    private EditText et_phone, et_captcha, et_code, et_pwd;

    /**
     * Each call builds a fresh sheet and rebinds the shared fields to its views.
     */
    private void updatePwd() {
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(R.layout.activity_dialog_pwd);
        // Makes the sheet's container transparent so only the layout's own background shows.
        bottomSheet.getDelegate().findViewById(R.id.design_bottom_sheet)
                .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheet.show();
        et_phone = bottomSheet.findViewById(R.id.et_phone);
        et_captcha = bottomSheet.findViewById(R.id.et_captcha);
        et_pwd = bottomSheet.findViewById(R.id.et_pwd);
        Button bt_save = bottomSheet.findViewById(R.id.bt_save);
        TextView tv_getcaptcha = bottomSheet.findViewById(R.id.tv_getcaptcha);
        tv_getcaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // initTimer runs before sendCaptcha, whose success callback starts the inherited
                // timer.
                initTimer(tv_getcaptcha, bt_save);
                sendCaptcha(et_phone, bt_save, "changepwd");
            }
        });
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePwd();
            }
        });
        bottomSheet.findViewById(R.id.bt_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheet.dismiss();
                    }
                });
    }

    /**
     * The checks run in order (empty phone, length not 11, empty captcha, empty password), and the
     * first failure shows a toast and returns. For example, a 10-digit number gives the format
     * error. The length check counts characters only.
     */
    private void savePwd() {
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort("手机号不能为空");
            return;
        } else if (phone.length() != 11) {
            ToastUtils.showShort("手机号格式错误");
            return;
        }
        if (TextUtils.isEmpty(et_captcha.getText().toString())) {
            ToastUtils.showShort("验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(et_pwd.getText().toString())) {
            ToastUtils.showShort("密码不能为空");
            return;
        }
        UpdatePwdParams params = new UpdatePwdParams();
        params.mobile = et_phone.getText().toString();
        params.newpassword = et_pwd.getText().toString();
        params.captcha = et_captcha.getText().toString();
        HttpFactory.getSingleAppHttpService()
                .updatePwd(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在修改密码...") {
                    @Override
                    public void onSuccess(String result) {
                        // The sheet closes only when the server returns exactly this success text;
                        // any other result leaves it open.
                        if (!TextUtils.isEmpty(result)) {
                            if (result.equals("重置密码成功")) {
                                bottomSheet.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    @Override
    public void sendCaptcha(EditText et_phone, final Button bt_save, String event) {
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort("手机号不能为空");
            return;
        } else if (phone.length() != 11) {
            ToastUtils.showShort("手机号格式错误");
            return;
        }
        // No request is made while the inherited counter is below 60. A request goes out only when
        // it is 60 or more.
        if (counter < 60) {
            return;
        }
        // Disabled while the request is in flight and re-enabled on both success and failure.
        bt_save.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", et_phone.getText().toString());
        params.put("event", event);
        HttpFactory.getSingleAppHttpService()
                .sendCaptcha(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在获取验证码...") {
                    @Override
                    public void onSuccess(String result) {
                        bt_save.setEnabled(true);
                        // The countdown starts only after the server accepts the request.
                        timer.start();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                        bt_save.setEnabled(true);
                    }
                });
    }

    /**
     * Changes only the on-screen name. Nothing reaches the server until tv_save is pressed.
     */
    private void updateName() {
        final BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(R.layout.activity_dialog_name);
        bottomSheet.getDelegate().findViewById(R.id.design_bottom_sheet)
                .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        bottomSheet.show();
        final EditText et_new_name = bottomSheet.findViewById(R.id.et_new_name);
        bottomSheet.findViewById(R.id.bt_save)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheet.dismiss();
                        // The text is trimmed, so a blank entry becomes an empty name, and that is
                        // what a later save would send.
                        tv_name.setText(et_new_name.getText().toString().trim());
                    }
                });
        bottomSheet.findViewById(R.id.bt_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheet.dismiss();
                    }
                });
    }

    private void openImage() {
        // Older versions use GET_CONTENT and newer ones use PICK. Both use the same request code,
        // so onActivityResult handles either.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // below Android 4.4
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result and the request code must match, so a cancelled pick does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE) {
            if (data != null) {
                // Turns the returned content Uri into a file path because the upload takes a path
                // and file name.
                fileFullPath = RealPathFromUriUtils.getRealPathFromUri(this, data.getData());
                String fileName = new File(fileFullPath).getName();
                OutFile outFile = new OutFile();
                outFile.fileName = fileName;
                outFile.filePath = fileFullPath;
                uploadFile(outFile);
            } else {
                ToastUtils.showShort("图片损坏，请重新选择");
            }
        }
    }

    /**
     * Shows a progress dialog, then uploads. The callback reports back only through mHandler
     * messages and never touches views directly.
     */
    private void uploadFile(OutFile file) {
        dialog = ProgressDialogManager.getProgressDialog(this, "正在上传头像...");
        BaseApplication.upLoadFile("https://meetingnotes.example/api/common/upload", null, file.fileName, file.filePath, new ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                if (result != null) {
                    UploadFileResponse response = new Gson().fromJson(result, UploadFileResponse.class);
                    // Success needs both the exact message text and a data object. The URL is then
                    // saved to the in-memory user and persisted right away, before the user
                    // presses save.
                    if ("上传成功".equals(response.msg) && response.data != null) {
                        avatarUrl = response.data.url;
                        BaseApplication.userinfo.avatar = avatarUrl;
                        SpUtils.putString(UserInfoActivity.this, "userInfo", new Gson().toJson(BaseApplication.userinfo));
                        mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(UPLOAD_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(UPLOAD_FAIL);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                mHandler.sendEmptyMessage(UPLOAD_FAIL);
            }
        });
    }

    /**
     * Message codes for mHandler. They share values with the request code but travel on a
     * different path.
     */
    private final int UPLOAD_SUCCESS = 1, UPLOAD_FAIL = 2;
    /**
     * The no-argument Handler binds to the thread that creates the activity, so handleMessage runs
     * there and may update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog is closed for either outcome before the result is shown.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            switch (msg.what) {
                case UPLOAD_SUCCESS:
                    ToastUtils.showShort("头像上传成功");
                    // Shows the local picked file rather than the uploaded URL, cropped to a
                    // circle the same way as in initView.
                    Glide.with(UserInfoActivity.this).load(fileFullPath).asBitmap().centerCrop().placeholder(R.mipmap.icon_user).into(new BitmapImageViewTarget(iv_avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(UserInfoActivity.this.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            iv_avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                    break;
                case UPLOAD_FAIL:
                    ToastUtils.showShort("头像上传失败");
                    break;
                default:
                    break;
            }
        }
    };
}
