// Stand-in for HMF's OnFailureListener (com.huawei.hmf.tasks), which can't be had here.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
