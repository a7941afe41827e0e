/*
 * Turns a cropped picture into editable text and lets the user export it. onCreate requests
 * storage and camera permissions and opens the crop screen at once. The crop result comes back in
 * onActivityResult, which shows a progress dialog and runs picToText on a new thread. picToText
 * sends the image for recognition, unpacks the reply, joins the recognised words and posts the
 * text to mHandler, which fills et_content on the main thread. Saving writes the text to a file
 * through WorldUtil and then uploads it, and handler reports the upload outcome. The dialog field
 * is shared by both flows, and each handler dismisses whatever dialog it holds at that moment.
 */
package com.jalsaria.meetingnotes.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseActivity;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.crop.CropImage;
import com.jalsaria.meetingnotes.crop.CropImageView;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutFile;
import com.jalsaria.meetingnotes.entity.OutWardParams;
import com.jalsaria.meetingnotes.entity.PicToTextEntity;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.ReqCallBack;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.interfaces.CallBack;
import com.jalsaria.meetingnotes.pic.UniversalCharacterRecognition;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.NoCopyUtil;
import com.jalsaria.meetingnotes.util.RealPathFromUriUtils;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmInterstitialAd;
import com.sjm.sjmsdk.ad.SjmInterstitialAdListener;

import java.io.File;

public class PicToTextActivity extends BaseActivity implements View.OnClickListener, SjmInterstitialAdListener {

    /**
     * The progress dialog currently on screen. The crop result and uploadToCloud each reassign it,
     * and whichever handler runs next dismisses it.
     */
    private ProgressDialog dialog;
    private EditText et_content;
    private Uri parse;
    /* 请求识图 */
    public static final int REQUEST_PICK_IMAGE = 11101;
    public static final int REQUEST_TAKE_IMAGE = 11102;
    private File cameraSavePath;//拍照照片路径
    private String newPhotoPath;
    /**
     * The what codes that uploadToCloud's callback posts to handler.
     */
    private final int UPLOAD_SUCCESS = 1;
    private final int UPLOAD_FAIL = 2;
    /**
     * The interstitial ad that the listener callbacks at the end of the class act on;
     * onSjmAdLoaded shows it.
     */
    SjmInterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_to_text);
        initView();
        // The crop screen opens straight after the request, without waiting for the permission
        // result.
        requestPermissions();
        crop();

    }

    /**
     * Both picture buttons use this. The crop screen shows guidelines on touch and a rectangular
     * frame, and its result returns to onActivityResult under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void crop() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setActivityTitle("图片裁剪")
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .start(this);
    }

    @Override
    public void requestPermissions() {
        try {
            //判断当前Android版本>=6.0
            if (Build.VERSION.SDK_INT >= 23) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        et_content = findViewById(R.id.et_content);
        // The cursor stays hidden until the field is first tapped, and from then on it stays
        // visible.
        et_content.setCursorVisible(false);
        et_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_content.setCursorVisible(true);
            }
        });
        findViewById(R.id.bt_change_pic).setOnClickListener(this);
        findViewById(R.id.bt_take_pic).setOnClickListener(this);
        findViewById(R.id.bt_save).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so copy and paste are disabled again for non-VIP users each
        // time the screen comes back. Nothing here turns them back on for a VIP user.
        checkVip(new CallBack() {
            @Override
            public void isVip(boolean isVip) {
                if (!isVip) {
                    NoCopyUtil.disableCopyAndPaste(et_content);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The change-picture and take-picture buttons both start the same crop flow. Save goes
        // through the rename dialog.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_change_pic:
                crop();
                break;
            case R.id.bt_save:
                showRenameDialog();
                break;
            case R.id.bt_take_pic:
                crop();
                break;
        }
    }

    /**
     * Blank or whitespace-only content stops here with a toast, before any dialog is built.
     */
    private void showRenameDialog() {

        if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
            ToastUtils.showShort("没有需要保存的内容");
            return;
        }

        // 创建 Dialog
        final Dialog dialog = new Dialog(PicToTextActivity.this);
        // 加载自定义布局
        View view = LayoutInflater.from(PicToTextActivity.this).inflate(R.layout.dialog_meeting_rename, null);

        // 自定义输入框
        EditText et_rename = view.findViewById(R.id.et_rename);
        // 将自定义布局设置给 Dialog
        dialog.setContentView(view);
        // 设置自定义按钮的点击事件
        view.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 在这里处理自定义确认按钮的点击事件
                dialog.dismiss(); // 关闭对话框
                // An empty name falls back to a fixed prefix plus DateUtil's short date string.
                String title = "";
                if (TextUtils.isEmpty(et_rename.getText().toString().trim())) {
                    title = "图片转笔记_" + DateUtil.toShortDateString();
                } else {
                    title = et_rename.getText().toString().trim();
                }
                String meetText = et_content.getText().toString().trim();

                // A null OutFile means the export failed. Only a successful export is uploaded.
                OutFile outFile = WorldUtil.outData(PicToTextActivity.this, meetText, title);
                if (outFile != null) {
                    ToastUtils.showShort("文件导出成功");
                    uploadToCloud(outFile);
                } else {
                    ToastUtils.showShort("文件导出失败");
                }

                // The activity finishes right after the upload starts, whether or not the export
                // succeeded. The upload outcome still arrives through handler.
                finish();
            }
        });

        // 设置自定义按钮的点击事件
        view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 在这里处理自定义取消按钮的点击事件
                dialog.dismiss(); // 关闭对话框
            }
        });

        // 设置 Dialog 的属性
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); // 设置背景透明
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

