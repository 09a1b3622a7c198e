package com.renletro.reader;

import java.util.Map;

public interface IdCardListener {
    /**
     * 身份证照片
     *
     * @param image 照片字节数组
     */
    void idImage(byte[] image);

    /**
     * Receives the raw 256-byte text block, called just before idInfo with the parsed fields.
     */
    void idInfoText(byte[] info);

    /**
     * 身份证信息
     *
     * @param idCard 身份证信息
     */
    void idInfo(Map<String, String> idCard);

    /**
     * 网络延迟发生变化
     *
     * @param timeout 延时时间
     */
    void onNetDelayChange(long timeout);
}
