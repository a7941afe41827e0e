/*
 * A generic response envelope holding a status code, a message and a payload. Its factories build
 * success instances with status 200 and error instances with status 500 or a given status, and
 * Gson helpers serialise and parse it.
 */
package com.jalsaria.meetingnotes.http;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;

public class ResponseJson<T> implements Serializable {

  public Integer status;
  public String msg;
  public T data;

  public ResponseJson() {

  }

  public ResponseJson( int code, String msg, T data) {
    this.status = code;
    this.msg = msg;
    this.data = data;
  }

  public boolean isSuccess() {
    // A null status counts as failure, and only exactly 200 succeeds, so 201 or 0 is treated as an
    // error.
    return status != null && status == 200;
  }


  @Override
  public String toString() {
    return "ResponseJson{" +
        "status=" + status +
        ", msg='" + msg + '\'' +
        '}';
  }

  public String toJson(){
    return new Gson().toJson(this,this.getClass());
  }


  public static final <T> ResponseJson parse(String text) throws IOException {
    // This parses with the raw class, so Gson fills data with generic structures such as maps or
    // lists instead of T.
    return new Gson().fromJson(text,new ResponseJson().getClass());
  }

  public static final <T> ResponseJson<T> success(){
    return new ResponseJson<>(200,"操作成功",null);
  }
  public static final <T> ResponseJson<T> success(T data){
    return new ResponseJson<>(200,"操作成功",data);
  }

  public static final <T> ResponseJson<T> success(String message, T data){
    return new ResponseJson<>(200,message,data);
  }

  public static final <T> ResponseJson<T> error(String message){
    return new ResponseJson<>(500,message,null);
  }

  public static final <T> ResponseJson<T> error( int status,String message){
    return new ResponseJson<>(status,message,null);
  }
}
