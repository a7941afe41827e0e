/*
 * A Retrofit callback that unpacks a ResponseJson envelope and routes it to hooks that subclasses
 * can override. A successful envelope with null data goes to the message-only success hook, and
 * one with data goes to the data hook. A non-200 status, an HTTP error or a network failure goes
 * to the error hook. The default hooks show a long Toast through the application context and fall
 * back to fixed texts when the message is empty. The data hook does nothing by default.
 */
package com.jalsaria.meetingnotes.http;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalsaria.meetingnotes.base.BaseApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResponseAsync<T> implements Callback<ResponseJson<T>> {

  private final String TAG = "ApiManager";


  @Override
  public void onResponse(Call<ResponseJson<T>> call, Response<ResponseJson<T>> response) {
    if (response.isSuccessful()) {
      ResponseJson<T> json = response.body();
      if (json.isSuccess()) {
        if (json.data == null)
          onSuccess(json.msg);
        else {
          onSuccess(json.msg, json.data);
        }
      } else {
        onError(json.msg);
      }
    } else {
      Log.w(TAG, response.toString());
      onError(response.message());
    }
  }

  @Override
  public void onFailure(Call<ResponseJson<T>> call, Throwable t) {
    t.printStackTrace();
    Log.e(TAG, String.valueOf(t.getMessage()));
    onDisconnect(t.getMessage());
  }

  public void onSuccess(String toast) {
    if (!TextUtils.isEmpty(toast)) {
      Toast.makeText(BaseApplication.mContext, toast, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(BaseApplication.mContext, "操作成功!", Toast.LENGTH_LONG).show();
    }
  }

  public void onSuccess(String toast, T data) {
  }

  public void onError(String error) {
    if (!TextUtils.isEmpty(error)) {
      Toast.makeText(BaseApplication.mContext, error, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(BaseApplication.mContext, "操作失败!", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Network failures reuse the error toast unless a subclass overrides this.
   */
  public void onDisconnect(String toast) {

    onError(toast);
  }
}
