package com.sdses;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import java.io.IOException;

import standin.PlacedCard;

/**
 * Stand-in for the "shensi" Bluetooth ID-card reader's SDK (a device, not rebuilt here).
 * connectBt reaches a bonded reader (callback 7, else 8); id2ShakeHand fails unless connected;
 * id2ReadCard reads the card placed with {@link PlacedCard}, null when there is none.
 */
public class BtReaderClient {

    public interface BtStateCallback {
        void onBtState(int what, int para2, Activity pActivity);
    }

    private final Activity activity;
    private BtStateCallback callback;
    private boolean connected;

    public BtReaderClient(Activity activity) {
        this.activity = activity;
    }

    public void setCallBack(BtStateCallback callback) {
        this.callback = callback;
    }

    public void Start() {
    }

    public void connectBt(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        connected = adapter != null && adapter.isEnabled()
                && adapter.getBondedDevices().contains(adapter.getRemoteDevice(address));
        if (callback != null) callback.onBtState(connected ? 7 : 8, 0, activity);
    }

    public void id2ShakeHand() throws IOException {
        if (!connected) throw new IOException("reader not connected");
    }

    public Id2Data id2ReadCard() throws IOException {
        id2ShakeHand();
        PlacedCard card = PlacedCard.current();
        if (card == null) return null;
        Id2Data data = new Id2Data();
        data.Name = card.name;
        data.Gender = card.gender;
        data.Nation = card.nation;
        data.BirthDay = card.birth;
        data.Address = card.address;
        data.IdNum = card.number;
        data.Issue = card.authority;
        data.EffDate = card.validFrom;
        data.ExpDate = card.validTo;
        data.photo = card.photo;
        return data;
    }
}
