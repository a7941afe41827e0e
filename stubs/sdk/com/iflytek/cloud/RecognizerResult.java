// Stand-in for the iFlytek speech SDK (not served by any registry): see README, "stubs/".
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
