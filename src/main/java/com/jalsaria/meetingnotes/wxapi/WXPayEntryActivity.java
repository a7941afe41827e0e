/*
 * Receives the WeChat pay result. When this exact class is started, it hands its intent to the
 * WeChat SDK. onResp then reports success or failure text to a static listener and finishes the
 * page. Subclasses reuse the listener field but skip the SDK handling, because api stays null for
 * them.
 */
package com.jalsaria.meetingnotes.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.jalsaria.meetingnotes.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页面，也是各支付页面的基类。微信把结果交给新建的本页面，
 * 所以监听保存在静态字段里，由发起支付的页面设置
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public static final String APP_ID = "YOUR_WX_APP_ID";

    public interface OnPayResultListener {
        void onPayResult(String result);
    }

    /**
     * The field is static so the instance the SDK starts sees a listener set through another
     * instance. It stays set until it is replaced.
     */
    protected static OnPayResultListener listener;

    private IWXAPI api;

    public void setOnPayResultListener(OnPayResultListener onPayResultListener) {
        listener = onPayResultListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inherit this onCreate but get no api, so onNewIntent also does nothing for
        // them.
        if (getClass() == WXPayEntryActivity.class) {
            api = WXAPIFactory.createWXAPI(this, APP_ID);
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with the newly delivered result.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (listener != null) {
                // Any errCode other than ERR_OK, a user cancel included, is reported as failure.
                listener.onPayResult(resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功" : "支付失败");
            }
            // The page finishes only on pay responses; other response types leave it open.
            finish();
        }
    }
}
