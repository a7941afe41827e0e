/*
 * Shows one order passed in through the intent and lets the user pay it from the wallet, through
 * WeChat or through Alipay. After a confirmed payment it turns locally saved content into an
 * exported file or into text for CopyButtonUtil. Every payment path first calls the server's
 * orderPay with the order's order_sn and a paytype. On success each path runs the same sequence:
 * read the JSON saved under the order number, delete its files, export by outType and, for files,
 * upload the result. The Alipay worker thread and the upload callback both report back through
 * mHandler, whose what codes choose between showing the payment outcome and closing the screen
 * with resultCode.
 */
package com.jalsaria.meetingnotes.activity;

import android.annotation.SuppressLint;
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
import com.jalsaria.meetingnotes.entity.OrderListResponse;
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
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.Map;

/**
 * 订单详情
 */
public class OrderDetailActivity extends WXPayEntryActivity implements View.OnClickListener {

    /**
     * Message code for the Alipay result; it must differ from UPLOAD_SUCCESS (1) and UPLOAD_FAIL
     * (2) because all three share the switch in mHandler.
     */
    private static final int SDK_PAY_FLAG = 3;
    /**
     * Set by uploadFile and dismissed by mHandler when any message arrives; it stays null until an
     * upload starts, which the null check in handleMessage allows for.
     */
    private ProgressDialog dialog;
    /**
     * The order received through the intent extra "OrderListResponse"; its order_sn keys every
     * payment request, the saved JSON lookup, the TempSave match and the upload.
     */
    private OrderListResponse orderResponse;
    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_bio;
    private ImageView iv_vip_level;
    private TextView tv_order_number;
    private TextView tv_order_type;
    private TextView tv_order_money;
    private TextView tv_vip_time;
    /**
     * Passed to setResult whenever the screen closes after a Copy export or after an upload ends,
     * so the caller gets 100 whether the upload succeeded or failed.
     */
    private int resultCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderpay);
        // initView has to run first, because the TextViews filled below stay null until it looks
        // them up.
        initView();
        // The lines after this dereference the extra directly, so the caller must always supply
        // it.
        orderResponse = (OrderListResponse) getIntent().getSerializableExtra("OrderListResponse");
        tv_order_number.setText(orderResponse.order_sn);
        tv_order_type.setText(orderResponse.memo);
        tv_order_money.setText(orderResponse.amount);
        // Only an order whose status is exactly "created" keeps its three pay buttons; any other
        // value, compared case-sensitively, hides them.
        if (!orderResponse.status.equals("created")) {
            findViewById(R.id.bt_balance).setVisibility(View.GONE);
            findViewById(R.id.bt_wx).setVisibility(View.GONE);
            findViewById(R.id.bt_zfb).setVisibility(View.GONE);
        }
        initUserData();
    }

    /**
     * Loads the user's VIP data and fills the header; for a VIP user it also starts a payment with
     * paytype "vippay" right away, without any button press.
     */
    public void initUserData() {
        HttpFactory.getSingleAppHttpService().getVipCenter().compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<UserData>(this, "正在获取信息...") {
                    @Override
                    public void onSuccess(UserData result) {
                        if (result.userinfo != null) {
                            // A non-zero viplevel swaps the bio for the VIP badge and expiry line
                            // and triggers balancePay("vippay").
                            if (result.userinfo.viplevel != 0) {
                                tv_bio.setVisibility(View.GONE);
                                iv_vip_level.setVisibility(View.VISIBLE);
                                tv_vip_time.setVisibility(View.VISIBLE);
                                // vip_time is multiplied by 1000, so it is treated as seconds and
                                // turned into the milliseconds DateUtil receives; for example
                                // 1,700,000,000 becomes 1,700,000,000,000.
                                tv_vip_time.setText("VIP到期时间:" + DateUtil.getLastModified(result.userinfo.vip_time * 1000));
                                balancePay("vippay");
                            }
                            tv_name.setText(result.userinfo.nickname);
                            if (result.userinfo.avatar != null) {
                                // The avatar value is a relative path appended to the server host;
                                // Glide decodes it as a bitmap, center-crops it and shows
                                // icon_user until loading ends.
                                Glide.with(OrderDetailActivity.this)
                                        .load("http://notes-server.example" + result.userinfo.avatar)
                                        .asBitmap()
                                        .centerCrop()
                                        .placeholder(R.mipmap.icon_user)
                                        .into(new BitmapImageViewTarget(iv_avatar) {
                                            @Override
                                            protected void setResource(Bitmap resource) {
                                                // Wrapping the bitmap in a RoundedBitmapDrawable
                                                // with setCircular(true) draws the avatar as a
                                                // circle instead of the cropped square.
                                                RoundedBitmapDrawable circularBitmapDrawable =
                                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                                circularBitmapDrawable.setCircular(true);
                                                iv_avatar.setImageDrawable(circularBitmapDrawable);
                                            }
                                        });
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
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("订单详情");
        tv_bio = findViewById(R.id.tv_bio);
        iv_vip_level = findViewById(R.id.iv_vip_level);
        tv_vip_time = findViewById(R.id.tv_vip_time);
        tv_order_number = findViewById(R.id.tv_order_number);
        tv_order_type = findViewById(R.id.tv_order_type);
        tv_order_money = findViewById(R.id.tv_order_money);
        // The activity itself handles all four clicks, dispatched by view id in onClick.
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
                // "wallet" is the paytype for the balance button; initUserData sends "vippay"
                // through the same method.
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
     * Asks the server for WeChat prepay parameters, hands them to the WeChat SDK and waits for the
     * outcome through the listener held by WXPayEntryActivity.
     */
    private void wxPay() {
        OrderResponse payParams = new OrderResponse();
        payParams.paytype = "wechat";
        payParams.order_sn = orderResponse.order_sn;
        payParams.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(payParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行微信支付...") {
                    @Override
                    public void onSuccess(String result) {
                        BaseApplication.totalTime = 0;
                        // The server replies with a JSON string, parsed here into PrepayResult;
                        // each of its fields is copied one to one into the PayReq.
                        PrepayResult prepayResult = new Gson().fromJson(result,PrepayResult.class);
                        PayReq req = new PayReq();
                        req.appId = prepayResult.appid;//微信appid
                        req.partnerId = prepayResult.partnerid;//商户号
                        req.prepayId = prepayResult.prepayid;//预支付交易会话ID
                        req.packageValue = prepayResult.packageStr;//扩展字段
                        req.nonceStr = prepayResult.noncestr;//随机字符串
                        req.timeStamp =prepayResult.timestamp;//时间戳
                        req.sign = prepayResult.sign;//签名
                        // The IWXAPI is created with the appid taken from the server reply rather
                        // than a fixed value.
                        IWXAPI weChatApiService = WXAPIFactory.createWXAPI(OrderDetailActivity.this, req.appId, true);
                        // A false return means the request was not handed to WeChat, which leads
                        // to the toast in the else branch instead of registering a listener.
                        boolean isReq = weChatApiService.sendReq(req);
                        if (isReq){
                            setOnPayResultListener(new WXPayEntryActivity.OnPayResultListener() {
                                @Override
                                public void onPayResult(String status) {
                                    // The status is matched as exact text; a status that is
                                    // neither the success nor the failure text produces no toast
                                    // but still clears the listener.
                                    if("支付成功".equals(status)){
                                        try {
                                            // Success steps: read the JSON stored under the order
                                            // number, delete that content file, remove the
                                            // matching TempSave entry, then export. An exception
                                            // anywhere here is caught and ignored, so the
                                            // remaining steps are skipped.
                                            String jsonStr = WorldUtil.readJson(OrderDetailActivity.this,orderResponse.order_sn);
                                            Gson gson = new Gson();
                                            JsonContent jsonContent = gson.fromJson(jsonStr, JsonContent.class);
                                            WorldUtil.deleteJson(jsonContent.filePath);
                                            deleteNotOutJson();
                                            outFile(jsonContent.outType, jsonContent.content);
                                        }catch (Exception e){
                                        }
                                    }else if("支付失败".equals(status)){
                                        ToastUtils.showShort("支付失败");
                                    }
                                    // Clearing listener makes the callback one-shot, so a later
                                    // payment result does not rerun this order's export.
                                    listener = null;
                                }
                            });
                        }else {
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
     * Asks the server for the Alipay order string and runs the SDK payment on a new thread,
     * because payV2 blocks until the payment flow returns.
     */
    private void aliPay() {
        OrderResponse payParams = new OrderResponse();
        payParams.paytype = "alipay";
        payParams.order_sn = orderResponse.order_sn;
        payParams.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(payParams)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行支付宝支付...") {
                    @Override
                    public void onSuccess(String result) {
                        /**
                         * 服务器返回的订单信息
                         */
                        final String payInfo = result;
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(OrderDetailActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                Log.i("msp", result.toString());

                                // The result map travels as msg.obj with what set to SDK_PAY_FLAG,
                                // so the handler can show toasts and start the export.
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 在子线程中调用支付
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        // Reset right after the thread starts, before the payment finishes; wxPay
                        // resets it after a successful prepay reply and balancePay only after the
                        // success text.
                        BaseApplication.totalTime = 0;
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message closes the upload progress dialog if one is open, the Alipay result
            // message included.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShort("支付成功");
                        try {
                            // Same read, delete, export sequence as the WeChat success path, with
                            // the same silent catch.
                            String jsonStr = WorldUtil.readJson(OrderDetailActivity.this, orderResponse.order_sn);
                            Gson gson = new Gson();
                            JsonContent jsonContent = gson.fromJson(jsonStr, JsonContent.class);
                            WorldUtil.deleteJson(jsonContent.filePath);
                            deleteNotOutJson();
                            outFile(jsonContent.outType, jsonContent.content);
                        } catch (Exception e) {
                        }
                    } else {
                        // 其他值判断为支付失败
                        ToastUtils.showShort("支付失败");
                    }
                    break;
                }
                // Upload success and failure end the same way: the caller receives resultCode and
                // the screen closes.
                case UPLOAD_SUCCESS: {
                    setResult(resultCode);
                    finish();
                    break;
                }
                case UPLOAD_FAIL: {
                    setResult(resultCode);
                    finish();
                    break;
                }
            }
        }
    };

    /**
     * Pays through the server alone, with no external SDK. Success is decided by the reply text
     * containing 支付成功, and the shared export sequence runs only then.
     */
    private void balancePay(String paytype) {
        // This local shadows the field of the same name; the field is reached through this, and
        // the callback below reads the local, which holds the same order_sn.
        OrderResponse orderResponse = new OrderResponse();
        orderResponse.paytype = paytype;
        orderResponse.order_sn = this.orderResponse.order_sn;
        orderResponse.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(orderResponse).compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行支付...") {
                    @Override
                    public void onSuccess(String result) {
                        if (result.contains("支付成功")) {
                            BaseApplication.totalTime = 0;
                            try {
                                String jsonStr =WorldUtil.readJson(OrderDetailActivity.this, orderResponse.order_sn);
                                Gson gson = new Gson();
                                JsonContent jsonContent = gson.fromJson(jsonStr, JsonContent.class);
                                WorldUtil.deleteJson(jsonContent.filePath);
                                deleteNotOutJson();
                                outFile(jsonContent.outType, jsonContent.content);
                            } catch (Exception e) {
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
     * Scans the files in the app's external TempSave directory, parses each as TempSaveInfo and
     * deletes the first whose order_sn matches this order, then stops. Entries with a null
     * order_sn are passed over.
     */
    private void deleteNotOutJson() {
        String cachePath = this.getExternalFilesDir("TempSave").getAbsolutePath();
        File dirFile = new File(cachePath);
        if(dirFile.exists()){
            File[] files = dirFile.listFiles();
            for (File file : files) {
                String filePath = file.getAbsolutePath();
                String json = WorldUtil.readFromFile(filePath);
                Gson gson = new Gson();
                TempSaveInfo tempSaveInfo = gson.fromJson(json, TempSaveInfo.class);
                if(tempSaveInfo.order_sn!=null && tempSaveInfo.order_sn.equals(orderResponse.order_sn)){
                    WorldUtil.deleteJson(file.getAbsolutePath());
                    break;
                }
            }
        }
    }

    /**
     * Handles three outType values. Txt and World write a file through WorldUtil and upload it,
     * and Copy hands the content to CopyButtonUtil and closes at once. Any other value does
     * nothing, and the screen stays open.
     */
    private void outFile(String outType, String content) {
        if (outType.equals("Txt")
                || outType.equals("World")) {
            OutFile outFile = WorldUtil.writeData(this, content, outType);
            // A null OutFile means the write failed, so no upload starts and the screen stays
            // open.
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
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Uploads the exported file with the order number to the server's upload endpoint; the
     * callback only posts a code to mHandler, which then closes the screen.
     */
    private void uploadFile(OutFile outFile) {
        dialog = ProgressDialogManager.getProgressDialog(this, "正在上传文件...");
        String url = "https://notes-server.example/api/common/upload";
        BaseApplication.upLoadFile(url, orderResponse.order_sn, outFile.fileName, outFile.filePath, new ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                // Success is judged by the reply containing 上传成功; any other reply and any request
                // failure both send UPLOAD_FAIL.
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

    /**
     * Instance constants used as case labels in mHandler; being final ints with constant
     * initializers makes them legal there even though they are declared after the handler.
     */
    private final int UPLOAD_SUCCESS = 1;
    private final int UPLOAD_FAIL = 2;

}
