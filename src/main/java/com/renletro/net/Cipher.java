package com.renletro.net;

/**
 * 完成消息的加密和脱密的接口。
 *
 */
public interface Cipher {

    /**
     * 消息加密，通常用于加密消息体。
     * @param source    待加密数据
     * @return          加密结果
     */
    public byte[] encrypt(byte... source);

    public void attach(Connection connection);

    /**
     * 消息脱密，用于还原待传输的加密数据。
     * @param cipherText 待脱密数据
     * @return           脱密结果
     */
    public byte[] decrypt(byte... cipherText);

}
