/*
 * Builds a ReaderDriver with an empty IdCardListener, nulls for its second and third arguments,
 * and a ManagerInfo for a local host, port 10002 and a 16-byte hex key. It then expects readCard
 * to answer -1 and cardPowerOn to throw IOException, because no reader is connected.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReaderDriverTest {

    @Test
    public void readCardAnswersMinusOneWithoutAReader() throws Exception {
        IdCardListener listener = new IdCardListener() {
            public void idImage(byte[] image) { }
            public void idInfoText(byte[] info) { }
            public void idInfo(Map<String, String> idCard) { }
            public void onNetDelayChange(long timeout) { }
        };
        ReaderDriver driver = new ReaderDriver(listener, null, null,
                new ManagerInfo().host("127.0.0.1").port(10002).key("00112233445566778899AABBCCDDEEFF"));
        assertEquals(-1, driver.readCard(5000));
        try {
            driver.cardPowerOn();
            fail("no reader is connected");
        } catch (IOException expected) {
        }
    }
}
