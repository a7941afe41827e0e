/*
 * A callback pair for a request: one result string on success, or an error message on failure.
 */
package com.jalsaria.meetingnotes.http;

public interface ReqCallBack {

  void onReqSuccess(String result);

  void onReqFailed(String errorMsg);
}
