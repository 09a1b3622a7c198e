package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in input shared by the ID-card reader stand-ins (xintong, yishu, shensi): the card placed
 * on the readers. The system property {@code idcard.file} names a UTF-8 properties file with the
 * card's fields (name, gender and nation as the chip's codes, birth yyyyMMdd, address, number,
 * authority, validFrom and validTo yyyyMMdd) and {@code photo}, the path of its photo (under
 * 20 KB). No property, or no such file: no card is placed.
 */
public class PlacedCard {

    public String name;
    public String gender;
    public String nation;
    public String birth;
    public String address;
    public String number;
    public String authority;
    public String validFrom;
    public String validTo;
    public byte[] photo;

    /** The card on the readers now, or null. */
    public static PlacedCard current() {
        String path = System.getProperty("idcard.file");
        if (path == null || !new File(path).isFile()) return null;
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            p.load(in);
            PlacedCard card = new PlacedCard();
            card.name = p.getProperty("name", "");
            card.gender = p.getProperty("gender", "");
            card.nation = p.getProperty("nation", "");
            card.birth = p.getProperty("birth", "");
            card.address = p.getProperty("address", "");
            card.number = p.getProperty("number", "");
            card.authority = p.getProperty("authority", "");
            card.validFrom = p.getProperty("validFrom", "");
            card.validTo = p.getProperty("validTo", "");
            String photo = p.getProperty("photo");
            File file = photo == null ? null : new File(photo);
            if (file != null && !file.isAbsolute()) file = new File(new File(path).getParentFile(), photo);
            card.photo = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
            return card;
        } catch (IOException e) {
            return null;
        }
    }
}