// 设置对话框的宽度为屏幕宽度的 80%
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The width is 80% of the screen width in pixels. For example, a 1080 px screen gives 1080
        // * 0.8 = 864.
        layoutParams.width = (int) (screenWidth * 0.8); // 80% 屏幕宽度
        dialog.getWindow().setAttributes(layoutParams);

        dialog.show();

    }

    /**
     * The callback does no UI work itself. It only posts a what code to handler, so the toast and
     * the dialog dismissal happen on the main thread.
     */
    private void uploadToCloud(OutFile outFile) {
        dialog = ProgressDialogManager.getProgressDialog(PicToTextActivity.this, "正在上传文件...");
        BaseApplication.upLoadFile("https://notes.example/api/common/upload", null, outFile.fileName, outFile.filePath, new ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {

                // Success is judged by the reply body containing the success text, and any other
                // reply counts as a failure.
                if (result.contains("上传成功")) {
                    handler.sendEmptyMessage(UPLOAD_SUCCESS);
                } else {
                    handler.sendEmptyMessage(UPLOAD_FAIL);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                handler.sendEmptyMessage(UPLOAD_FAIL);
            }
        });
    }

    //处理消息的handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case UPLOAD_SUCCESS:
                    ToastUtils.showShort("文件已上传到云端");
                    break;
                case UPLOAD_FAIL:
                    ToastUtils.showShort("文件上传失败");
                    break;
            }

        }

    };

    ///////////隐式意图调用系统相册和系统相机///////////////////
    //调用相机拍照
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, REQUEST_TAKE_IMAGE);
    }

    //调用系统相册－选择图片
    private void openImage() {
        // Below API 19 this uses ACTION_GET_CONTENT, otherwise ACTION_PICK. Both are filtered to
        // images and return under REQUEST_PICK_IMAGE.
        if (Build.VERSION.SDK_INT < 19) {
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
        // Cancelled results are ignored, so backing out of the crop screen leaves the current text
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE://相册返回数据
                    if (null != data) {
                        // The path is resolved on the main thread. Recognition does network work,
                        // so it runs on a new thread.
                        String filePathFromUri = RealPathFromUriUtils.getRealPathFromUri(this, data.getData());//获取图片的绝对路径
                        new Thread() {
                            @Override
                            public void run() {
                                picToText(filePathFromUri);
                            }
                        }.start();
                    } else {
                        ToastUtils.showShort("图片损坏，请重新选择");
                    }
                    break;
                // Unlike the gallery branch, data is not checked for null here.
                case REQUEST_TAKE_IMAGE://相机返回信息
                    String filePath = RealPathFromUriUtils.getTakePhotoPath(data);
                    new Thread() {
                        @Override
                        public void run() {
                            picToText(filePath);
                        }
                    }.start();
                    break;

                // The crop screen's result. This is the only branch that shows
                // the progress dialog; mHandler dismisses it once recognition ends either way.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE://裁剪返回数据
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    // The cropped image's URI is resolved to a file path before recognition
                    // starts.
                    String path = RealPathFromUriUtils.getRealPathFromUri(this, result.getUri());
                    dialog = ProgressDialogManager.getProgressDialog(PicToTextActivity.this, "正在进行图片识别文字...");
                    dialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            picToText(path);
                        }
                    }.start();
                    break;
            }
        }
    }

    /**
     * Runs on a worker thread and never touches views. It passes the path through the static
     * UniversalCharacterRecognition.IMAGE_PATH before calling doRequest.
     */
    private void picToText(String filePath) {

        UniversalCharacterRecognition tr = new UniversalCharacterRecognition();
        try {
            UniversalCharacterRecognition.IMAGE_PATH = filePath;
            String picResult = tr.doRequest();
            // The reply is parsed into JsonParse to reach payload.result.text. That is a Base64
            // string whose decoded UTF-8 bytes are JSON in turn, and the JSON is parsed again into
            // PicToTextEntity. A missing level or a bad encoding throws and is caught below.
            JsonParse jsonParse = new Gson().fromJson(picResult, JsonParse.class);
            JSONObject json = JSON.parseObject(new String(Base64.decode(jsonParse.payload.result.text, Base64.DEFAULT), "UTF-8"));
            PicToTextEntity result = new Gson().fromJson(json.toString(), PicToTextEntity.class);
            StringBuffer buffer = new StringBuffer();
            // Words are appended page by page and line by line, each followed by a newline, and a
            // null word adds only the newline. For example, the words "Hi" and "there" give
            // "Hi\nthere\n". With no pages the buffer stays empty.
            if (result.pages != null) {
                for (PicToTextEntity.PageInfo page : result.pages) {
                    if (page.lines != null) {
                        for (PicToTextEntity.LineInfo line : page.lines) {
                            if (line.words != null) {
                                for (PicToTextEntity.WordInfo word : line.words) {
                                    buffer.append(word.content != null ? word.content : "");
                                    buffer.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            // what 0 carries the recognised text. what 1 carries an error message for a toast.
            mHandler.obtainMessage(0, buffer.toString()).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.obtainMessage(1, "图片识别异常，请稍后再试").sendToTarget();
        }
    }

    /**
     * Bound to the main thread like handler, so it can set et_content from the worker thread's
     * messages. It also dismisses the recognition progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    String picResult = (String) msg.obj;
                    et_content.setText(picResult);
                    // The text can be empty only when no word was found, because each word adds at
                    // least a newline and the text is not trimmed.
                    if (picResult.equals("")) {
                        ToastUtils.showShort("没有可识别的文字");
                    }
                    break;
                case 1:
                    String s = (String) msg.obj;
                    ToastUtils.showShort(s);
                    break;
            }
        }
    };

    /**
     * Gson targets for the outer layers of the recognition reply. picToText reads only
     * payload.result.text.
     */
    class JsonParse {
        Header header;
        Payload payload;
    }

    class Header {
        int code;
        String message;
        String sid;
    }

    class Payload {
        Result result;
    }

    class Result {
        String text;
    }

    /**
     * The interstitial is shown as soon as it has loaded.
     */
    @Override
    public void onSjmAdLoaded() {
        interstitialAd.showAd();
    }


    @Override
    public void onSjmAdError(SjmAdError error) {

    }

    @Override
    public void onSjmAdClosed() {
        // Closing and clicking the ad both report through addAdvert with the same type.
        addAdvert("3");
    }

    @Override
    public void onSjmAdClicked() {
        addAdvert("3");
    }

    @Override
    public void onSjmAdShow() {

    }

    /**
     * A bottom sheet offering Word, TXT and copy export. Each option closes the sheet, rejects
     * empty content and then starts an order through outFile.
     */
    private void save() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        //因为是在activity 的类中，所以第一参数可以是 this
        dialog.setCancelable(true);//点击外部区域可关闭dialog
        // 设置要显示的View
        dialog.setContentView(R.layout.activity_dialog);
        //去掉原来背景色
        View parentLayout = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Clears the sheet container's default background so the custom layout's own background
        // shows.
        parentLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        dialog.findViewById(R.id.ll_world).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
                    ToastUtils.showShort("没有需要保存的内容");
                    return;
                }
                outFile("World");
            }
        });
        dialog.findViewById(R.id.ll_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
                    ToastUtils.showShort("没有需要保存的内容");
                    return;
                }
                outFile("Txt");
            }
        });
        dialog.findViewById(R.id.ll_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
                    ToastUtils.showShort("没有需要保存的内容");
                    return;
                }
                outFile("Copy");
            }
        });
        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Creates an export order on the server. A non-null order opens OrderPayActivity with the
     * export type, the trimmed text and the order. A null response shows a failure toast, and
     * errors go to HttpObserver's own onFailure.
     */
    private void outFile(String outType) {
        OutWardParams outParams = new OutWardParams();
        outParams.type = "5";
        outParams.timecount = null;
        outParams.method = "app";
        HttpFactory.getSingleAppHttpService().outWard(outParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<OrderResponse>(PicToTextActivity.this, "正在生成订单...") {
                    @Override
                    public void onSuccess(OrderResponse response) {
                        if (response != null) {
                            Intent intent = new Intent(PicToTextActivity.this, OrderPayActivity.class);
                            intent.putExtra("outType", outType);
                            intent.putExtra("content", et_content.getText().toString().trim());
                            intent.putExtra("OrderResponse", response);
                            startActivity(intent);
                        } else {
                            ToastUtils.showShort("订单生成失败");
                        }

                    }

                    @Override
                    public void onFailure(String errorCode, String errorMessage) {
                        super.onFailure(errorCode, errorMessage);
                    }
                });
    }

}
