/*
 * Wraps one ReaderDriver, created lazily on the first registerBlueCard call, and acts as its card
 * listener, state listener and retry policy. read() resets the shared card object, then blocks in
 * driver.readCard while the driver's callbacks fill that object's text, fields and photo. It then
 * turns the outcome into JSON or a short code. The handler receives READ_START before each read
 * and READ_RESULT after it, and registerBlueCard must have created the driver before read() is
 * called.
 */
package com.zenronix.hodo.palm.utils.bluetooth;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.IdCardListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderDriver;
import com.renletro.reader.RetryPolicy;
import com.renletro.reader.StateListener;
import com.renletro.reader.StorageLogger;
import com.zenronix.hodo.palm.R;

import java.util.Map;

/**
 * 新通蓝牙读卡器：通过读卡库（ReaderDriver）连接读卡器和解码服务器读取身份证。
 * read() 成功时返回身份证信息的 JSON，失败时返回 WebMain 认识的短错误码。
 */
public class BlueReaderHelper implements IdCardListener, StateListener, RetryPolicy {

    private static final String TAG = "BlueReaderHelper";
    private static final long READ_TIMEOUT = 30000;
    /** 开始读卡 */
    public static final int READ_START = 10000001;
    /** 读卡结束，obj 为结果码 */
    public static final int READ_RESULT = 20000002;

    private final Handler handler;
    private final ManagerInfo info;
    private ReaderDriver driver;
    private IdentityCardZ card;

    public BlueReaderHelper(Activity activity, Handler handler) {
        this.handler = handler;
        // The account settings come from string resources; setServerAddress and setServerPort
        // change this same object, which is handed to the driver when it is created.
        info = new ManagerInfo()
                .key(activity.getString(R.string.reader_key))
                .accessAccount(activity.getString(R.string.reader_account))
                .accessPassword(activity.getString(R.string.reader_password))
                .authorise(true);
    }

    public void setServerAddress(String host) {
        info.host(host);
    }

    public void setServerPort(int port) {
        info.port(port);
    }

    /** 连接该地址的读卡器，连上时为 true */
    public boolean registerBlueCard(String address) {
        StorageLogger.setTag(address);
        // Later calls reuse the existing driver and only connect it to the new address.
        if (driver == null) {
            driver = new ReaderDriver(this, this, this, info);
        }
        return driver.connectTo(address) == 0;
    }

    public String read() {
        handler.obtainMessage(READ_START).sendToTarget();
        // A fresh card on every read keeps fields from a previous read out of this one.
        card = new IdentityCardZ();
        int code;
        try {
            code = driver.readCard(READ_TIMEOUT);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            // A thrown exception counts as code -6, which shortCode turns into 4.
            code = -6;
        }
        String answer;
        if (code != 0) {
            answer = String.valueOf(shortCode(code));
        } else if (card.avatar == null
                || BitmapFactory.decodeByteArray(card.avatar, 0, card.avatar.length) == null) {
            answer = "5";
        } else {
            answer = toJson(card);
        }
        // Every short code is at most two characters, for example "-2", and the JSON is always
        // longer. The message therefore carries the short code, or 0 on success.
        handler.obtainMessage(READ_RESULT, answer.length() <= 2 ? Integer.valueOf(answer) : Integer.valueOf(0))
                .sendToTarget();
        return answer;
    }

    /**
     * ReaderDriver 的结果码对应 WebMain 的短码：-1 服务器连接失败，1 请放卡，3 网络超时，
     * 2、4、-2 读卡失败。
     */
    static int shortCode(int code) {
        switch (code) {
            case -8:
                return 1;
            case -9:
            case -10:
                return -1;
            case -3:
            case -5:
            case -13:
                return 3;
            case -6:
                return 4;
            case -1:
                return -2;
            default:
                // Any code not listed, positive ones included, maps to 2. Example: -13 gives 3.
                return 2;
        }
    }

    private static String toJson(IdentityCardZ card) {
        JSONObject json = new JSONObject();
        json.put("name", card.name);
        json.put("sex", card.sex);
        json.put("ethnicity", card.ethnicity);
        json.put("birth", card.birth);
        json.put("cardNo", card.cardNo);
        json.put("authority", card.authority);
        json.put("address", card.address);
        json.put("period", card.period);
        JSONArray avatar = new JSONArray();
        // Java bytes are signed, so the photo becomes an array of ints from -128 to 127.
        for (byte b : card.avatar) avatar.add((int) b);
        json.put("avatar", avatar);
        return json.toJSONString();
    }

    /** yyyyMMdd 写成 "yyyy 年 MM月 dd日"，WebMain 按下标 0-4、7-9、11-13 取回年月日 */
    private static String birth(String date) {
        if (date == null || date.length() != 8) return date;
        // Example: 19900102 becomes "1990 年 01月 02日".
        return date.substring(0, 4) + " 年 " + date.substring(4, 6) + "月 " + date.substring(6) + "日";
    }

    /** yyyyMMdd 写成 yyyy.MM.dd，其他（如“长期”）照原样 */
    private static String dotted(String date) {
        // Example: 20100101 becomes 2010.01.01, and idInfo joins two such dates as
        // 2010.01.01-2030.01.01.
        if (date == null || date.length() != 8) return date;
        return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6);
    }

    @Override
    public void idInfoText(byte[] text) {
        card.originalBytes = text;
    }

    @Override
    public void idInfo(Map<String, String> fields) {
        card.name = fields.get("ID_NAME");
        // Sex and ethnicity are taken from the name fields, not from the codes.
        card.sex = fields.get("ID_GENDER_NAME");
        card.ethnicity = fields.get("ID_NATION_NAME");
        card.birth = birth(fields.get("ID_BIRTHDAY"));
        card.address = fields.get("ID_ADDRESS");
        card.cardNo = fields.get("ID_NUMBER");
        card.authority = fields.get("ID_ASSIGN_ORG");
        card.period = dotted(fields.get("ID_VALID_FROM")) + "-" + dotted(fields.get("ID_VALID_TO"));
    }

    @Override
    public void idImage(byte[] image) {
        card.avatar = image;
    }

    @Override
    public void onNetDelayChange(long delay) {
        Log.d(TAG, "网络延迟 " + delay + "ms");
    }

    @Override
    public void stateChanged(int state) {
        Log.d(TAG, "状态 " + state);
    }

    @Override
    public boolean tryAgain(int attempt) {
        // Retries continue while the attempt number does not exceed the driver's maxRetries.
        return attempt <= driver.maxRetries;
    }
}
