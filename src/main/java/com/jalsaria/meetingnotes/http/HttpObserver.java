/*
 * RxJava observer for wrapped API responses. The loading dialog is shown on subscribe and
 * dismissed on every terminal event. A code of 1 passes the data to onSuccess, while any other
 * code or a stream error goes to onFailure, which by default toasts the message. Since it touches
 * a dialog, events must arrive on the main thread, which RxUtils.applySchedulers arranges.
 */
package com.jalsaria.meetingnotes.http;

import android.app.ProgressDialog;
import android.content.Context;

import com.blankj.utilcode.util.ToastUtils;
import com.jalsaria.meetingnotes.view.ProgressDialogManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求期间显示加载框；code 为 1 时回调 onSuccess，否则回调 onFailure
 */
public abstract class HttpObserver<T> implements Observer<HttpResponse<T>> {

    private final ProgressDialog dialog;

    public HttpObserver(Context context, String loadingText) {
        dialog = ProgressDialogManager.getProgressDialog(context, loadingText);
    }

    @Override
    public void onSubscribe(Disposable d) {
        dialog.show();
    }

    @Override
    public void onNext(HttpResponse<T> response) {
        dismiss();
        if (response.code == 1) {
            onSuccess(response.data);
        } else {
            onFailure(String.valueOf(response.code), response.msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        dismiss();
        onFailure("-1", "网络请求失败");
    }

    @Override
    public void onComplete() {
        dismiss();
    }

    /**
     * Called from both onNext and onComplete, so it checks before dismissing.
     */
    private void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public abstract void onSuccess(T data);

    public void onFailure(String code, String msg) {
        ToastUtils.showShort(msg);
    }
}
