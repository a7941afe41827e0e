/*
 * Withdrawal screen. It reads the balance from the host MySelfActivity and animates it on screen
 * in the China locale's currency format. It then checks the account, name and amount fields before
 * sending a WithdrawParams request through the shared HTTP service. On success the server's
 * message is shown and the host activity finishes; failures fall through to HttpObserver's default
 * handling.
 */
package com.jalsaria.meetingnotes.fragment;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.R;
import com.jalsaria.meetingnotes.activity.MySelfActivity;
import com.jalsaria.meetingnotes.entity.WithdrawParams;
import com.jalsaria.meetingnotes.http.HttpFactory;
import com.jalsaria.meetingnotes.http.HttpObserver;
import com.jalsaria.meetingnotes.http.RxUtils;
import com.jalsaria.meetingnotes.util.StringUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class MoneyFragment extends BaseFragment implements View.OnClickListener {
    private TextView tv_balance;
    private EditText et_name,et_account,et_money;
    /**
     * Balance parsed once in initViews; it is the upper bound for any withdrawal amount.
     */
    private double money;
    @Override
    public View initViews() {
        View view = View.inflate(mActivity, R.layout.fragment_money, null);
        tv_balance = view.findViewById(R.id.tv_balance);
        // The cast means this fragment works only inside a MySelfActivity; any other host throws
        // ClassCastException here.
        money = StringUtils.parseDouble(((MySelfActivity) mActivity).money);
        playNumber(tv_balance,(float)money);
        // Sets the final amount right after the animator starts; later animation frames overwrite
        // it while counting up from 0.
        tv_balance.setText(formatMoney(money));
        et_money = view.findViewById(R.id.et_money);
        et_account = view.findViewById(R.id.et_account);
        et_name = view.findViewById(R.id.et_name);
        Button bt_withdraw = view.findViewById(R.id.bt_withdraw);
        bt_withdraw.setOnClickListener(this);
        return view;
    }
    /**
     * Counts the TextView linearly from 0 up to endNum over 1000 ms and reformats each frame as
     * currency. For example, with endNum 50 the view shows about 25 halfway through.
     */
    public static void playNumber(final TextView tv, final float endNum) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, endNum);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.addUpdateListener(animation -> {
            float currentNum = (float) animation.getAnimatedValue();
            tv.setText(formatMoney(currentNum));
        });
        animator.start();
    }
    /**
     * Uses the China locale's currency format, so 1234.5 renders as the yuan sign followed by
     * 1,234.50, with grouping and two decimals.
     */
    public static final String formatMoney(double money) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
        BigDecimal bigDecimalMoney = new BigDecimal(money);
        return format.format(bigDecimalMoney);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.bt_withdraw){
            // Checks run in the order account, name, amount. The first failure shows a toast and
            // returns, so only one message appears per tap.
            if (TextUtils.isEmpty(et_account.getText().toString().trim())){
                ToastUtils.showShort("请输入支付宝账号");
                return;
            }
            if (TextUtils.isEmpty(et_name.getText().toString().trim())){
                ToastUtils.showShort("请输入支付宝姓名");
                return;
            }
            String s = et_money.getText().toString().trim();
            if (TextUtils.isEmpty(s)){
                ToastUtils.showShort("请输入提现金额");
                return;
            }else {
                double v1;
                // Non-numeric text such as "12a" throws and is reported as invalid input.
                try {
                    v1 = Double.parseDouble(s);
                }catch (Exception e){
                    ToastUtils.showShort("输入不合法");
                    return;
                }
                // Zero and negative amounts are rejected first. Amounts above the balance read at
                // startup are rejected next, for example a balance of 50 with an input of 60.
                if (v1 <= 0) {
                    ToastUtils.showShort("输入不合法");
                    return;
                }
                if (v1>money){
                    ToastUtils.showShort("账户余额不足");
                    return;
                }
                withdraw(v1);
            }
        }
    }
    private void withdraw(double money){
        WithdrawParams params = new WithdrawParams();
        // Sent as the double's string form, so an input of 10 becomes "10.0".
        params.money = money+"";
        params.account = et_account.getText().toString().trim();
        params.name = et_name.getText().toString().trim();
        // HttpObserver receives the activity and the progress text to show while the request runs.
        HttpFactory.getSingleAppHttpService()
                .withdraw(params)
                .compose(RxUtils.applySchedulers())
                .subscribe(new HttpObserver<String>(mActivity,"正在进行提现...") {
                    @Override
                    public void onSuccess(String result) {
                        Toast.makeText(mActivity,result,Toast.LENGTH_SHORT).show();
                        // Closing the screen on success means the balance shown here is not left
                        // stale.
                        mActivity.finish();
                    }

                    @Override
                    public void onFailure(String msg, String respCode) {
                        // Only defers to HttpObserver's handling; the screen stays open for
                        // another attempt.
                        super.onFailure(msg, respCode);
                    }
                });
    }
}
