/*
 * Tests OrderInfoUtil2_0's order map, order string and signature, and the PayResult and AuthResult
 * readers. The signing test creates a 2048-bit RSA key pair and passes its private key as base64
 * of the PKCS#8 encoding. It then checks each signature against the order text rebuilt by hand,
 * using the JDK's Signature and the public key.
 */
package com.zenronix.hodo.palm.utils.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    @Test
    public void signedOrderVerifiesWithThePublicKeyForRsa2AndRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());

        // Runs once for RSA2 and once for RSA; each pass must agree on sign_type and on the
        // Signature algorithm, SHA256withRSA or SHA1withRSA.
        for (boolean rsa2 : new boolean[] {true, false}) {
            Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap("2016", "0.01", "开户", "body & more",
                    "A1", "http://127.0.0.1/notify", rsa2);
            assertEquals(rsa2 ? "RSA2" : "RSA", params.get("sign_type"));
            String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
            assertTrue(sign.startsWith("sign="));

            // the signed text: keys sorted, key=value&..., values not encoded
            String signed = "app_id=2016&biz_content=" + params.get("biz_content") + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&notify_url=http://127.0.0.1/notify&sign_type=" + (rsa2 ? "RSA2" : "RSA")
                    + "&timestamp=" + params.get("timestamp") + "&version=1.0";
            Signature verifier = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            verifier.initVerify(pair.getPublic());
            verifier.update(signed.getBytes("UTF-8"));
            // substring(5) drops the 5-character "sign=" prefix; the rest is URL-decoded and then
            // base64-decoded before it is verified against the rebuilt text.
            assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign.substring(5), "UTF-8"))));
        }
    }

    @Test
    public void orderParamCarriesEachValueUrlEncoded() {
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap("2016", "9.50", "开户", "a&b",
                "A1", "http://127.0.0.1/n?x=1", true);
        String order = OrderInfoUtil2_0.buildOrderParam(params);
        // Reserved characters in the value are percent-encoded: ':' as %3A, '/' as %2F, '?' as %3F
        // and '=' as %3D.
        assertTrue(order.contains("notify_url=http%3A%2F%2F127.0.0.1%2Fn%3Fx%3D1"));
        assertTrue(order.contains("method=alipay.trade.app.pay"));
        assertTrue(order.contains("biz_content=%7B"));
        assertTrue(params.get("biz_content").contains("\"out_trade_no\":\"A1\""));
        assertTrue(params.get("biz_content").contains("\"total_amount\":\"9.50\""));
        // Eight key=value pairs, app_id through version as in the signed text above. The '&' in
        // the body "a&b" is encoded inside biz_content, so it adds no extra split.
        assertEquals(8, order.split("&").length);
    }

    @Test
    public void resultsReadTheirFieldsOutOfTheSdkAnswer() {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", "9000");
        answer.put("result", "success=\"true\"&auth_code=\"A9\"&result_code=\"200\"");
        answer.put("memo", "");
        PayResult pay = new PayResult(answer);
        assertEquals("9000", pay.getResultStatus());
        assertEquals(answer.get("result"), pay.getResult());

        // With true the quotes around each value are stripped, so auth_code="A9" gives A9; with
        // false the quotes stay.
        AuthResult stripped = new AuthResult(answer, true);
        assertEquals("200", stripped.getResultCode());
        assertEquals("A9", stripped.getAuthCode());
        assertEquals("\"A9\"", new AuthResult(answer, false).getAuthCode());
    }
}
