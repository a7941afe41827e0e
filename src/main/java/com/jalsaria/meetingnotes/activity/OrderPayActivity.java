/*
 * Shows an order received in the launching intent and lets the user pay it from wallet balance,
 * through WeChat or through Alipay; for a user whose VIP level is nonzero, a "vippay" balance
 * payment starts as soon as the profile loads. Before any payment, onCreate saves the export
 * content and type to a JSON file keyed by the order number. Each successful payment path reads
 * that file back, deletes the file at its stored filePath and any temp-save record for the same
 * order, and then calls outFile to export, upload or copy the content. The blocking Alipay call
 * and the upload callbacks report through mHandler, which dismisses the upload dialog and closes
 * the screen. WeChat results come back through the one-shot listener that wxPay registers.
 */
package com.jalsaria.meetingnotes.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.base.BaseApplication;
import com.jalsaria.meetingnotes.entity.JsonContent;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutFile;
import com.jalsaria.meetingnotes.entity.PayResult;
import com.jalsaria.meetingnotes.entity.PrepayResult;
import com.jalsaria.meetingnotes.entity.TempSaveInfo;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.ReqCallBack;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.CopyButtonUtil;
import com.jalsaria.meetingnotes.util.DateUtil;
import com.jalsaria.meetingnotes.util.WorldUtil;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;
import com.jalsaria.meetingnotes.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Map;

/**
 * Extends the WeChat pay entry activity, which supplies setOnPayResultListener and the listener
 * field used in wxPay, and the onReq/onResp callbacks overridden at the end.
 */
public class OrderPayActivity extends WXPayEntryActivity implements View.OnClickListener {

    private TextView tv_order_number, tv_order_type, tv_order_money, tv_bio, tv_vip_time, tv_name;
    /**
     * Order taken from the "OrderResponse" extra; its order_sn keys the saved JSON file, every pay
     * request, the temp-save cleanup and the upload.
     */
    private OrderResponse orderResponse;

