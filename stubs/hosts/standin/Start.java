package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.activity.WebMain;
import com.zenronix.hodo.palm.common.CommonTools;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's start, under Robolectric as its Android host (see README): Android creates
 * MyApplication and WebMain from the manifest, with the update and decode server stand-ins up,
 * Bluetooth on and the three readers paired. It prints what the web view loaded, then plays the
 * web page: -Dcmd and -Djson give bridge commands (several separated by ';'; a step "@..." answers
 * the screen WebMain opened for a result), -Dclick presses a dialog's button, -Dkey=back presses
 * the back key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {XintongReader.class, WebPage.class})
public class Start {

    static final String[] READERS = {"8C:DE:52:F0:7D:66", "20:15:08:08:07:15", "00:0E:0E:03:83:ED"};

    private final List<Dialog> dialogsSeen = new ArrayList<Dialog>();
    private final Set<Notification> notificationsSeen = new HashSet<Notification>();
    private int toastsSeen;
    private int reloadsSeen;
    private boolean finishSeen;
    private WebMain main;

    @BeforeClass
    public static void servers() throws Exception {
        String folder = System.getProperty("update.dir", "target/update");
        UpdateServer.up(8081, new File(folder));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DecodeServer.up(10002, app.getString(R.string.reader_account), app.getString(R.string.reader_password),
                app.getString(R.string.reader_key));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
        for (String address : READERS) paired.add(adapter.getRemoteDevice(address));
        shadowOf(adapter).setBondedDevices(paired);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty("nonet") != null) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        if (System.getProperty("cust") != null) CommonTools.putString(app, System.getProperty("cust"));
        if (System.getProperty("gesture") != null) CommonTools.setGestureString(app, System.getProperty("gesture"));

        main = Robolectric.buildActivity(WebMain.class).setup().get();
        settle();

        String click = System.getProperty("click");
        if (click != null) {
            clickDialogButton(click);
            settle();
        }
        String[] cmds = System.getProperty("cmd", "").split(";");
        String[] jsons = System.getProperty("json", "").split(";", -1);
        WebMain.WebViewJavascriptBridge bridge = (WebMain.WebViewJavascriptBridge) shadowOf(WebMain.webView)
                .getJavascriptInterface("WebViewJavascriptBridge");
        for (int i = 0; i < cmds.length; i++) {
            if (cmds[i].isEmpty()) continue;
            if (cmds[i].startsWith("@")) {
                answer(cmds[i].substring(1).split(","));
                settle();
                continue;
            }
            String json = i < jsons.length ? jsons[i] : "";
            System.out.println("callMotion(" + cmds[i] + ", " + json + ") returned: " + bridge.callMotion(cmds[i], json));
            settle();
        }
        if ("back".equals(System.getProperty("key"))) {
            System.out.println("back key");
            main.onBackPressed();
            settle();
        }
    }

    /** Runs the main looper until nothing new has happened for a while, printing what did. */
    private void settle() throws Exception {
        long quiet = System.currentTimeMillis();
        long end = quiet + 30000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) quiet = System.currentTimeMillis();
            Thread.sleep(100);
        }
    }

    private boolean report() {
        boolean any = false;
        synchronized (WebPage.loaded) {
            for (String url : WebPage.loaded) {
                System.out.println("web view loaded: " + (url.length() > 300 ? url.substring(0, 300) + "... (" + url.length() + " chars)" : url));
                any = true;
            }
            WebPage.loaded.clear();
        }
        if (shadowOf(WebMain.webView).getReloadInvocations() > reloadsSeen) {
            reloadsSeen = shadowOf(WebMain.webView).getReloadInvocations();
            System.out.println("web view reloaded");
            any = true;
        }
        if (main.isFinishing() && !finishSeen) {
            finishSeen = true;
            System.out.println("WebMain finished");
            any = true;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            any = true;
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogsSeen.contains(dialog) && dialog instanceof AlertDialog) {
                dialogsSeen.add(dialog);
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
                        + " [" + text(alert.getButton(AlertDialog.BUTTON_POSITIVE)) + "] [" + text(alert.getButton(AlertDialog.BUTTON_NEGATIVE)) + "]");
                any = true;
            }
        }
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started + (started.getData() == null ? "" : " data " + started.getData())
                    + (started.getExtras() == null ? "" : " extras " + started.getExtras()));
            any = true;
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("started service: " + service);
            run(service);
            any = true;
        }
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (notificationsSeen.add(n)) System.out.println("notification: " + n.tickerText);
        }
        return any;
    }

    private static String text(Button button) {
        return button == null ? "" : String.valueOf(button.getText());
    }

    /** Runs a service that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws RuntimeException {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Unlike Android, which keeps one running instance per service class, calls onCreate
            // only when it creates that instance and gives each start a rising start id, here
            // every started intent gets a newly built service with onCreate and then
            // onStartCommand(intent, 0, 1).
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void clickDialogButton(String label) {
        for (Dialog dialog : dialogsSeen) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && label.contentEquals(button.getText())) {
                    System.out.println("click: " + label);
                    button.performClick();
                    return;
                }
            }
        }
        System.out.println("no dialog button " + label);
    }

    /**
     * Answers the last screen WebMain opened for a result: "CODE" and extras "key=value"; the
     * extra "data" is the result's Uri, and "output=FILE" copies FILE to the screen's output Uri
     * (the crop app's part). "run" runs the screen itself (the UnionPay pay screen stand-in).
     */
    private void answer(String[] parts) throws Exception {
        List<ShadowActivity.IntentForResult> all = new ArrayList<ShadowActivity.IntentForResult>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) all.add(next);
        if (all.isEmpty()) {
            System.out.println("no screen to answer");
            return;
        }
        ShadowActivity.IntentForResult last = all.get(0); // the newest
        int code;
        Intent data;
        if (parts[0].equals("run")) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(last.intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, last.intent).setup().get();
            code = shadowOf(screen).getResultCode();
            data = shadowOf(screen).getResultIntent();
        } else {
            code = Integer.parseInt(parts[0]);
            data = new Intent();
            for (int i = 1; i < parts.length; i++) {
                String key = parts[i].substring(0, parts[i].indexOf('='));
                String value = parts[i].substring(parts[i].indexOf('=') + 1);
                if (key.equals("data")) {
                    data.setData(Uri.parse(value));
                } else if (key.equals("output")) {
                    Uri output = last.intent.getParcelableExtra("output");
                    new File(output.getPath()).getParentFile().mkdirs();
                    Files.copy(new File(value).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    data.putExtra(key, value);
                }
            }
        }
        System.out.println("answer request " + last.requestCode + ": " + code + " " + data + (data != null && data.getExtras() != null ? " extras " + data.getExtras() : ""));
        main.onActivityResult(last.requestCode, code, data);
    }
}
