/*
 * Robolectric tests of how WebMain starts: the page its web view loads first when logged out, with
 * saved customer info and with no network, and the update flow from dialog to install screen.
 * Before the class, UpdateServer on port 8081 serves a temp folder with a version file of 2 and a
 * palm.apk of 200000 bytes from Random(7). The update test walks the path by hand: it presses the
 * dialog's positive button, idles the main looper, picks out the UpdateService intent and runs
 * that service, then polls for the install intent and compares its file with those bytes.
 */
package com.zenronix.hodo.palm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenronix.hodo.palm.common.CommonTools;
import com.zenronix.hodo.palm.service.UpdateService;
import com.zenronix.hodo.palm.utils.ConstantUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class WebMainStartTest {

    private static File folder;
    private static byte[] apk = new byte[200000];

    @BeforeClass
    public static void newerVersionOnTheServer() throws Exception {
        folder = Files.createTempDirectory("update").toFile();
        Files.write(new File(folder, "version").toPath(), "2\n".getBytes());
        new Random(7).nextBytes(apk);
        Files.write(new File(folder, "palm.apk").toPath(), apk);
        UpdateServer.up(8081, folder);
    }

    @AfterClass
    public static void noUpdate() throws Exception {
        // Repoints port 8081 at a subfolder that is never created, so the version and apk files
        // written above are no longer what the server is given.
        UpdateServer.up(8081, new File(folder, "none"));
    }

    private static WebMain start() {
        // setup() takes the activity through create, start and resume, so its first page load and
        // any dialog are done before the caller asserts.
        return Robolectric.buildActivity(WebMain.class).setup().get();
    }

    @Test
    public void loadsTheLoginPageWhenNotLoggedIn() {
        start();
        // webView is read statically from WebMain, so the shadow sees the view of the activity
        // started last.
        assertEquals(ConstantUtils.APP_WEN_LOGIN, shadowOf(WebMain.webView).getLastLoadedUrl());
    }

    @Test
    public void loadsTheIndexPageWithCustomerInfoSaved() {
        CommonTools.putString(RuntimeEnvironment.getApplication(), "{\"phone\":\"13800000000\"}");
        start();
        assertEquals(ConstantUtils.APP_HUIWEN_INDEX, shadowOf(WebMain.webView).getLastLoadedUrl());
    }

    @Test
    public void showsTheNetworkNoticeWithoutNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebMain main = start();
        assertEquals("file:///android_asset/www/network_anomaly.html", shadowOf(WebMain.webView).getLastLoadedUrl());
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        // Back on the network notice page is expected to finish the activity rather than step back
        // in the web view.
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateDialogDownloadsTheApkAndAsksToInstallIt() throws Exception {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件升级", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the started-service queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each call removes one intent from the started-service queue, so this skips any services
        // the app started before UpdateService.
        while (!update.getComponent().getClassName().equals(UpdateService.class.getName())) {
            update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("红豆掌柜", update.getStringExtra("app_name"));
        // Robolectric only records started services, so the test builds this one and runs
        // onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);

        Intent install = null;
        // Polls up to 100 times at 100 ms, about 10 s in all, because the install intent is
        // expected only once the apk download ends.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data Uri is a file path whose contents must equal all 200000 bytes
        // of apk.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
