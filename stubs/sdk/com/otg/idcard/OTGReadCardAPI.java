package com.otg.idcard;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import standin.PlacedCard;

/**
 * Stand-in for the "yishu" Bluetooth ID-card reader's SDK (a device, not rebuilt here). It reads
 * the card placed with {@link PlacedCard}: BtReadCard answers 90 when read, 42 when no card is on
 * the reader and 2 when the reader is not reachable (Bluetooth off or no address set).
 */
public class OTGReadCardAPI {

    private String mac;
    private PlacedCard card;

    public OTGReadCardAPI(Context context) {
    }

    public void setpathflag(int flag) {
    }

    public void setmac(String mac) {
        this.mac = mac;
    }

    public int BtReadCard(BluetoothAdapter adapter) {
        if (adapter == null || !adapter.isEnabled() || mac == null || mac.isEmpty()) return 2;
        card = PlacedCard.current();
        return card == null ? 42 : 90;
    }

    public String Name() {
        return card.name;
    }

    public String CardNo() {
        return card.number;
    }

    public byte[] GetImage() {
        return card.photo;
    }

    public String SexL() {
        return card.gender;
    }

    public String NationL() {
        return card.nation;
    }

    /** yyyyMMdd */
    public String Born() {
        return card.birth;
    }

    /** yyyy年MM月dd日 */
    public String BornL() {
        return card.birth.substring(0, 4) + "年" + card.birth.substring(4, 6) + "月" + card.birth.substring(6) + "日";
    }

    public String Police() {
        return card.authority;
    }

    public String Address() {
        return card.address;
    }

    /** yyyyMMddyyyyMMdd */
    public String Activity() {
        return card.validFrom + card.validTo;
    }

    /** yyyy.MM.dd-yyyy.MM.dd */
    public String ActivityL() {
        return dotted(card.validFrom) + "-" + dotted(card.validTo);
    }

    private static String dotted(String date) {
        return date.length() != 8 ? date : date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6);
    }

    /** The card's DN code: none on the stand-in. */
    public String DNcode() {
        return "";
    }

    public void release() {
        card = null;
    }
}
