// Stand-in for HMF's OnSuccessListener (com.huawei.hmf.tasks), which can't be had here.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
