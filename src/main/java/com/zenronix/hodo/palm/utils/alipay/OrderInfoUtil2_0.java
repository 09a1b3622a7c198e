/*
 * Builds the parameter map for an Alipay app-pay order, turns it into a URL-encoded query string,
 * and signs the same parameters with an RSA private key. buildOrderParam and getSign both go
 * through join(), which sorts the keys. The encoded string and the signed string therefore list
 * parameters in the same order and differ only in encoding.
 */
package com.zenronix.hodo.palm.utils.alipay;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 支付宝 APP 支付订单参数的构造与签名
 */
public class OrderInfoUtil2_0 {

    /**
     * 构造支付订单参数列表
     */
    public static Map<String, String> buildOrderParamMap(String appid, String total_amount, String subject,
            String body, String order_id, String notify_url, boolean rsa2) {
        // The true argument makes the fastjson object keep insertion order, so biz_content lists
        // its fields in the order they are put below.
        JSONObject biz = new JSONObject(true);
        biz.put("timeout_express", "30m");
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        biz.put("total_amount", total_amount);
        biz.put("subject", subject);
        biz.put("body", body);
        biz.put("out_trade_no", order_id);

        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appid);
        params.put("biz_content", biz.toJSONString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        // The timestamp uses the device's default time zone.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        params.put("version", "1.0");
        params.put("notify_url", notify_url);
        return params;
    }

    /**
     * 构造支付订单参数信息：key=value&...，value 经 UTF-8 URL 编码
     */
    public static String buildOrderParam(Map<String, String> map) {
        return join(map, true);
    }

    /**
     * 对支付参数签名：按 key 排序拼接（不编码）后用私钥签名，返回 sign=URL编码的签名
     */
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            // The key must be the Base64 text of a PKCS#8 private key. Bad Base64 raises
            // IllegalArgumentException and a bad key raises GeneralSecurityException; both are
            // caught below.
            signature.initSign(factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT))));
            signature.update(join(map, false).getBytes("UTF-8"));
            String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
            // The signature is Base64 with no line breaks, then URL-encoded so that characters
            // such as '+' and '/' survive in the query string.
            return "sign=" + URLEncoder.encode(sign, "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            // On any failure the value is empty, so the caller still gets a well-formed sign=
            // pair.
            return "sign=";
        }
    }

    private static String join(Map<String, String> map, boolean encode) {
        // Keys are sorted in ascending String order because the HashMap keeps none. Example with
        // encoding on: {b=2, a=x y} gives a=x+y&b=2.
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) sb.append('&');
            String value = map.get(key);
            try {
                sb.append(key).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (UnsupportedEncodingException e) {
                sb.append(key).append('=').append(value);
            }
        }
        return sb.toString();
    }
}
