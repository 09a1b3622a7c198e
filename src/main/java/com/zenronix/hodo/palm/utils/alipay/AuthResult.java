/*
 * Parses an Alipay authorization result map once, in the constructor, into three fields; each
 * field stays null when the map, its key or the matching pair is absent.
 */
package com.zenronix.hodo.palm.utils.alipay;

import java.util.Map;

/**
 * 支付宝授权结果：resultStatus 及 result 文本（key="value"&...）中的 result_code 与 auth_code
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Each pair splits at its first '=', so values may contain '='. Pairs without '=' are
        // skipped, and a repeated key keeps its last value. Example: result_code="200" with
        // removeBrackets true yields 200.
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            String key = pair.substring(0, eq);
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
