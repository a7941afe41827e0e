// Stand-in for the iFlytek speech SDK (not served by any registry): see README, "stubs/".
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
