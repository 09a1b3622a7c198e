/*
 * Keeps the body as a JSON document with HEAD and BODY objects, and overrides the body accessors
 * so the bytes on the wire are that document encoded in the chosen charset. Any bytes that are set
 * or parsed are decoded and replace the whole document. getBody serializes the document anew on
 * every call.
 */
package com.renletro.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.icardreader.codec.AppLog;

import java.io.UnsupportedEncodingException;

/**
 * 键值协议文本消息。消息体为按指定字符集编码的文本，包含HEAD和BODY两部分。
 *
 */
public class TextMessage
        extends Message2 {

    private String charset = "UTF-8";

    private JSONObject document;

    public TextMessage() {
        this("UTF-8");
    }

    public TextMessage(String charset) {
        this.document = new JSONObject();
        this.charset = charset;
    }

    // 方便数据构建与读取
    private JSONObject getHeader() {
        // Creates and stores an empty HEAD when none exists, so even getCode adds one to the
        // document.
        JSONObject header = document.getJSONObject("HEAD");
        if (header == null) {
            header = new JSONObject();
            document.put("HEAD", header);
        }
        return header;
    }

    public Integer getCode() {
        return getHeader().getInteger("CODE");
    }

    public TextMessage setPayload(JSONObject map) {
        document.put("BODY", map);
        return this;
    }

    public JSON getPayload() {
        return (JSON) document.get("BODY");
    }

    /**
     * 设置Body中某个字段的值
     * @param k 字段名
     * @param v 字段值
     * @return 消息本身
     */
    public TextMessage putField(String k, Object v) {
        // Creates BODY on first use. If BODY is not a JSON object, for example one parsed as an
        // array, this throws.
        JSON entity = this.getPayload();
        if (entity == null) {
            entity = new JSONObject();
            this.setPayload((JSONObject) entity);
        }
        if (entity instanceof JSONObject) {
            ((JSONObject) entity).put(k, v);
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
        JSON entity = this.getPayload();
        // A missing BODY yields null rather than an exception.
        if (entity == null) return null;
        if (entity instanceof JSONObject) {
            return ((JSONObject) entity).get(k);
        } else {
            throw new RuntimeException("");
        }
    }

    @Override
    public boolean needsReply() {
        // Always false, so Connection never logs the bytes of text messages.
        return false;
    }

    // 文本数据重写
    @Override
    public Message2 setBody(byte... body) {
        try {
            // An unsupported charset is logged and the previous document is kept.
            this.document = JSON.parseObject(new String(body, charset));
        } catch (UnsupportedEncodingException ex) {
            AppLog.createErrorLog("", ex);
        }
        return this;
    }

    // parse 按下标截取消息体，同样解析为文本
    @Override
    public Message2 setBody(int index, int length, byte... body) {
        // The superclass copies the slice into its raw body field, and that field's getBody result
        // is then decoded as text.
        super.setBody(index, length, body);
        return setBody(super.getBody());
    }

    @Override
    public byte[] getBody() {
        byte[] raw = null;
        try {
            raw = document.toJSONString().getBytes(this.charset);
        } catch (UnsupportedEncodingException ex) {
            AppLog.createErrorLog("", ex);
            raw = new byte[0];
        }
        return raw;
    }

}
