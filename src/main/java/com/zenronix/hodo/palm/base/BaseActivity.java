package com.zenronix.hodo.palm.base;

import android.app.Activity;
import android.widget.Toast;

/**
 * 应用界面的基类。
 */
public class BaseActivity extends Activity {

    /** 提示用户网络不可用 */
    public void NoNetWork() {
        Toast.makeText(this, "网络不可用，请检查网络设置", Toast.LENGTH_LONG).show();
    }
}
