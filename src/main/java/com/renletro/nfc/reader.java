/*
 * Java side of the native idReader library, loaded once at class initialization, for NFC card
 * exchange and reader codes.
 */
package com.renletro.nfc;

import android.content.Context;
import android.nfc.tech.NfcB;

/**
 * Describttion:解析身份证类
 */

public class reader {

    static {
        System.loadLibrary("idReader");
    }

    //NFC传输库
    public native byte[] nfcSend(Context ctx, NfcB tag);


    public native void setServer(byte[] ip, int port);

    //获取注册号
    public native int getRegisterNo(Context ctx);

    //获取读卡失败错误码
    public native int getFailCode();

}
