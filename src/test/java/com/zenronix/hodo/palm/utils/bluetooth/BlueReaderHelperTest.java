/*
 * Tests reading an ID card through BlueReaderHelper and through the reader library's ReaderDriver
 * and ServerConnection. XintongReader is installed as a Robolectric shadow, and DecodeServer
 * listens on port 10002. Before each test, placeCard writes a card properties file and a 51×63 PNG
 * photo, and the server is set to the account, password and key from the app's string resources.
 * The tests check the JSON the helper reads and its answers with no card and with access refused.
 * They also check a reconnect read through ReaderDriver, and that refused server connections do
 * not pile up open file descriptors.
 */
package com.zenronix.hodo.palm.utils.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.renletro.reader.IdCardListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderDriver;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ServerConnection;
import com.zenronix.hodo.palm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import standin.DecodeServer;
import standin.XintongReader;

/**
 * Native graphics mode makes Bitmap.compress in placeCard write a real PNG, whose exact bytes the
 * avatar check compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = XintongReader.class)
public class BlueReaderHelperTest {

    private Activity activity;
    private byte[] photo;

    /** Places a card on the reader stand-ins, as a person would: a properties file and a photo. */
    public static byte[] placeCard() throws Exception {
        // A fixed folder under the temp directory: each call overwrites its two files, and mkdirs
        // does nothing once the folder exists.
        File dir = new File(System.getProperty("java.io.tmpdir"), "placed-card");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(51, 63, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8899AA);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File file = new File(dir, "card.properties");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write("name=李四\ngender=1\nnation=01\nbirth=19850716\naddress=上海市黄浦区南京路1号\n"
                    + "number=310101198507161234\nauthority=黄浦分局\nvalidFrom=20150301\nvalidTo=20350301\nphoto=photo.png\n");
        }
        // The card is found through this system property. Clearing it, as tearDown and the no-card
        // test do, takes the card away.
        System.setProperty("idcard.file", file.getPath());
        return java.nio.file.Files.readAllBytes(new File(dir, "photo.png").toPath());
    }

    /**
     * DecodeServer.up opens the listener only on its first call. Later calls just replace the
     * account, password and key it accepts, so one server on port 10002 serves every test.
     */
    private DecodeServer server(String password) throws Exception {
        return DecodeServer.up(10002, activity.getString(R.string.reader_account), password,
                activity.getString(R.string.reader_key));
    }

    private BlueReaderHelper connectedHelper() {
        BlueReaderHelper helper = new BlueReaderHelper(activity, new Handler(Looper.getMainLooper()));
        helper.setServerAddress("senter-online.cn");
        helper.setServerPort(10002);
        assertTrue(helper.registerBlueCard(XintongReader.ADDRESS));
        return helper;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        photo = placeCard();
        server(activity.getString(R.string.reader_password));
    }

    @After
    public void tearDown() {
        System.clearProperty("idcard.file");
    }

    @Test
    public void readAnswersThePlacedCardAsWebMainReadsIt() throws Exception {
        JSONObject card = new JSONObject(connectedHelper().read());
        assertEquals("李四", card.getString("name"));
        assertEquals("310101198507161234", card.getString("cardNo"));
        assertEquals("上海市黄浦区南京路1号", card.getString("address"));
        assertEquals("黄浦分局", card.getString("authority"));
        String birth = card.getString("birth");
        // Only positions 0–3, 7–8 and 11–12 are checked, the year, month and day of 19850716, so
        // whatever separates them in birth is not.
        assertEquals("19850716", birth.substring(0, 4) + birth.substring(7, 9) + birth.substring(11, 13));
        assertEquals("2015.03.01-2035.03.01", card.getString("period"));
        assertEquals("", card.getString("sex"));
        JSONArray avatar = card.getJSONArray("avatar");
        assertEquals(photo.length, avatar.length());
        // avatar holds ints; casting each to byte lets an entry of 200 or -56 match the photo byte
        // -56 either way.
        for (int i = 0; i < photo.length; i++) assertEquals(photo[i], (byte) avatar.getInt(i));
    }

    @Test
    public void readAnswersOneWithNoCardAndTwoWhenAccessIsRefused() throws Exception {
        BlueReaderHelper helper = connectedHelper();
        System.clearProperty("idcard.file");
        // With the property cleared, the same connected helper finds no card and answers "1".
        assertEquals("1", helper.read());

        placeCard();
        // The card is back, but the server now wants another password, so access is refused and
        // read answers "2".
        server("another password");
        assertEquals("2", helper.read());
    }

    @Test
    public void connectReconnectsToTheReaderLastConnected() throws Exception {
        final Map<String, String> read = new HashMap<String, String>();
        IdCardListener listener = new IdCardListener() {
            public void idImage(byte[] image) { }
            public void idInfoText(byte[] info) { }
            public void idInfo(Map<String, String> idCard) { read.putAll(idCard); }
            public void onNetDelayChange(long timeout) { }
        };
        ReaderDriver driver = new ReaderDriver(listener, state -> { }, null, new ManagerInfo()
                .key(activity.getString(R.string.reader_key)).host("senter-online.cn").port(10002)
                .accessAccount(activity.getString(R.string.reader_account))
                .accessPassword(activity.getString(R.string.reader_password)).authorise(true));
        // connectTo opens the reader at the address; connect must then reach that same reader
        // again without being given it, and each returns 0.
        assertEquals(0, driver.connectTo(XintongReader.ADDRESS));
        assertEquals(0, driver.connect());
        // readCard answers 0, and by then the listener's idInfo has filled the map, whose
        // ID_NUMBER is the number from the card file.
        assertEquals(0, driver.readCard(20000));
        assertEquals("310101198507161234", read.get("ID_NUMBER"));
    }

    @Test
    public void serverConnectionIsGrantedForTheRightAccountOnly() throws Exception {
        ManagerInfo info = new ManagerInfo().key(activity.getString(R.string.reader_key))
                .accessAccount(activity.getString(R.string.reader_account))
                .accessPassword(activity.getString(R.string.reader_password)).authorise(true);
        ReaderServerInfo decode = new ReaderServerInfo().host("senter-online.cn").port(10002);
        ServerConnection right = new ServerConnection(null).setServer(decode);
        assertEquals(0, right.connect(info));
        right.disconnect();
        ServerConnection wrong = new ServerConnection(null).setServer(decode);
        // accessPassword changes info itself: the loop below reuses info and expects every connect
        // to be refused.
        assertEquals(1, wrong.connect(info.accessPassword("guess")));
        wrong.disconnect();

        // a refused connection closes its socket
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 40; i++) {
            assertEquals(1, new ServerConnection(null).setServer(decode).connect(info));
        }
        // 40 refused connects may raise the open descriptor count by fewer than 20. The cast above
        // needs a JDK on a Unix-like system.
        assertTrue(system.getOpenFileDescriptorCount() - open < 20);
    }
}
