/*
 * Reports whether the base-URL lookup stored a URL.
 */
package com.dorromex.traceusmon.login;

public interface OnRequestBaseUrlListener {

    void onSuccess();

    void onError();
}
