package com.renletro.message;

import com.a.a.a_2;
import com.a.a.e_2;
import com.renletro.icardreader.codec.AppLog;

import java.io.UnsupportedEncodingException;

/**
 * 键值协议文本消息。消息体为按指定字符集编码的文本，包含HEAD和BODY两部分。
 *
 */
public class TextMessage
        extends Message2 {

    private String charset = "UTF-8";

    private e_2 document;

    public TextMessage() {
        this("UTF-8");
    }

    public TextMessage(String charset) {
        this.document = new e_2();
        this.charset = charset;
    }

    // 方便数据构建与读取
    private e_2 getHeader() {
        e_2 header = document.d("HEAD");
        if (header == null) {
            header = new e_2();
            document.a("HEAD", header);
        }
        return header;
    }

    public Integer getCode() {
        return getHeader().e("CODE");
    }

    public TextMessage setPayload(e_2 map) {
        document.a("BODY", map);
        return this;
    }

    public a_2 getPayload() {
        return (a_2) document.get("BODY");
    }

    /**
     * 设置Body中某个字段的值
     * @param k 字段名
     * @param v 字段值
     * @return 消息本身
     */
    public TextMessage putField(String k, Object v) {
        a_2 entity = this.getPayload();
        if (entity == null) {
            entity = new e_2();
            this.setPayload((e_2) entity);
        }
        if (entity instanceof e_2) {
            ((e_2) entity).a(k, v);
        } else {
            throw new RuntimeException("");
        }
        return this;
    }

    /**
     * 从Body中按照指定的键获取对应的值
     * @param k 需获取的字段的键名
     * @return  字段的值
     */
    public Object getField(String k) {
        a_2 entity = this.getPayload();
        if (entity == null) return null;
        if (entity instanceof e_2) {
            return ((e_2) entity).get(k);
        } else {
            throw new RuntimeException("");
        }
    }

    @Override
    public boolean needsReply() {
        return false;
    }

    // 文本数据重写
    @Override
    public Message2 setBody(byte... body) {
        try {
            this.document = a_2.b(new String(body, charset));
        } catch (UnsupportedEncodingException ex) {
            AppLog.createErrorLog("", ex);
        }
        return this;
    }

    @Override
    public byte[] getBody() {
        byte[] raw = null;
        try {
            raw = document.a().getBytes(this.charset);
        } catch (UnsupportedEncodingException ex) {
            AppLog.createErrorLog("", ex);
            raw = new byte[0];
        }
        return raw;
    }

}
