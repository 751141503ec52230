// Stand-in for the Wear Engine's WearEngineErrorCode, which can't be had here: the text for a result code.
package com.huawei.wearengine.common;

public final class WearEngineErrorCode {
    private WearEngineErrorCode() {
    }

    public static String getErrorMsgFromCode(int code) {
        switch (code) {
            case 200:
                return "peer app is not installed";
            case 201:
                return "peer app is installed but not running";
            case 202:
                return "peer app is running";
            case 203:
                return "peer device is unreachable";
            case 206:
                return "message was not delivered";
            case 207:
                return "message was delivered";
            default:
                return "error code " + code;
        }
    }
}
