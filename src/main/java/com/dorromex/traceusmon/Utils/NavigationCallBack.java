package com.dorromex.traceusmon.Utils;

/**
 * Starts navigation with one map app, chosen in CustomDialogUtil.showOptionNavigateDialog.
 */
public interface NavigationCallBack {
    void startNavigation();
}
