/*
 * Contract for ten string-in, string-out page calls outside the common set, covering loading
 * indicators, projection, page closing, toasts, load progress and screen capture.
 */
package com.tencent.qqlivetv.h5;

public interface H5TVAPINonCommJsInterface {
    String showLoading(String data);

    String hideLoading(String data);

    String openProjection(String data);

    String registerDenotify(String data);

    String startProjectionConnect(String data);

    String closePage(String data);

    String closeActivity(String data);

    String showToast(String data);

    String onLoadProcess(String data);

    String screenCap(String data);
}
