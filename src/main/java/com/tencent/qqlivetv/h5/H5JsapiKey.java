package com.tencent.qqlivetv.h5;

/**
 * Keeps the name of the page's JS callback that the getTvskey answer is handed to.
 */
public class H5JsapiKey {
    private static String mTvskeyValue = "";

    public static void setTvskeyValue(String value) {
        mTvskeyValue = value;
    }

    public static String getTvskeyValue() {
        return mTvskeyValue;
    }
}
