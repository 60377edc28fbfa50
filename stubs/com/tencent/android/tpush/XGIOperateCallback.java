// Stand-in for XG push's XGIOperateCallback, which Maven Central does not serve; only the members
// this app calls.
package com.tencent.android.tpush;

/**
 * Answer to a push operation such as registerPush.
 */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
