/*
 * Runs WebMain under Robolectric and calls its JavaScript bridge object directly, checking what
 * each command does. The commands cover values kept through CommonTools, intents for calling,
 * downloading, camera, album, crop and gesture screens, ID-card reads over paired Bluetooth
 * readers, and three payment flows. Results reach the page as javascript: URLs loaded into the
 * static WebMain.webView, so most assertions read the last loaded URL. Before each test, setUp
 * calls DecodeServer.up on port 10002 and pairs three Bluetooth devices. Screens that WebMain
 * opens for a result are answered by calling its onActivityResult by hand.
 */
package com.zenronix.hodo.palm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.PayActivity;
import com.unionpay.UPPayAssistEx;
import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.common.CommonTools;
import com.zenronix.hodo.palm.service.IntentService;
import com.zenronix.hodo.palm.utils.ConstantUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.DecodeServer;
import standin.XintongReader;

/**
 * Native graphics make the JPEG encoding of test pictures real, and XintongReader is installed as
 * a Robolectric shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = XintongReader.class)
public class WebMainBridgeTest {

    /**
     * The activity built by start(), which answer() needs in order to deliver results.
     */
    private WebMain main;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() throws Exception {
        // A bare Activity, built only to read the reader account, password and key resources
        // passed to DecodeServer.up.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        DecodeServer.up(10002, app.getString(R.string.reader_account), app.getString(R.string.reader_password),
                app.getString(R.string.reader_key));
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        // The adapter shadow reports these three devices as bonded.
        for (String address : new String[] {"8C:DE:52:F0:7D:66", "20:15:08:08:07:15", "00:0E:0E:03:83:ED"}) {
            paired.add(adapter.getRemoteDevice(address));
        }
        shadowOf(adapter).setBondedDevices(paired);
        // Storage is mounted by default; cameraNeedsExternalStorage switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clears the idcard.file system property after each test, so a value set during one test
        // cannot carry into the next.
        System.clearProperty("idcard.file");
    }

    private WebMain start() {
        // setup() runs create, start and resume. The web view is a static field, so the helpers
        // read WebMain.webView rather than main.
        main = Robolectric.buildActivity(WebMain.class).setup().get();
        return main;
    }

    private String call(String command, String json) {
        // Fetches the object registered under WebViewJavascriptBridge and calls callMotion on the
        // test thread, as page script would.
        return ((WebMain.WebViewJavascriptBridge) shadowOf(WebMain.webView)
                .getJavascriptInterface("WebViewJavascriptBridge")).callMotion(command, json);
    }

    private static String url() {
        // Commands answer the page by loading javascript: URLs, so the last loaded URL is what the
        // tests inspect.
        return shadowOf(WebMain.webView).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms (about 10 s). Each round first runs whatever background work
        // has posted to the main looper.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** Answers the screen WebMain opened last for a result, as Android hands results back. */
    private ShadowActivity.IntentForResult answer(int code, Intent data) {
        // getNextStartedActivityForResult removes the entry it returns, so successive calls answer
        // the opened screens in order.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        main.onActivityResult(opened.requestCode, code, data);
        // Runs the work posted by onActivityResult before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static File picture() throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A small one-colour JPEG. Once sent to the page as Base64 it begins with /9j/, the
        // encoding of the JPEG start bytes FF D8 FF.
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void settingsAndInformationCommands() {
        start();
        // isConnect follows the adapter's enabled state and turns to "false" at the end of this
        // test.
        assertEquals("true", call("isConnect", ""));
        assertEquals("1-1.0", call("getVersionCode", ""));

        // Started services that come before the IntentService one are skipped.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!push.getComponent().getClassName().equals(IntentService.class.getName())) {
            push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is created and started by hand, and getCID is then expected to equal the
        // clientid extra of its intent.
        Robolectric.buildService(IntentService.class, push).create().startCommand(0, 1);
        assertEquals(push.getStringExtra("clientid"), call("getCID", ""));

        call("setURL", "http://localhost:8081/shop");
        assertEquals("http://localhost:8081/shop", call("getURL", ""));
        call("deleteURLInfo", "");
        assertNull(call("getURL", ""));
        call("setCustInfo", "{\"phone\":\"13800000000\"}");
        assertEquals("{\"phone\":\"13800000000\"}", call("getCustInfo", ""));
        call("deleteCustInfo", "");
        assertNull(call("getCustInfo", ""));
        // The spaces around the URL are trimmed before it is saved.
        call("load_url", " http://localhost:8081/next ");
        assertEquals("http://localhost:8081/next", CommonTools.getLoadUrlString(main));
        assertNull(call("alibabaPay", "{\"order_id\":\"1\",\"order_name\":\"n\",\"pay_fee\":2,\"call_back_url\":\"u\",\"pay_type\":\"charge\"}"));

        shadowOf(adapter).setEnabled(false);
        assertEquals("false", call("isConnect", ""));
    }

    @Test
    public void callDownloadClearCacheAndDropOut() {
        start();
        // phonecall starts ACTION_CALL with a tel: URI, and downloadApk starts ACTION_VIEW of the
        // URL.
        call("phonecall", "13800000000");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800000000", dial.getData().toString());
        call("downloadApk", "http://localhost:8081/update/palm.apk");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8081/update/palm.apk", view.getData().toString());

        // A cache file and a file in the database dir, created so that clearWebCache can be seen
        // deleting them.
        File cached = new File(main.getCacheDir(), "page.html");
        File database = new File(main.getDir("database", 0), "web.db");
        try {
            assertTrue(cached.createNewFile() && database.createNewFile());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The cookie is expected to be gone afterwards as well, along with one reload and a cache
        // clear on the web view.
        android.webkit.CookieManager.getInstance().setCookie("http://localhost:8081", "session=1");
        call("clearWebCache", "");
        assertFalse(cached.exists() || database.exists());
        assertNull(android.webkit.CookieManager.getInstance().getCookie("http://localhost:8081"));
        assertEquals(1, shadowOf(WebMain.webView).getReloadInvocations());
        assertTrue(shadowOf(WebMain.webView).wasClearCacheCalled());

        call("drop_Out", "");
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyGoesBackLeavesHomeToThePageAndLeavesOnLogin() {
        // Stores "{}" through CommonTools.putString before start, as
        // forgottenGestureAtStartLogsOut does.
        CommonTools.putString(RuntimeEnvironment.getApplication(), "{}");
        start();
        // Back on the start page loads javascript:dropout(), back on the orders page loads
        // javascript:backURL(), and back on the login page finishes the activity.
        main.onBackPressed();
        assertEquals("javascript:dropout()", url());
        WebMain.webView.loadUrl(ConstantUtils.APP_HOST + "/palm/index.html#/lm/orders");
        main.onBackPressed();
        assertEquals("javascript:backURL()", url());
        WebMain.webView.loadUrl(ConstantUtils.APP_WEN_LOGIN);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothReadsThePlacedCardOnEachReader() throws Exception {
        // Calls BlueReaderHelperTest.placeCard so that a card is available before any reader is
        // tried.
        com.zenronix.hodo.palm.utils.bluetooth.BlueReaderHelperTest.placeCard();
        start();
        for (String reader : new String[] {"xintong", "yishu", "shensi"}) {
            // Loading the login page first replaces the previous reader's setIDinfo URL; otherwise
            // await would pass at once.
            WebMain.webView.loadUrl(ConstantUtils.APP_WEN_LOGIN);
            call("bluetooth", reader);
            await(() -> url().startsWith("javascript:setIDinfo("));
            // Strips the prefix javascript:setIDinfo(' and the final two characters ') to leave
            // the JSON argument.
            String json = url().substring("javascript:setIDinfo('".length(), url().length() - 2);
            JSONObject card = new JSONObject(json);
            assertEquals(reader, "李四", card.getString("name"));
            assertEquals(reader, "310101198507161234", card.getString("cardNo"));
            assertEquals(reader, "19850716", card.getString("birth"));
            assertEquals(reader, "上海市黄浦区南京路1号", card.getString("address"));
            assertEquals(reader, "2015.03.01-2035.03.01", card.getString("period"));
            // The photo arrives as a Base64 JPEG.
            assertTrue(reader, card.getString("picture").startsWith("/9j/"));
        }
    }

    @Test
    public void bluetoothWithNoCardOrBluetoothOffTellsThePerson() throws Exception {
        start();
        call("bluetooth", "yishu");
        // The yishu message appears after background work, while the shensi message is checked
        // right after its call returns.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("请放置身份证！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        call("bluetooth", "shensi");
        assertEquals("读二代证失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        call("bluetooth", "xintong");
        // The xintong read without a card gets one second and a looper run, and after that it must
        // not have delivered any card data.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(url().startsWith("javascript:setIDinfo("));

        // With Bluetooth off, the bridge shows a dialog instead of reading.
        shadowOf(adapter).setEnabled(false);
        call("bluetooth", "xintong");
        assertEquals("开启蓝牙，连接设备！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void payByAlipayWechatAndUnionpay() throws Exception {
        // A fresh 2048-bit RSA key, PKCS#8-encoded and turned into Base64 text, is passed as the
        // order's private_key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        String urls = "\"successURL\":\"http://localhost:8081/ok\",\"failURL\":\"http://localhost:8081/fail\",";
        String alipay = "{\"type\":\"alipay\"," + urls + "\"appid\":\"2016\",\"total_amount\":\"0.01\",\"subject\":\"s\","
                + "\"body\":\"b\",\"order_id\":\"A1\",\"notify_url\":\"http://localhost:8081/n\",\"private_key\":\"" + key + "\"}";
        start();
        // With the answer PayTask holds before any setAnswer, the page goes to failURL; with
        // answer 9000 it goes to successURL.
        call("pay", alipay);
        await(() -> "http://localhost:8081/fail".equals(url()));
        PayTask.setAnswer("9000");
        try {
            call("pay", alipay);
            await(() -> "http://localhost:8081/ok".equals(url()));
        } finally {
            // Put back in finally, so a failed await cannot leave 9000 in place for later tests.
            PayTask.setAnswer("4000");
        }

        // The WeChat request must carry prepay_id as prepayId, mch_id as partnerId, and the fixed
        // package Sign=WXPay.
        call("pay", "{\"type\":\"wechat\"," + urls + "\"backPayURL\":\"b\",\"appid\":\"wx1\",\"mch_id\":\"m1\","
                + "\"prepay_id\":\"p1\",\"nonce_str\":\"n1\",\"time_stamp\":\"1\",\"sign\":\"sg\"}");
        assertEquals("p1", WXAPIFactory.lastRequest.prepayId);
        assertEquals("m1", WXAPIFactory.lastRequest.partnerId);
        assertEquals("Sign=WXPay", WXAPIFactory.lastRequest.packageValue);

        for (String result : new String[] {"fail", "success"}) {
            // Each round builds PayActivity from the intent WebMain opened and feeds its result
            // back by hand: fail leads to failURL and success to successURL.
            UPPayAssistEx.setAnswer(result, null);
            call("pay", "{\"type\":\"unionpay\"," + urls + "\"backPayURL\":\"b\",\"tn\":\"T1\"}");
            ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            Activity wallet = Robolectric.buildActivity(PayActivity.class, opened.intent).setup().get();
            main.onActivityResult(opened.requestCode, shadowOf(wallet).getResultCode(), shadowOf(wallet).getResultIntent());
            assertEquals(result.equals("fail") ? "http://localhost:8081/fail" : "http://localhost:8081/ok", url());
        }
        // Restores the fail answer for later tests.
        UPPayAssistEx.setAnswer("fail", null);

        // the next screen's result is a photo's again, not the wallet's
        call("getCamera", "front");
        answer(Activity.RESULT_OK, new Intent().putExtra("path", picture().getPath()));
        assertTrue(url().startsWith("javascript:setFrontPic('/9j/"));
    }

    @Test
    public void cameraSendsEachTypesPhotoToItsPageFunction() throws Exception {
        // Each command type is paired with the suffix of the page function it must call, as in
        // setFrontPic.
        String[][] types = {{"front", "Front"}, {"back", "Back"}, {"hand", "Hand"}, {"regist", "Regist"},
                {"doorhead", "Doorhead"}, {"business", "Business"}, {"makecard", "Makecard"},
                {"transfer", "Transfer"}, {"aphotograph", "Aphotograph"}, {"sim", "Sim"}};
        File photo = picture();
        start();
        for (String[] type : types) {
            call("getCamera", type[0]);
            // Every type opens Photograph for a result, and the photo's path comes back as Base64
            // in javascript:set<Type>Pic(...).
            ShadowActivity.IntentForResult opened = answer(Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
            assertEquals(Photograph.class.getName(), opened.intent.getComponent().getClassName());
            assertTrue(url(), url().startsWith("javascript:set" + type[1] + "Pic('/9j/"));
        }
    }

    @Test
    public void cameraNeedsExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        call("getCamera", "front");
        // Nothing was queued for a result, so this returns null.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void photoAlbumPicksCropsAndSendsTheCrop() throws Exception {
        File photo = picture();
        start();
        call("getPhotoAlbum", "back");
        // The pick is answered with the file's Uri, and WebMain then opens a crop screen on that
        // same Uri.
        ShadowActivity.IntentForResult pick = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // peek leaves the crop entry queued, so the later answer() delivers to it.
        ShadowActivity.IntentForResult crop = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // the crop app writes its result to the output Uri
        File output = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        // The output folder may not exist yet, so it is created before the copy.
        output.getParentFile().mkdirs();
        java.nio.file.Files.copy(photo.toPath(), output.toPath());
        // An empty result intent is enough here because the crop is read from the output file.
        answer(Activity.RESULT_OK, new Intent());
        assertTrue(url().startsWith("javascript:setBackPic('/9j/"));
    }

    @Test
    public void securityViewCommandsOpenTheGestureScreens() {
        start();
        call("deleteSecurityView", "");
        // With no saved gesture, deleteSecurityView answers the page with code 1 at once.
        assertEquals("javascript:deleteGesturePassword('1')", url());

        call("addSecurityView", "");
        // peek lets the edit screen run on this intent while answer() still finds the entry later.
        ShadowActivity.IntentForResult edit = shadowOf(main).peekNextStartedActivityForResult();
        GestureEditActivity screen = Robolectric.buildActivity(GestureEditActivity.class, edit.intent).setup().get();
        GestureActivityTest.draw(screen, "2589");
        GestureActivityTest.draw(screen, "2589");
        // Adding a gesture uses request code 8.
        assertEquals(8, answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()).requestCode);
        assertEquals("2589", CommonTools.getGestureString(main));

        call("addSecurityView", "");
        // With a gesture saved, add first opens verification (request 11), and answering it with 1
        // then opens the edit screen.
        assertEquals(11, answer(1, new Intent()).requestCode);
        assertEquals(GestureEditActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // modifying keeps the gesture until a new one is drawn, and reports no deletion
        assertEquals("2589", CommonTools.getGestureString(main));
        assertFalse(url(), url().contains("deleteGesturePassword('2')"));

        CommonTools.setGestureString(main, "2589");
        call("deleteSecurityView", "");
        // Answering the delete verification (request 12) with 10 reports '3'. Answering it with 1
        // reports '2' and clears the saved gesture.
        assertEquals(12, answer(10, new Intent()).requestCode);
        assertEquals("javascript:deleteGesturePassword('3')", url());
        call("deleteSecurityView", "");
        answer(1, new Intent());
        assertEquals("javascript:deleteGesturePassword('2')", url());
        assertNull(CommonTools.getGestureString(main));
    }

    @Test
    public void forgottenGestureAtStartLogsOut() {
        CommonTools.putString(RuntimeEnvironment.getApplication(), "{}");
        CommonTools.setGestureString(RuntimeEnvironment.getApplication(), "1235");
        start();
        // With a gesture saved, start opens verification at request 0. Answering 2 (forgotten)
        // must clear the gesture and the stored string and load the login page.
        ShadowActivity.IntentForResult verify = answer(2, new Intent());
        assertEquals(0, verify.requestCode);
        assertEquals("验证手势密码", verify.intent.getStringExtra("take_type"));
        assertNull(CommonTools.getGestureString(main));
        assertNull(CommonTools.getString(main));
        assertEquals(ConstantUtils.APP_WEN_LOGIN, url());
    }
}