    private ImageView iv_avatar, iv_vip_level;
    /**
     * content is the text to export; outType picks the branch in outFile ("Txt", "World" or
     * "Copy"), and any other value exports nothing.
     */
    private String content, outType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderpay);
        // Must run before the setText calls below, because it assigns the TextView fields they
        // use.
        initView();
        // The launching intent must carry this extra, because the next lines read its fields
        // straight away.
        orderResponse = (OrderResponse) getIntent().getSerializableExtra("OrderResponse");
        content = getIntent().getStringExtra("content");
        outType = getIntent().getStringExtra("outType");
        tv_order_number.setText(orderResponse.order_sn);
        tv_order_type.setText(orderResponse.memo);
        tv_order_money.setText(orderResponse.amount);
        JsonContent jsonContent = new JsonContent();
        jsonContent.content = content;
        jsonContent.outType = outType;
        // Written before any payment can start, so every success path can later read it back by
        // order_sn to find jsonContent.filePath.
        WorldUtil.writeJson(this, jsonContent, orderResponse.order_sn);
        initUserData();
    }

    /**
     * Fetches the VIP profile while a "fetching info" progress message shows. Only a nonzero
     * viplevel switches the header to VIP mode and charges the order through balancePay("vippay")
     * with no button press. The nickname and avatar are filled in for every user.
     */
    public void initUserData() {
        //获取当前用户的个人信息
        HttpFactory.getSingleAppHttpService().getVipCenter()
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(this, "正在获取信息...") {
                    @Override
                    public void onSuccess(UserData data) {
                        if (data.userinfo != null) {
                            if (data.userinfo.viplevel != 0) {
                                tv_bio.setVisibility(View.GONE);
                                iv_vip_level.setVisibility(View.VISIBLE);
                                tv_vip_time.setVisibility(View.VISIBLE);
                                // vip_time is in seconds and is multiplied by 1000L, so the
                                // product is a long of milliseconds and large second counts cannot
                                // overflow an int.
                                tv_vip_time.setText("VIP到期时间:" + DateUtil.getLastModified(data.userinfo.vip_time * 1000L));
                                balancePay("vippay");
                            }
                            tv_name.setText(data.userinfo.nickname);
                            //头像，Glide加载圆形图片
                            if (data.userinfo.avatar != null) {
                                // avatar is a relative path, so it is appended to the server base
                                // before loading.
                                String headUrl = "http://meeting.example" + data.userinfo.avatar;
                                // asBitmap plus BitmapImageViewTarget lets setResource receive the
                                // center-cropped bitmap and replace it with a circular drawable
                                // instead of the plain image.
                                Glide.with(OrderPayActivity.this).load(headUrl).asBitmap().centerCrop().placeholder(R.mipmap.icon_user).into(new BitmapImageViewTarget(iv_avatar) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        iv_avatar.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        // Only defers to HttpObserver's default failure handling, so no VIP header
                        // or automatic payment happens.
                        super.onFailure(code, msg);
                    }
                });
    }

    @Override
    protected void initView() {
        tv_bio = findViewById(R.id.tv_bio);
        iv_vip_level = findViewById(R.id.iv_vip_level);
        tv_vip_time = findViewById(R.id.tv_vip_time);
        tv_order_number = findViewById(R.id.tv_order_number);
        tv_order_type = findViewById(R.id.tv_order_type);
        tv_order_money = findViewById(R.id.tv_order_money);
        findViewById(R.id.bt_balance).setOnClickListener(this);
        findViewById(R.id.bt_wx).setOnClickListener(this);
        findViewById(R.id.bt_zfb).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        iv_avatar = findViewById(R.id.iv_avatar);
        tv_name = findViewById(R.id.tv_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_balance:
                // A manual balance payment uses paytype "wallet". The automatic VIP payment uses
                // "vippay" through the same method.
                balancePay("wallet");
                break;
            case R.id.bt_wx:
                wxPay();
                break;
            case R.id.bt_zfb:
                aliPay();
                break;
            case R.id.iv_back:
                finish();
                break;

        }
    }

    /**
     * Requests WeChat prepay data for this order (paytype "wechat", method "app"). The server's
     * reply is JSON parsed into PrepayResult and copied field by field into a PayReq for the
     * WeChat SDK.
     */
    private void wxPay() {
        //微信支付
        OrderResponse payParams = new OrderResponse();
        payParams.paytype = "wechat";
        payParams.order_sn = orderResponse.order_sn;
        payParams.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(payParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行微信支付...") {
                    @Override
                    public void onSuccess(String resultInfo) {
                        // Reset as soon as the server answers, before the user has actually paid.
                        BaseApplication.totalTime = 0;
                        PrepayResult prepayResult = new Gson().fromJson(resultInfo, PrepayResult.class);
                        PayReq req = new PayReq();
                        req.appId = prepayResult.appid;
                        req.partnerId = prepayResult.partnerid;
                        req.prepayId = prepayResult.prepayid;
                        req.packageValue = prepayResult.packageStr;
                        req.nonceStr = prepayResult.noncestr;
                        req.timeStamp = prepayResult.timestamp;
                        req.sign = prepayResult.sign;
                        // The app id comes from the server reply rather than a constant, so the
                        // API is created per payment.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(OrderPayActivity.this, req.appId, true);
                        // False means the request could not be handed to WeChat; then no listener
                        // is registered and only the toast below appears.
                        boolean result = msgApi.sendReq(req);
                        if (result) {
                            // Registered only after a successful send. The result string arrives
                            // later through the parent class: "支付成功" (paid) runs the cleanup and
                            // export, "支付失败" (failed) shows a toast, and any other string does
                            // nothing.
                            setOnPayResultListener(new OnPayResultListener() {
                                @Override
                                public void onPayResult(String result) {
                                    if ("支付成功".equals(result)) {
                                        // Any exception while reading, parsing or deleting is
                                        // swallowed, so outFile still runs even if the saved JSON
                                        // is missing.
                                        try {
                                            String s = WorldUtil.readJson(OrderPayActivity.this, orderResponse.order_sn);
                                            JsonContent jsonContent = new Gson().fromJson(s, JsonContent.class);
                                            WorldUtil.deleteJson(jsonContent.filePath);
                                            deleteNotOutJson();
                                        } catch (Exception e) {
                                        }
                                        outFile();
                                    } else if ("支付失败".equals(result)) {
                                        ToastUtils.showShort("支付失败");
                                    }
                                    // Clearing the inherited field makes the listener fire once;
                                    // the next wxPay call registers a new one.
                                    listener = null;
                                }
                            });
                        } else {
                            ToastUtils.showShort("调用微信支付失败");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Asks the server to sign an Alipay order (paytype "alipay"). The reply string is passed
     * unchanged to PayTask as the order info.
     */
    private void aliPay() {
        //支付宝支付
        OrderResponse payParams = new OrderResponse();
        payParams.paytype = "alipay";
        payParams.order_sn = orderResponse.order_sn;
        payParams.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(payParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行支付宝支付...") {
                    @Override
                    public void onSuccess(String resultInfo) {
                        final String orderInfo = resultInfo;
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(OrderPayActivity.this);
                                // payV2 blocks until the user leaves the Alipay screen, which is
                                // why it runs on its own thread; the true argument makes the SDK
                                // show its loading indicator.
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                Log.i("msp", result.toString());
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                // The result map travels in msg.obj under SDK_PAY_FLAG, so toasts
                                // and file work run on mHandler's thread rather than the worker
                                // thread.
                                mHandler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        // Reset right after the worker starts, before the payment outcome is
                        // known.
                        BaseApplication.totalTime = 0;
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Shared by the wallet button and the automatic VIP charge. Success is judged only by the
     * substring "支付成功" in the raw response. Any other response leaves the screen as it is, with no
     * toast from this code.
     */
    private void balancePay(String payType) {
        OrderResponse payParams = new OrderResponse();
        payParams.paytype = payType;
        payParams.order_sn = orderResponse.order_sn;
        payParams.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(payParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, payType.equals("vippay") ? "正在进行保存" : "正在进行支付...") {
                    @Override
                    public void onSuccess(String resultInfo) {
                        if (resultInfo.contains("支付成功")) {
                            BaseApplication.totalTime = 0;
                            try {
                                String s = WorldUtil.readJson(OrderPayActivity.this, orderResponse.order_sn);
                                JsonContent jsonContent = new Gson().fromJson(s, JsonContent.class);
                                WorldUtil.deleteJson(jsonContent.filePath);
                                deleteNotOutJson();
                            } catch (Exception e) {
                            }
                            outFile();
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    /**
     * Scans the app's external "TempSave" folder, parses each file as TempSaveInfo, and deletes
     * the first one whose order_sn matches this order. The break means at most one file is
     * removed, and records without an order_sn are skipped.
     */
    private void deleteNotOutJson() {
        String path = getExternalFilesDir("TempSave").getAbsolutePath();
        File file = new File(path);
        if (file.exists()) {
            for (File jsonFile : file.listFiles()) {
                String json = WorldUtil.readFromFile(jsonFile.getAbsolutePath());
                TempSaveInfo tempSaveInfo = new Gson().fromJson(json, TempSaveInfo.class);
                if (tempSaveInfo.order_sn != null && tempSaveInfo.order_sn.equals(orderResponse.order_sn)) {
                    WorldUtil.deleteJson(jsonFile.getAbsolutePath());
                    break;
                }
            }
        }
    }

    private ProgressDialog dialog;
    /**
     * 3 keeps Alipay results apart from the upload codes 1 and 2 that share the same handler.
     */
    private static final int SDK_PAY_FLAG = 3;
    private final int UPLOAD_SUCCESS = 1, UPLOAD_FAIL = 2;
    /**
     * Created on the thread that builds the activity, so handleMessage runs there. That is what
     * allows finish and the toasts from background callbacks.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, including Alipay results. At that point the dialog is
            // usually still null, so the check avoids dismissing nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case UPLOAD_SUCCESS:
                case UPLOAD_FAIL:
                    // Upload success and failure are handled alike: the screen closes either way.
                    finish();
                    break;
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    //支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Same cleanup-then-export sequence as the WeChat and balance success
                        // paths, with the same swallowed exceptions.
                        ToastUtils.showShort("支付成功");
                        try {
                            String s = WorldUtil.readJson(OrderPayActivity.this, orderResponse.order_sn);
                            JsonContent jsonContent = new Gson().fromJson(s, JsonContent.class);
                            WorldUtil.deleteJson(jsonContent.filePath);
                            deleteNotOutJson();
                        } catch (Exception e) {
                        }
                        outFile();
                    } else {
                        ToastUtils.showShort("支付失败");
                    }
                    break;
                }
            }
        }
    };

    /**
     * "Txt" and "World" write a file through WorldUtil.writeData. A null result shows a failure
     * toast and keeps the screen open; otherwise the file is uploaded, and finish happens later in
     * mHandler. "Copy" hands the text to CopyButtonUtil and closes immediately. Any other outType
     * leaves the screen open with no feedback.
     */
    private void outFile() {
        if (outType.equals("Txt") || outType.equals("World")) {
            OutFile outFile = WorldUtil.writeData(this, content, outType);
            if (outFile != null) {
                ToastUtils.showShort("文件导出成功");
                uploadFile(outFile);
            } else {
                ToastUtils.showShort("文件导出失败");
            }
        }
        if (outType.equals("Copy")) {
            CopyButtonUtil copyButtonUtil = new CopyButtonUtil(getApplicationContext(), content);
            copyButtonUtil.init();
            finish();
        }
    }

    /**
     * The dialog is kept in a field because only mHandler dismisses it. The callbacks only post
     * message codes, so the dismissal and finish happen on the handler's thread whichever thread
     * the callback runs on.
     */
    private void uploadFile(OutFile outFile) {
        //上传文件
        dialog = ProgressDialogManager.getProgressDialog(this, "正在上传文件...");
        BaseApplication.upLoadFile("https://meeting.example/api/common/upload", orderResponse.order_sn, outFile.fileName, outFile.filePath, new ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                // Success is the substring "上传成功" (upload succeeded) in the raw reply. Any other
                // reply and a request failure both post UPLOAD_FAIL.
                if (result.contains("上传成功")) {
                    mHandler.sendEmptyMessage(UPLOAD_SUCCESS);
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

    @Override
    public void onResp(BaseResp baseResp) {
        baseResp.getType();
    }

    @Override
    public void onReq(BaseReq req) {
    }

}
