/*
 * Sells VIP plans: an image carousel, a row of plan tiles loaded from the server, a WeChat/Alipay
 * choice and an open button. mHandler carries both the carousel's self-repeating AUTO_PLAY message
 * and the Alipay result posted from the payment thread. getDataFromServer fills mList and ll_root
 * in the same order, skipping plans whose state is "0", so the tile index in mCurrentVipTypePos
 * also picks the plan in mList. The open button runs createOrder, which asks the server for an
 * order for the chosen plan. wxPay or aliPay, chosen by payType, then fetches the payment data for
 * that order number and passes it to the WeChat SDK or to Alipay's PayTask. WeChat's result
 * returns through the listener on WXPayEntryActivity, and Alipay's through mHandler.
 */
package com.jalsaria.meetingnotes.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutWardParams;
import com.jalsaria.meetingnotes.entity.PayResult;
import com.jalsaria.meetingnotes.entity.PrepayResult;
import com.jalsaria.meetingnotes.entity.VipListResponse;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenVipActivity extends WXPayEntryActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * AUTO_PLAY is the what of the carousel's delayed messages.
     */
    private static final int AUTO_PLAY = 0;
    /**
     * Alipay results arrive with this what, so the handler can tell them from carousel ticks.
     */
    private static final int SDK_PAY_FLAG = 3;
    // 自动播放与支付宝支付结果处理
    private Handler         mHandler   = new Handler() {
        // Created with the no-argument constructor on the thread that builds the activity, so
        // messages, including the ones posted by the Alipay thread, are handled there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    // msg.obj is the result map from PayTask.payV2, posted by aliPay's thread.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showShort("支付成功");
                        // A successful payment closes the VIP screen.
                        finish();
                    } else {
                        ToastUtils.showShort("支付失败");
                    }
                    break;
                case AUTO_PLAY:
                    int currentItem = vp.getCurrentItem();//获取当前的cur
                    // Wraps around: with the four images, index 3 goes back to 0 and any lower
                    // index moves up by one.
                    if (currentItem < imags.length - 1) {
                        currentItem = currentItem + 1;
                    } else {
                        currentItem = 0;
                    }
                    vp.setCurrentItem(currentItem);
                    //自动轮播图片
                    mHandler.sendEmptyMessageDelayed(AUTO_PLAY, 3000);

                    break;
            }
        }
    };
    private ViewPager       vp;
    // 图片资源id数组
    private int[]           imags      = {
            R.mipmap.icon_top_record,
            R.mipmap.icon_top_audio,
            R.mipmap.icon_top_pic,
            R.mipmap.icon_top_fanyi
    };
    private LinearLayout    ll_root;
    private RadioGroup      rg_group;
    /**
     * Index into both ll_root's children and mList; it starts at 0 to match the first tile, which
     * is highlighted on load.
     */
    private int mCurrentVipTypePos = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);
        initView();
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 界面关闭后停止轮播
        mHandler.removeMessages(AUTO_PLAY);
    }

    /**
     * Stays null until a load returns at least one plan, which createOrder checks before ordering.
     */
    private List<VipListResponse> mList;
    private void getDataFromServer() {
        HttpFactory.getSingleAppHttpService().getVipList()
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<List<VipListResponse>>(this, "正在获取VIP列表...") {
                    @Override
                    public void onSuccess(List<VipListResponse> data) {
                        if (data != null && data.size() > 0) {
                            mList = new ArrayList<>();
                            boolean flag = true;
                            for (VipListResponse vipInfo : data) {
                                // A skipped plan is left out of both mList and ll_root, which
                                // keeps tile indexes and list indexes equal.
                                if (vipInfo.state.equals("0")){
                                    continue;
                                }
                                mList.add(vipInfo);
                                View view = View.inflate(OpenVipActivity.this, R.layout.layout_vip, null);
                                LinearLayout ll = view.findViewById(R.id.ll);
                                // A fixed size of 320 by 320 pixels with a 20 pixel gap to the
                                // next tile.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(320, 320);
                                layoutParams.rightMargin = 20;
                                ll.setLayoutParams(layoutParams);
                                // Only the first added tile gets the selected border, matching the
                                // default mCurrentVipTypePos of 0.
                                if (flag) {
                                    flag = false;
                                    ll.setBackgroundResource(R.drawable.shape_border_select);
                                }

                                ll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The chosen index is the position among ll_root's
                                        // children that is the clicked view; every other child is
                                        // set back to the normal border.
                                        for (int i = 0; i < ll_root.getChildCount(); i++) {
                                            if (v == ll_root.getChildAt(i)) {
                                                mCurrentVipTypePos = i;
                                                v.setBackgroundResource(R.drawable.shape_border_select);
                                            } else {
                                                ll_root.getChildAt(i).setBackgroundResource(R.drawable.shape_border_normal);
                                            }
                                        }
                                    }
                                });

                                TextView tv_name = view.findViewById(R.id.tv_name);
                                tv_name.setText(vipInfo.name);
                                TextView tv_money = view.findViewById(R.id.tv_money);
                                tv_money.setText("¥" + vipInfo.vipmoney);
                                // Tiles are appended without clearing ll_root; the list is loaded
                                // once, from onCreate.
                                ll_root.addView(view);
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
        ll_root = findViewById(R.id.ll_root);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_open).setOnClickListener(this);

        rg_group = findViewById(R.id.rg_group);
        rg_group.setOnCheckedChangeListener(this);

        vp = findViewById(R.id.vp);
        // The pager gets the same imags array that the AUTO_PLAY wraparound counts against, so
        // both use one length.
        vp.setAdapter(new MyPagerAdapter(this, imags));
        // 自动轮播条显示
        mHandler.sendEmptyMessageDelayed(AUTO_PLAY, 3000);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // payType stays 0 (WeChat) if the user never changes the radio group.
        switch (checkedId) {
            case R.id.rb_wechat:
                payType = 0;
                break;
            case R.id.rb_alipay:
                payType = 1;
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Needs the VIP list to have loaded, because mList is only set in getDataFromServer; without
     * a plan it only shows a toast.
     */
    private void createOrder() {
        if (mList == null || mList.isEmpty()) {
            ToastUtils.showShort("暂无可开通的VIP套餐");
            return;
        }
        OutWardParams params = new OutWardParams();
        params.type = "0";
        params.vip_id = mList.get(mCurrentVipTypePos).id;
        // A VIP order sends no time count, while a draft export sends the draft's timecount; the
        // plan is named by vip_id.
        params.timecount = null;
        params.method = "app";
        HttpFactory.getSingleAppHttpService().outWard(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<OrderResponse>(this, "正在生成订单...") {
                    @Override
                    public void onSuccess(OrderResponse data) {
                        if (data != null) {
                            // 0 goes to WeChat; any other value goes to Alipay.
                            if (payType == 0) {
                                wxPay(data);
                            } else {
                                aliPay(data);
                            }
                        } else {
                            ToastUtils.showShort("订单生成失败");
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });
    }

    private void wxPay(OrderResponse orderInfo) {
        OrderResponse params = new OrderResponse();
        params.paytype = "wechat";
        params.order_sn = orderInfo.order_sn;
        params.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行微信支付...") {
                    @Override
                    public void onSuccess(String data) {
                        // The success data is a JSON string whose fields are copied one by one
                        // into the WeChat PayReq.
                        PrepayResult prepayResult = new Gson().fromJson(data, PrepayResult.class);
                        PayReq request = new PayReq();
                        request.appId = prepayResult.appid;
                        request.partnerId = prepayResult.partnerid;
                        request.prepayId = prepayResult.prepayid;
                        request.packageValue = prepayResult.packageStr;
                        request.nonceStr = prepayResult.noncestr;
                        request.timeStamp = prepayResult.timestamp;
                        request.sign = prepayResult.sign;
                        // The API is created with the app id returned by the server for this
                        // order.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(OpenVipActivity.this, request.appId, true);

                        if (!msgApi.isWXAppInstalled()) {
                            ToastUtils.showShort("当前设备未安装微信");
                            return;
                        }

                        // sendReq only reports whether the request was handed to WeChat; the
                        // payment outcome comes later through the listener set below.
                        boolean result = msgApi.sendReq(request);
                        if (result) {
                            // The listener is stored on the WXPayEntryActivity parent and handles
                            // one result, because it clears itself after running.
                            setOnPayResultListener(new OnPayResultListener() {
                                @Override
                                public void onPayResult(String payStatus) {
                                    if ("支付成功".equals(payStatus)) {
                                        ToastUtils.showShort("支付成功");
                                        finish();
                                    } else if ("支付失败".equals(payStatus)) {
                                        ToastUtils.showShort("支付失败");
                                    }
                                    // Cleared for any status, including strings other than the two
                                    // handled above, so a later result is not handled by this
                                    // listener.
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

    private void aliPay(OrderResponse orderInfo) {
        OrderResponse params = new OrderResponse();
        params.paytype = "alipay";
        params.order_sn = orderInfo.order_sn;
        params.method = "app";
        HttpFactory.getSingleAppHttpService().orderPay(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(this, "正在进行支付宝支付...") {
                    @Override
                    public void onSuccess(final String data) {
                        final Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(OpenVipActivity.this);
                                // payV2 blocks until the Alipay flow ends and returns its result
                                // map, which is why this runs off the main thread.
                                Map<String, String> result = alipay.payV2(data, true);
                                Log.i("msp", result.toString());

                                // The map goes back to mHandler under SDK_PAY_FLAG, so the toast
                                // and finish run on the handler's thread.
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 在子线程中调起支付
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        super.onFailure(code, msg);
                    }
                });

    }

    /**
     * 0 means WeChat and 1 means Alipay, as set in onCheckedChanged.
     */
    int payType = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_open:
                createOrder();
                break;
        }
    }

    /**
     * Each page is a new ImageView added in instantiateItem and removed in destroyItem; that view
     * is itself the returned key, so isViewFromObject compares the two directly.
     */
    public class MyPagerAdapter extends PagerAdapter {
        private Context context;
        private int[]   imags;

        public MyPagerAdapter(Context context, int[] imags) {
            this.imags = imags;
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imags[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imags.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
