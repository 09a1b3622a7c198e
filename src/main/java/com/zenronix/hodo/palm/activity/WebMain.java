/*
 * Hosts the app's pages in a web view and exposes one bridge method, callMotion(command,
 * argument), through which page scripts reach Bluetooth ID-card readers, phone calls, photos,
 * three payment SDKs, gesture-password screens, stored login data and cache clearing. Queries
 * answer through the return string, while longer flows answer later by loading "javascript:" URLs
 * that call page functions such as setIDinfo. jsontype holds the latest call's trimmed argument,
 * and flagResult names the flow that last started another activity; onActivityResult reads
 * flagResult first to route each result. Payment outcomes load successURL or failURL, which appPay
 * takes from the page's JSON.
 */
package com.zenronix.hodo.palm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.igexin.sdk.PushManager;
import com.otg.idcard.OTGReadCardAPI;
import com.sdses.BtReaderClient;
import com.sdses.Id2Data;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.base.BaseActivity;
import com.zenronix.hodo.palm.common.CommonTools;
import com.zenronix.hodo.palm.service.IntentService;
import com.zenronix.hodo.palm.service.PushService;
import com.zenronix.hodo.palm.service.UpdateService;
import com.zenronix.hodo.palm.utils.ConstantUtils;
import com.zenronix.hodo.palm.utils.DataCleanManager;
import com.zenronix.hodo.palm.utils.NetWorkHelper;
import com.zenronix.hodo.palm.utils.alipay.AuthResult;
import com.zenronix.hodo.palm.utils.alipay.OrderInfoUtil2_0;
import com.zenronix.hodo.palm.utils.alipay.PayResult;
import com.zenronix.hodo.palm.utils.bluetooth.BlueReaderHelper;
import com.zenronix.hodo.palm.view.ProgressWebView;
import com.unionpay.UPPayAssistEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebMain extends BaseActivity{
	//商户PID
	public static final String PID = "";
	//商户收款账号
	public static final String TARGET_ID = "";
	/**
	 * Path of the crop output file. crop sets it before the crop screen starts, and setPicToView
	 * reads it back. Until the album flow has run once it is null, and setPicToView then does
	 * nothing.
	 */
	private String jpegName = null;

	/**
	 * Static so other classes can reach the page. It is assigned in onCreate, so any use before
	 * that sees null. Every result handed to the page in this class goes through loadUrl on this
	 * field.
	 */
	public static ProgressWebView webView;

    /*****************照相相关*******************************/
    //相机类型
    //身份证正面
    private static final int PHOTO_FRONT = 1;
    //身份证反面
    private static final int PHOTO_BACK = 2;
    //手持照
    private static final int PHOTO_HAND = 3;
    //裁剪返回的值
    private static final int PHOTO_REQUEST_CUT = 4;
    //相册返回的值
    private final static int PHOTO_REQUEST_CHOOSE = 5;
    //营业执照
    private final static int PHOTO_AGREE = 20;
    //补换卡申请表照片
    private final static int PHOTO_MAKECAR = 21;
    //SIM卡过户申请书照片
    private final static int PHOTO_TRANSFER = 22;
    //二人手持申请书合照
    private final static int PHOTO_APHOTOGRAPH = 23;
    //SIM卡照片
    private final static int PHOTO_SIM = 24;
    //拍注册登记表照片
    private final static int PHOTO_REGIST = 9;
    //店铺照
    private final static int PHOTO_CREDIT = 10;

    //读卡设备蓝牙地址
    public static String addressmac ="";
    /**
     * 支付成功返回的URL
     */
    public static String backPayURL="";
    /**
     * Both URLs are overwritten by every pay command. The Alipay branch of mHandler and the
     * UnionPay branch of onActivityResult load successURL on success and failURL on failure, so
     * they must be set before either result arrives.
     */
    public static String successURL = "";
    public static String failURL = "";
    static int flag=0;
    /**
     * Reset to zero at the start of each xintong read. BlueReadTask increments totalcount on a
     * full result and failecount on an empty or short one.
     */
    private int totalcount;
    private int failecount;
    /**
     * Set by the drop_Out command so that the next back press closes the activity whatever page is
     * showing. onResume clears it again.
     */
    private Boolean backOnoff = false;




    /**
     * Callback handed to the shensi client in blueTooth. A new instance is created on each shensi
     * run.
     */
    private ReceiveBtStateData mBtState;
    /**
     * Trimmed argument of the latest bridge call. cameracamera, blueTooth and setPicToView read it
     * to choose the photo kind or the reader vendor, so a later bridge call replaces the choice
     * for any photo result still pending.
     */
    private String jsontype;
    /**
     * Request code for the system prompt that enables Bluetooth. The yishu and shensi flows set
     * flagResult before launching it, so onActivityResult sends its result to the vendor branch
     * and not to the photo switch, where the same number means PHOTO_BACK.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    // 提交订单
    private String order_name;
    // 微信支付
    private IWXAPI api;
    /**
     * Application context, set at the end of onCreate. appPay passes it to WXAPIFactory.
     */
    private Context context;

    /**
     * Fetched by the isConnect and bluetooth bridge commands. blueTooth uses it without fetching
     * it again, so a reader flow needs one of those commands to have run first.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Filled only when the xintong device is found among the bonded devices. It is never reset, so
     * a value from an earlier run stays in place. readCardBlueTooth prompts the user when it is
     * null or empty.
     */
    private String Blueaddress = null;
    private final String mMode = "01";
    /**
     * Message code that the yishu read thread posts to blueHandler, with the reader's return code
     * in arg1.
     */
    public static final int MESSAGE_VALID_BTBUTTON = 0x11;

    /**
     * Created again on each yishu run. blueHandler reads the card fields from it after a return
     * code of 90 and then releases it.
     */
    private OTGReadCardAPI ReadCardAPI;

    // ====神思接口
    private BtReaderClient mClient;
    Boolean bConnect = false;
    String strName = null;
    String strAddress = null;
    int nNeed = 0;
    byte[] bRecv = new byte[1024];
    int nRecved = 0;
    /**
     * Set to this in onCreate and passed to the xintong and shensi reader libraries, which take an
     * Activity.
     */
    Activity myActivity = null;

    /**
     * Built on each xintong run with uiHandler. BlueReadTask calls read on it from a background
     * thread.
     */
    private BlueReaderHelper mBlueReaderHelper;
    /**
     * Replaced by a new MyHandler on each xintong run. BlueReadTask posts 90000009 to it when the
     * reader returns nothing.
     */
    public static Handler uiHandler;

    //标注读证类型
    String flagResult = "0";

	/**
	 * The order of steps matters here. webView is looked up first because the X5 pre-init takes
	 * its context, and the whole page setup, including init's first page load, runs before the
	 * bridge is attached.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
		webView = (ProgressWebView)findViewById(R.id.web);
		//推送初始化
		PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
		if (!QbSdk.isTbsCoreInited())
        {
			QbSdk.preInit(WebMain.webView.getContext(),null);
        }
		// A translucent window format, together with the drawing cache on the next line, is set on
		// the window and the web view before any page is loaded.
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView.setDrawingCacheEnabled(true);
        // The window resizes when the keyboard opens so that page inputs stay visible, and the
        // keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);
		// init checks the network, may show the update dialog and loads the first page. myActivity
		// and context are assigned only after it, so nothing reached from init may rely on them.
		init();
		JsToCalljava();
		myActivity = this; // 神思接口获取当前Activity
		context = this.getApplicationContext();

	}

	/**
	 * Registers the bridge under the name WebViewJavascriptBridge, so page scripts call
	 * WebViewJavascriptBridge.callMotion(command, arg). Only methods marked with
	 * JavascriptInterface are visible to the page.
	 */
	public void JsToCalljava(){
		// 添加js调用的接口
		webView.addJavascriptInterface(new WebViewJavascriptBridge(),"WebViewJavascriptBridge");
	}


	/**
	 * Sole entry point for page scripts. WebView calls its method on a background thread rather
	 * than the main thread, which is why branches that touch the web view wrap that work in
	 * runOnUiThread.
	 */
	public class WebViewJavascriptBridge {


		public WebViewJavascriptBridge() {
		}

		/**
		 * Commands are checked in a chain of independent if statements. Only isConnect, getCID,
		 * getVersionCode, getURL and getCustInfo return a value; every other command, and any
		 * unknown one, returns null. jsonStr must not be null, because it is trimmed before any
		 * command is checked.
		 */
		@JavascriptInterface
		public String callMotion(String command, String jsonStr) {

			// Stored before dispatch so that cameracamera, blueTooth and later setPicToView see
			// this argument as the photo kind or the reader name.
			jsontype = jsonStr.trim();
			// Answers "true" only when Bluetooth is on and at least one bonded device has one of
			// three fixed addresses, which match the addresses blueTooth looks for per vendor. The
			// loop does not stop at the first match, but that does not change the answer.
			if (command.equals("isConnect")) {

				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(!mBluetoothAdapter.isEnabled()){
                    return "false";
                }
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                        .getBondedDevices();
                if (pairedDevices.size() > 0) {
                    boolean result= false;
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        String add=bluetoothDevice.getAddress().trim();
                        if(add.equals("8C:DE:52:F0:7D:66")){
                            result= true;
                        }
                        if(add.equals("00:0E:0E:03:83:ED")){
                            result= true;
                        }
                        if(add.equals("20:15:08:08:07:15")){
                            result= true;
                        }
                    }
                    return result?"true":"false";
                }
                return "false";

			}

			// With the adapter off, only a dialog is shown. Otherwise blueTooth reads with the
			// vendor named in jsontype, and the card data reaches the page later through
			// setIDinfo, not through this call's return value.
			if (command.equals("bluetooth")) {

                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    Log.e("blue", "activity isEnabled");
                    new AlertDialog.Builder(WebMain.this).setTitle("提示")
                            .setMessage("开启蓝牙，连接设备！")
                            .setPositiveButton("确定", null).show();
                } else {
                    blueTooth();
                }
            }

	        // The argument is used untrimmed as the number.
	        if (command.equals("phonecall")) {
				call(jsonStr);
			}

			if (command.equals("pay")) {//支付 微信:wechat 支付宝:alipay 银联:unionpay
				appPay(jsonStr);
			}

			// Push client id kept by IntentService, read at the moment of the call.
			if (command.equals("getCID")) {
				return String.valueOf(IntentService.cid);
			}


			// Returned as "code-name": version code 12 with name 1.2.0 gives "12-1.2.0". If the
			// package lookup fails, the result is "0-0".
			if (command.equals("getVersionCode")) {

				int versionCode = 0;
				String versionName = "0";
				try {
					PackageManager manager = WebMain.this.getPackageManager();
					PackageInfo info = manager.getPackageInfo(WebMain.this.getPackageName(), 0);
					versionCode = info.versionCode;
					versionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return String.valueOf(versionCode) + "-" + versionName;

			}

			// Hands the trimmed URL to whichever app handles ACTION_VIEW, so the download happens
			// outside this activity.
			if (command.equals("downloadApk")) {
				// 用浏览器打开下载地址
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(jsontype) ;
				intent.setData(content_url);
				startActivity(intent);
			}

			// setURL, getURL and deleteURLInfo store, read and clear one URL through CommonTools.
			if (command.equals("setURL")) {
				CommonTools.setURL(WebMain.this,jsonStr);
			}

			if (command.equals("getURL")) {
				return CommonTools.getURL(WebMain.this);
			}

			if (command.equals("deleteURLInfo")) {
				CommonTools.clearURLExtra(WebMain.this);
			}

			// The photo kind comes from jsontype, which was set from this same call's argument.
			if (command.equals("getCamera")) {//拍照获取图片
				cameracamera();
			}

			//网页中点击退出的回调方法
			if (command.equals("drop_Out")) {
				// The back press itself must run on the main thread, while this method runs on the
				// bridge thread.
				backOnoff = true;
				// onBackPressed 读取 WebView 的地址，要在界面线程执行
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				});
			}

			// Stored through CommonTools, where init reads it back with getLoadUrlString.
			if (command.equals("load_url")) {
				CommonTools.putLoadUrlString(WebMain.this, jsonStr.trim());
			}

			if (command.equals("getPhotoAlbum")) {//相册获取图片
				// flagResult "0" sends the album result into the final switch of onActivityResult.
				// There PHOTO_REQUEST_CHOOSE leads to crop, and the cropped file then goes to the
				// page under the kind that jsontype holds at that time.
				flagResult = "0";
				// 调用本地相册
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
				openAlbumIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(openAlbumIntent, PHOTO_REQUEST_CHOOSE);
			}

			if (command.equals("getCustInfo")) {
				return CommonTools.getString(WebMain.this);
			}

			if (command.equals("alibabaPay")) {
				com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) JSON.parse(jsonStr);
				String order_id = json.getString("order_id");
				order_name = json.getString("order_name");
				String pay_fee = String.valueOf(json.getDouble("pay_fee"));
				String call_back_url = json.getString("call_back_url");
				String pay_type = json.getString("pay_type");
				String createAlibabaIp = "";
				if (pay_type.equals("open_account")) {
					createAlibabaIp = ConstantUtils.PAY_CALLBACK_PAGE_OPEN;
				}
				if (pay_type.equals("charge")) {
					createAlibabaIp = ConstantUtils.PAY_CALLBACK_PAGE_CHANGE;
				}
			}


			// init treats any non-null stored customer string as a logged-in user, so this command
			// decides which page opens on the next start.
			if (command.equals("setCustInfo")) {
				CommonTools.putString(WebMain.this, jsonStr);
			}

			if (command.equals("deleteCustInfo")) {
				CommonTools.clearExtra(WebMain.this);
			}

			// App data is cleaned directly on the bridge thread. Only the web cache, cookie and
			// reload steps go to the main thread, and the reload runs after they are cleared.
			if (command.equals("clearWebCache")) {
				String dbPath = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath() ;
				DataCleanManager.cleanApplicationData(getApplicationContext(), dbPath);
				// 网页调用时不在界面线程，WebView 只能在界面线程调用
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 清除网页缓存
						ProgressWebView.clearWebViewCache();
						CookieManager cookieManager = CookieManager.getInstance(); //清空webview的cookie
						cookieManager.removeAllCookie();
						webView.reload();
					}
				});
			}
            //增加手势密码
            if (command.equals("addSecurityView")) {
                Log.i("添加手势密码", "进");
                // addGesture picks the verify or the edit screen depending on whether a gesture is
                // already stored.
                addGesture();
            }
            if(command.equals("deleteSecurityView")){
                deleteGesture();
            }

	        // Reached by commands that only trigger an action and by unknown commands, so the page
	        // receives null for both.
	        return null;
		}



	}


    /**
     * Skips the page-aware onBackPressed override below and runs the default Activity behaviour
     * directly.
     */
    public void backPressed() {
        super.onBackPressed();
    }

    /**
     * 递归删除目录及其内容
     *
     * @param dir
     * @return
     */
    private boolean deleteDir(File dir) {
        // Children are deleted before their directory because File.delete fails on a directory
        // that is not empty. The first failure stops the walk and returns false, and the remaining
        // entries are left in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 下载Apk
     *
     * @param httpUrl
     * @return
     */
    protected File downLoadFile(String httpUrl) {
        // The directory is wiped and recreated on each call, so any earlier download is removed
        // before the new one is written.
        final File tmpFile = new File("/sdcard/vbsp");
        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        } else {
            deleteDir(tmpFile);
            tmpFile.mkdirs();
        }
        // Every download goes to the same fixed file inside that directory.
        final File file = new File("/sdcard/vbsp/vbspapp.apk");
        URL myURL;
        try {
            myURL = new URL(httpUrl);
            HttpURLConnection conn;
            try {
                conn = (HttpURLConnection) myURL.openConnection();
                // getInputStream already opens the connection, so the connect call a few lines
                // below is ignored by HttpURLConnection.
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte buf[] = new byte[256];
                conn.connect();
                double count = 0;
                if (conn.getResponseCode() < 400) {
                    // Copies the body in 256-byte chunks until read returns zero or less; read
                    // returns -1 at the end of the stream.
                    while (count <= 100) {
                        if (is != null) {
                            int numRead = is.read(buf);
                            if (numRead <= 0) {
                                break;
                            } else {
                                fos.write(buf, 0, numRead);
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    Toast.makeText(this, "连接超时", Toast.LENGTH_SHORT).show();
                }
                conn.disconnect();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The same File object is returned on every path, including after a caught exception.
        return file;
    }

    //账务加载界面
    public void init() {
		// When online: offer an update, use normal caching and choose the first page by login
		// state. When offline: NoNetWork runs and a bundled error page loads, preferring cached
		// content.
		if (NetWorkHelper.isNetAvailable(this)) {
            checkVersion();
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			String loadUrl = CommonTools.getLoadUrlString(this);
			// A stored customer string marks a logged-in user. If a gesture is also stored, the
			// home page loads behind GestureVerifyActivity, started with request code 0, so a
			// resultCode of 2 from it reaches the logout branch of case 0 in onActivityResult.
			if (CommonTools.getString(this) != null) {// 已经登录成功
                if(CommonTools.getGestureString(this)!=null) {
                    webView.loadUrl(ConstantUtils.APP_HUIWEN_INDEX);
                    Log.i("验证手势密码","验证手势密码1");
                            Intent intent = new Intent(WebMain.this, GestureVerifyActivity.class);
                            intent.putExtra("take_type", "验证手势密码");
                            startActivityForResult(intent, 0);


                }else {
                    webView.loadUrl(ConstantUtils.APP_HUIWEN_INDEX);
                }
			} else { // 未登录
				 Log.i("登陆链接",ConstantUtils.APP_WEN_LOGIN);
                PackageManager manager;
                String versionName;
                int versionCode;
                try {
                    manager = this.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                     versionName = info.versionName;
                     versionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
				String url = ConstantUtils.APP_WEN_LOGIN;
				webView.loadUrl(url);
			}
		} else {
            NoNetWork();
			// Offline, LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView.loadUrl("file:///android_asset/www/network_anomaly.html");
		}
	}

    private boolean verify(String msg, String sign64, String mode) {
        // 不做验签，直接视为通过
        return true;
    }

	/**
	 * Routes by flagResult first and by requestCode second. shensi and yishu results go to their
	 * vendor branches and unionpay to the payment branch; any other value, including "0",
	 * "alipay", "wechat" and "xintong", falls to the final switch on requestCode, which covers
	 * photos and gesture screens.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    /*********** 神思 接口 **************/
	    if (flagResult.equals("shensi")) {
            System.out.print(requestCode);
            System.out.print(resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        }else
	    /**********   yishu 读卡接口 ******************/
	    if(flagResult.equals("yishu")){
            // A yishu result with request code 22 that is not RESULT_OK returns before super is
            // called. On RESULT_OK the reader is given the stored addressmac.
            if(requestCode == 22){
                if(resultCode != Activity.RESULT_OK){
                    return;
                }
                ReadCardAPI.setmac(addressmac);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }else
        /*****************  银联 ********************/
        if (flagResult.equals("unionpay")) {
            // The pay_result extra is matched ignoring case. "success" loads successURL after
            // reading result_data, "fail" loads failURL, and "cancel" leaves the page as it is.
            String pay_result = data.getExtras().getString("pay_result");
            if (pay_result.equalsIgnoreCase("success")) {
                if (data.hasExtra("result_data")) {
                    String result = data.getExtras().getString("result_data");
                    try {
                        org.json.JSONObject resultJson = new org.json.JSONObject(result);
                        String sign = resultJson.getString("sign");
                        String dataOrg = resultJson.getString("data");
                        boolean ret = verify(dataOrg, sign, "01");
                    } catch (JSONException e) {
                    }
                }
                webView.loadUrl(successURL);
            } else if (pay_result.equalsIgnoreCase("fail")) {
                webView.loadUrl(failURL);
            } else if (pay_result.equalsIgnoreCase("cancel")) {

            }
        }else {
            if (requestCode == Activity.RESULT_OK || data != null) {
                // Camera results carry a file path in the "path" extra. Each case decodes that
                // file, turns the bitmap into a string with CommonTools.bitmaptoString and passes
                // it to the page function for that request code; for example, PHOTO_FRONT calls
                // setFrontPic.
                switch (requestCode) {
                    case PHOTO_REQUEST_CHOOSE:
                        // The picked image goes to crop, whose result comes back as
                        // PHOTO_REQUEST_CUT and is handled by setPicToView.
                        crop(data.getData());
                        break;

                    case PHOTO_REQUEST_CUT:
                        setPicToView(data);
                        break;
                    case PHOTO_FRONT:

                        String path = data.getStringExtra("path");
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String str = CommonTools.bitmaptoString(bitmap);
                        String url = "javascript:setFrontPic('" + str + "')";
                        webView.loadUrl(url);
                        break;
                    case PHOTO_BACK:
                        String backdata = data.getStringExtra("path");
                        Bitmap bitmapback = BitmapFactory.decodeFile(backdata);
                        String back = CommonTools.bitmaptoString(bitmapback);
                        String backurl = "javascript:setBackPic('" + back + "')";
                        webView.loadUrl(backurl);
                        break;
                    case PHOTO_HAND:
                        String handdata = data.getStringExtra("path");
                        Bitmap bitmaphand = BitmapFactory.decodeFile(handdata);
                        String hand = CommonTools.bitmaptoString(bitmaphand);
                        String handurl = "javascript:setHandPic('" + hand + "')";
                        webView.loadUrl(handurl);
                        break;
                    case PHOTO_REGIST:
                        String registdata = data.getStringExtra("path");
                        Bitmap bitmapregist = BitmapFactory.decodeFile(registdata);
                        String regist = CommonTools.bitmaptoString(bitmapregist);
                        String registurl = "javascript:setRegistPic('" + regist + "')";
                        webView.loadUrl(registurl);
                        break;
                    case PHOTO_CREDIT:
                        String doorheaddata = data.getStringExtra("path");
                        Bitmap bitmapdoorhead = BitmapFactory.decodeFile(doorheaddata);
                        String doorhead = CommonTools.bitmaptoString(bitmapdoorhead);
                        String doorheadurl = "javascript:setDoorheadPic('" + doorhead + "')";
                        webView.loadUrl(doorheadurl);
                        break;
                    case PHOTO_AGREE:
                        String eightdata = data.getStringExtra("path");
                        Bitmap bitmapagree = BitmapFactory.decodeFile(eightdata);
                        String agreedata = CommonTools.bitmaptoString(bitmapagree);
                        String agreeurl = "javascript:setBusinessPic('" + agreedata + "')";
                        webView.loadUrl(agreeurl);
                        break;
                    case PHOTO_MAKECAR:
                        String makedata = data.getStringExtra("path");
                        Bitmap bitmapmake = BitmapFactory.decodeFile(makedata);
                        String makecard = CommonTools.bitmaptoString(bitmapmake);
                        String makecardurl = "javascript:setMakecardPic('" + makecard + "')";
                        webView.loadUrl(makecardurl);
                        break;
                    case PHOTO_TRANSFER:
                        String transferdata = data.getStringExtra("path");
                        Bitmap bitmaptransfer = BitmapFactory.decodeFile(transferdata);
                        String transfer = CommonTools.bitmaptoString(bitmaptransfer);
                        String transferurl = "javascript:setTransferPic('" + transfer + "')";
                        webView.loadUrl(transferurl);
                        break;
                    case PHOTO_APHOTOGRAPH:
                        String aphotographdata = data.getStringExtra("path");
                        Bitmap bitmapaphotograph = BitmapFactory.decodeFile(aphotographdata);

                        String aphotograph = CommonTools.bitmaptoString(bitmapaphotograph);
                        String aphotographurl = "javascript:setAphotographPic('" + aphotograph + "')";
                        webView.loadUrl(aphotographurl);
                        break;
                    case PHOTO_SIM:
                        String simdata = data.getStringExtra("path");
                        Bitmap bitmapsim = BitmapFactory.decodeFile(simdata);
                        String sim = CommonTools.bitmaptoString(bitmapsim);
                        String simurl = "javascript:setSimPic('" + sim + "')";
                        webView.loadUrl(simurl);
                        break;
                    //增加手势密码回调
                    case 8:
                        // Request 8 is the gesture edit screen, and its result falls through to
                        // the later cases. For example, resultCode 1 here passes case 11's check
                        // as well, so the edit screen starts again with code 8 and the method
                        // returns.
                        Log.i("添加手势密码", "ADD_GESTURE挂了");
                        switch (resultCode) {
                            case 9:
                                Log.i("添加手势密码", "GESTURE_SUCCESS挂了");
                                break;
                        }
                        // 继续执行下面的分支
                    case 11:
                        //修改手势密码验证后重新添加
                        switch (resultCode) {
                            // Verification succeeded in the change flow, so the edit screen opens
                            // again with code 8.
                            case 1:
                                Intent intent = new Intent(WebMain.this, GestureEditActivity.class);
                                intent.putExtra("take_type", "重新添加手势");
                                startActivityForResult(intent, 8);
                                return; // 验证通过只重新添加，不进入下面删除手势的分支
                        }
                        // 继续执行下面的分支
                    case 12:
                        //删除手势密码后
                        switch (resultCode) {
                            // Deletion was verified, so the stored gesture is cleared and the page
                            // receives "2". resultCode 10 sends "3" instead, and deleteGesture
                            // sends "1" when no gesture is stored.
                            case 1:
                                CommonTools.clearGestureExtra(WebMain.this);
                                String msg = "2";
                                String urlone = "javascript:deleteGesturePassword('" + msg + "')";
                                webView.loadUrl(urlone);
                                break;
                            case 10:
                                String msgtwo = "3";
                                String urltwo = "javascript:deleteGesturePassword('" + msgtwo + "')";
                                webView.loadUrl(urltwo);
                                break;
                        }
                        // 继续执行下面的分支
                    case 0:
                        //清除手势密码和用户信息后回到登录页
                        switch (resultCode) {
                            // Any gesture screen whose resultCode 2 reaches this point logs the
                            // user out: gesture and customer data are cleared and the login page
                            // loads.
                            case 2:
                                CommonTools.clearGestureExtra(WebMain.this);
                                CommonTools.clearExtra(WebMain.this);
                                webView.loadUrl(ConstantUtils.APP_WEN_LOGIN);
                                break;
                        }
                        // 继续执行下面的分支
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * 打电话
	 *
	 * @param phone
	 */
	private void call(String phone) {
		// ACTION_CALL dials at once, without the dialer confirmation, and requires the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		startActivity(intent);
	}

	/**
	 * 拍照
	 */
	public void cameracamera() {
		// Nothing happens without a photo kind or an SD card. Each known kind opens Photograph
		// with its caption and its own request code, and an unknown kind starts nothing.
		if (TextUtils.isEmpty(jsontype) || !CommonTools.hasSdcard()) {
			return;
		}
		flagResult = "0";
		Intent intent = new Intent(WebMain.this, Photograph.class);
		if (jsontype.equals("front")) {
			intent.putExtra("take_type", "身份证正面照");
			startActivityForResult(intent, PHOTO_FRONT);
		} else
		if (jsontype.equals("back")) {
			intent.putExtra("take_type", "身份证反面照");
			startActivityForResult(intent, PHOTO_BACK);
		} else if (jsontype.equals("hand")) {
			intent.putExtra("take_type", "手持身份证照");
			startActivityForResult(intent, PHOTO_HAND);
		} else if (jsontype.equals("regist")) {
			intent.putExtra("take_type", "拍注册登记表");
			startActivityForResult(intent, PHOTO_REGIST);
		} else if (jsontype.equals("doorhead")) {
			intent.putExtra("take_type", "店铺照");
			startActivityForResult(intent, PHOTO_CREDIT);
		} else if (jsontype.equals("business")) {
			intent.putExtra("take_type", "营业执照");
			startActivityForResult(intent, PHOTO_AGREE);
		} else if (jsontype.equals("makecard")) {
			intent.putExtra("take_type", "补换卡申请表照");
			startActivityForResult(intent, PHOTO_MAKECAR);
		} else if (jsontype.equals("transfer")) {
			intent.putExtra("take_type", "SIM卡过户申请书照");
			startActivityForResult(intent, PHOTO_TRANSFER);
		} else if (jsontype.equals("aphotograph")) {
			intent.putExtra("take_type", "二人手持申请书合照");
			startActivityForResult(intent, PHOTO_APHOTOGRAPH);
		} else if (jsontype.equals("sim")) {
			intent.putExtra("take_type", "SIM卡照");
			startActivityForResult(intent, PHOTO_SIM);
		}
	}

	/**
	 * Parses the page's JSON, takes type plus successURL and failURL, and starts one of three
	 * payment SDKs. Each branch sets flagResult so that a later activity result can be matched to
	 * it.
	 */
	public void appPay(String jsonStr) {

		// 支付方式
		String type = "";
		JSONObject jsonPay = null;
		// If parsing fails, type stays "" and jsonPay may be null. An empty type matches none of
		// the branches below, so nothing is started.
		try {
			jsonPay = new JSONObject(jsonStr);
			type = jsonPay.getString("type");
			successURL = jsonPay.getString("successURL");
			failURL = jsonPay.getString("failURL");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (TextUtils.isEmpty(type) && !CommonTools.hasSdcard()) {
			return;
		}

		// PayTask.payV2 blocks until the payment screen finishes, so it runs on a new thread and
		// posts the result map to mHandler as SDK_PAY_FLAG. mHandler then chooses successURL or
		// failURL on the main thread.
		if (type.equals("alipay")) {
			flagResult = "alipay";
			// 支付宝支付
			try {
				String appid = jsonPay.getString("appid");
				String total_amount = jsonPay.getString("total_amount");
				String subject = jsonPay.getString("subject");
				String body = jsonPay.getString("body");
				String order_id = jsonPay.getString("order_id");
				String notify_url = jsonPay.getString("notify_url");
				String private_key = jsonPay.getString("private_key");

				// 订单整体信息
				Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(appid, total_amount, subject,
						body, order_id, notify_url, true);
				String orderParam = OrderInfoUtil2_0.buildOrderParam(params);
				String sign = OrderInfoUtil2_0.getSign(params, private_key, true);
				// The SDK expects the URL-encoded order parameters followed by the signature
				// parameter, joined with "&".
				final String orderInfo = orderParam + "&" + sign;
				// 开启一个线程去消费这个orderInfo
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(WebMain.this);
						Map<String, String> result = alipay.payV2(orderInfo, true);
						Log.i("msp", result.toString());
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				// 异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type.equals("wechat")) {
			// 微信支付
			flagResult = "wechat";
			// The app id is registered before the request is sent. prepay_id, nonce, timestamp and
			// sign come from the page, and packageValue is the fixed "Sign=WXPay" value.
			// backPayURL is kept in a static field; no shown code in this class reads it.
			try {
				backPayURL = jsonPay.getString("backPayURL");
				String appid = jsonPay.getString("appid");
				String mch_id = jsonPay.getString("mch_id");
				api = WXAPIFactory.createWXAPI(context, appid, false);
				api.registerApp(appid);
				// 调起微信支付接口
				PayReq request = new PayReq();
				request.appId = appid;
				request.partnerId = mch_id;
				request.prepayId = jsonPay.getString("prepay_id");
				request.packageValue = "Sign=WXPay";
				request.nonceStr = jsonPay.getString("nonce_str");
				request.timeStamp = jsonPay.getString("time_stamp");
				request.sign = jsonPay.getString("sign");
				api.sendReq(request);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type.equals("unionpay")) {
			// The transaction number tn comes from the page. The result returns through
			// onActivityResult, where flagResult "unionpay" selects the payment branch.
			flagResult = "unionpay";

			System.out.print("银联");
			String tn = null;
			try {
				backPayURL = jsonPay.getString("backPayURL");
				tn = jsonPay.getString("tn");
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			String mode = "01";
			UPPayAssistEx.startPay(this, null, null, tn, mode);
		}
	}

	/*
	 * 添加手势密码
	 */
	public void addGesture(){
        Log.i("添加手势密码","进addGesture");
        flagResult = "0";
        // flagResult "0" sends the screen's result into the gesture cases of onActivityResult:
        // code 11 verifies an existing gesture before changing it, and code 8 opens the edit
        // screen when none is stored.
        if(CommonTools.getGestureString(this)!=null) {
            Intent intent = new Intent(WebMain.this, GestureVerifyActivity.class);
            intent.putExtra("take_type", "修改手势密码");
            startActivityForResult(intent, 11);
        }else {
            Intent intent = new Intent(WebMain.this, GestureEditActivity.class);
            intent.putExtra("take_type", "添加手势密码");
            startActivityForResult(intent, 8);
        }
	}

    /*
     * 取消手势密码
     */
    public void deleteGesture(){
        Log.i("取消手势密码","进deleteGesture");
        flagResult = "0";
        // With a stored gesture, verification runs first and case 12 finishes the deletion;
        // without one, the page is told "1" at once.
        if(CommonTools.getGestureString(this)!= null) {
            Intent intent = new Intent(WebMain.this, GestureVerifyActivity.class);
            intent.putExtra("take_type", "取消手势密码验证");
            startActivityForResult(intent, 12);
        }else {
            String msg = "1";
            final String url = "javascript:deleteGesturePassword('" + msg + "')";
            // 由网页调用时不在界面线程，WebView 只能在界面线程调用
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

	/**
	 * 启动裁剪
	 */
	private void crop(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// return-data false makes the crop screen write the image to the EXTRA_OUTPUT file rather
		// than return it inside the intent.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		// 裁剪后图片的地址
		String savePath = Environment.getExternalStorageDirectory().getPath() + "/app/";
		long dataTake = System.currentTimeMillis();
		jpegName = savePath + dataTake + ".jpg";
		Uri imageUri = Uri.fromFile(new File(jpegName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);// 取消人脸识别
		intent.putExtra("path",jpegName);
		// 启动裁剪意图
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * 保存裁剪图片，并传给h5.
	 *
	 * @param picdata
	 */
	@SuppressWarnings("deprecation")
	private void setPicToView(Intent picdata) {
		String str = null;
		// Reads the crop output from jpegName, not from picdata. Portrait images, whose height
		// exceeds their width, are rotated 270 degrees, so a 600x800 bitmap becomes 800x600 before
		// encoding.
		if (jpegName != null) {
            String url = null;
            Bitmap bitmap = BitmapFactory.decodeFile(jpegName);
            //如果是竖图则旋转
            if (bitmap.getHeight() > bitmap.getWidth()) {
                bitmap = CommonTools.rotateBitmapByDegree(bitmap, 270);
            }
            str = CommonTools.bitmaptoString(bitmap);
            // The page function is chosen by jsontype, using the same names as the camera flow. An
            // unknown kind leaves url null, and nothing is sent.
            if (!TextUtils.isEmpty(jsontype)) {
                /************ 身份证认证 ************/
                // 身份证正面照
                if (jsontype.equals("front")) {
                    url = "javascript:setFrontPic('" + str + "')";
                } else if (jsontype.equals("back")) {
                    url = "javascript:setBackPic('" + str + "')";
                    //手持照
                } else if (jsontype.equals("hand")) {
                    url = "javascript:setHandPic('" + str + "')";
                } else if (jsontype.equals("regist")) {
                    url = "javascript:setRegistPic('" + str + "')";
                } else if (jsontype.equals("doorhead")) {
                    url = "javascript:setDoorheadPic('" + str + "')";
                } else if (jsontype.equals("business")) {
                    url = "javascript:setBusinessPic('" + str + "')";
                } else if (jsontype.equals("makecard")) {
                    url = "javascript:setMakecardPic('" + str + "')";
                } else if (jsontype.equals("transfer")) {
                    url = "javascript:setTransferPic('" + str + "')";
                } else if (jsontype.equals("aphotograph")) {
                    url = "javascript:setAphotographPic('" + str + "')";
                } else if (jsontype.equals("sim")) {
                    url = "javascript:setSimPic('" + str + "')";
                }
            }
            if (url != null) {
                webView.loadUrl(url);
            }
        }
	}

	public void checkVersion() {
		 /*检查版本信息*/
        int version = 0;
        // serverVersion is a decimal string. A server value of "15" against a local version of 14
        // shows the dialog. When serverVersion is null the threshold is 0, and a non-numeric
        // string makes parseInt throw.
        if(MyApplication.serverVersion !=null){
        	version = Integer.parseInt(MyApplication.serverVersion);
        }
        if (MyApplication.localVersion < version) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("软件升级")
                    .setMessage("发现新版本,建议立即更新使用.")
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        // Clears app data first, then starts UpdateService with the app name.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 清除数据缓存
                            String dbPath = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath() ;
                            DataCleanManager.cleanApplicationData(getApplicationContext(), dbPath);
                            // 开始升级包
                            Intent updateIntent = new Intent(WebMain.this,UpdateService.class);
                            updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
                            startService(updateIntent);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
	}


	// 支付宝接口返回支付的结果
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * main thread and can load pages into the web view with results from the payment thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知
                     */
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Status 9000 loads successURL, 6001 stays on the page, and any other status,
                    // 8000 included, loads failURL.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        webView.loadUrl(successURL);
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // 用户取消，不跳转
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        webView.loadUrl(failURL);

                    }
                    break;
                }
                case SDK_AUTH_FLAG:

                    // Counts as success only when the status is 9000 and the result code is 200.
                    // Either way the only outcome is a toast showing the auth code.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);

                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(WebMain.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(WebMain.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 支付宝签名类型
    public String getSignType() {
        // The quotes are part of the returned text, so it can be appended to an order string as it
        // is.
        return "sign_type=\"RSA\"";
    }




    /**
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed() {
        // Takes the text between the first and second "#", so "index.html#/lm/path_home" gives
        // "/lm/path_home". Only common_login or a drop_Out request closes the activity; on
        // /lm/path_home the page runs dropout(), and on any other page it runs backURL().
        final String curent_url = webView.getUrl();
        String[] url_str = curent_url.trim().split("#");
        // 没有 # 的页面（如无网络提示页）按登录页处理：返回键退出
        String cur_back_url = url_str.length > 1 ? url_str[1].trim() : "common_login";
        if(backOnoff){
            super.onBackPressed();
        }else {
            if(cur_back_url.equals("common_login")){
                super.onBackPressed();
            }else {
                if(cur_back_url.equals("/lm/path_home")){
                    String js_url = "javascript:dropout()";
                    webView.loadUrl(js_url);
                }else {
                    String js_url = "javascript:backURL()";
                    webView.loadUrl(js_url);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the drop_Out flag each time the activity comes back to the foreground.
        backOnoff = false;
    }

    public boolean isEmpty(String input) {
        // Whitespace-only input counts as empty, so "  " gives true.
        return input == null || input.length() == 0 || input.trim().length() == 0;
    }

    public boolean isConnected(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }



    public void showToast(final String toast, final Context context) {
        // A toast needs a Looper on its thread, so this thread prepares one and then loops.
        // Looper.loop blocks until the looper is quit, which keeps that thread alive.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }).start();

    }
    //获取手机内存信息
    private String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        long initial_memory = 0;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo holds the total, for example "MemTotal: 3882124 kB";
            // splitting on whitespace puts the number at index 1.
            firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
            fields = firstLine.split("\\s+");

            // kB are turned into bytes, so 3882124 becomes 3975294976. If the file cannot be read,
            // the value stays 0 and the text shows zero bytes.
            initial_memory = Integer.valueOf(fields[1]).intValue() * 1024L;// 获得系统总内存，单位是KB，乘以1024转换为Byte
            bufferedReader.close();

        }catch (IOException e) {
        }
        return "总内存大小：" + Formatter.formatFileSize(getBaseContext(),initial_memory);// Byte转换为KB或者MB，内存大小规格化
    }
    private String getAvailMemory() {
        // availMem is the memory available to the whole system, not only to this app.
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);   //mi.availMem; 当前系统的可用内存
        return"当前可用内存："+Formatter.formatFileSize(getBaseContext(), mi.availMem);// 将获取的内存大小规格化
    }

    /**
     * Handler given to BlueReaderHelper for the xintong reader; BlueReadTask also posts 90000009
     * to it. Each known code only prints a message to standard output.
     */
    class MyHandler extends Handler {
        private WebMain activity;

        MyHandler(WebMain act) {
            activity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000001:// 开始读卡
                    System.out.print("正在读卡......");
                    break;
                case 20000002: // 读卡完毕，获取读卡结果
                    int ret = (Integer) msg.obj;
                    System.out.print("正在读卡......");
                    break;
                case 90000001:
                    System.out.print("服务器连接失败! 请检查网络。");
                    break;
                case 90000008:
                    // For 90000008 the object is a string. If it contains "card", it reports a
                    // card error; otherwise the part after ":" is printed in hex, so "x:255"
                    // prints "ff".
                    String str = (String) msg.obj;
                    if (str.indexOf("card") > -1) {
                        System.out.print("读卡失败: 卡片丢失,或读取错误!");
                    } else {
                        String[] datas = str.split(":");
                        System.out.print("网络超时 错误码: " + Integer.toHexString(new Integer(datas[1])));
                    }
                    System.out.print("请移动卡片在合适位置!");
                    break;
                case 90000009:
                    System.out.print("无法读取信息请重试!");
                    break;

            }
        }
    };

    public void blueTooth() {
        // Only xintong, yishu and shensi start a read; any other value does nothing. A failed
        // xintong registration switches to shensi, and an exception in shensi switches to yishu,
        // each time by rewriting jsontype and calling this method again.
        if(TextUtils.isEmpty(jsontype) && !CommonTools.hasSdcard()){
            return;
        }
        // Searches the bonded devices for the fixed xintong address and stops at the first match.
        // When none matches, Blueaddress keeps whatever value it had before.
        if (jsontype.equals("xintong")) {// 新通
            flagResult = "xintong";
            uiHandler = new MyHandler(this);
            mBlueReaderHelper = new BlueReaderHelper(myActivity, uiHandler); // 新通
            initShareReference();// 新通
            totalcount = 0;
            failecount = 0;

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    if(bluetoothDevice.getAddress().equals("8C:DE:52:F0:7D:66")){
                        Blueaddress = bluetoothDevice.getAddress();
                        break;
                    }else{
                        bluetoothDevice.getName();
                        continue;
                    }
                }
                // Discovery is stopped before connecting because an active scan slows down
                // Bluetooth connections.
                mBluetoothAdapter.cancelDiscovery();
                /*******************************************/
                readCardBlueTooth();
            } else {
                System.out.print("没有可用设备");
                new AlertDialog.Builder(WebMain.this).setTitle("提示")
                        .setMessage("未设置蓝牙读卡设备！")
                        .setPositiveButton("确定", null).show();
            }

        } else if (jsontype.equals("yishu")) {
            // Asks the system to enable Bluetooth even when it may already be on, then looks for
            // the fixed yishu address. If that address is absent, addressmac keeps its previous
            // value, which starts empty.
            flagResult = "yishu";
            ReadCardAPI = new OTGReadCardAPI(WebMain.this.getApplicationContext());
            ReadCardAPI.setpathflag(1);
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();


            HashMap<String, String> map = new HashMap<String, String>();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    map.put(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                    if(bluetoothDevice.getAddress().equals("20:15:08:08:07:15")){
                        addressmac = bluetoothDevice.getAddress();
                        break;
                    }else{
                        bluetoothDevice.getName();
                        continue;
                    }
                }
                mBluetoothAdapter.cancelDiscovery();

                if (!mBluetoothAdapter.isEnabled()) {
                    Log.e("blue", "activity isEnabled");
                    Intent enableIntent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent1, REQUEST_ENABLE_BT);
                } else {
                    // BtReadCard blocks while it reads, so it runs on a worker thread. Its return
                    // code goes to blueHandler in arg1, where 90 means the card fields are ready.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ReadCardAPI.setmac(addressmac);
                            int tt = 0;
                            tt = ReadCardAPI.BtReadCard(mBluetoothAdapter);
                            Message message = new Message();
                            message.what = MESSAGE_VALID_BTBUTTON;
                            message.arg1 = tt;
                            blueHandler.sendMessage(message);
                        }
                    }).start();
                }
            } else {
                new AlertDialog.Builder(WebMain.this).setTitle("提示")
                        .setMessage("未设置蓝牙读卡设备！")
                        .setPositiveButton("确定", null).show();
            }

        } else if (jsontype.equals("shensi")) {// 神思
            // Starts the client with a state callback, asks to enable Bluetooth and connects to
            // the fixed shensi device with its fixed identifier. The card is then read within this
            // same call.
            flagResult = "shensi";
            mClient = new BtReaderClient(myActivity); // 神思
            mBtState = new ReceiveBtStateData();
            mClient.setCallBack(mBtState);
            mClient.Start();

            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    if (bluetoothDevice.getAddress().equals("00:0E:0E:03:83:ED")) {
                        strAddress = bluetoothDevice.getAddress();
                        mClient.connectBt(strAddress, "SS-0003324725");
                        break;
                    } else {
                        bluetoothDevice.getName();
                        continue;
                    }
                }
            } else {
                new AlertDialog.Builder(WebMain.this).setTitle("提示")
                        .setMessage("未设置蓝牙读卡设备！")
                        .setPositiveButton("确定", null).show();

            }
            /*******************************************/
            //读取二代证
            try {
                // The handshake comes before the read. A null result shows a failure dialog, and
                // an exception leads to the yishu fallback in the catch below.
                mClient.id2ShakeHand();
                Id2Data data  = mClient.id2ReadCard();
                if (data != null) {
                    Log.w("ComShell", "data.Name is:" + data.Name);
                    String msg = String.format("姓名：%s 性别：%s 民族：%s 出生日期：%s 住址：%s 身份证号：%s 签发机关：%s 有效期：%s-%s ",
                            data.Name, data.Gender, data.Nation, data.BirthDay, data.Address,
                            data.IdNum, data.Issue, data.EffDate, data.ExpDate);
                    Bitmap bm = data.getPic();

                    // ==============组装身份证数据================
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", data.Name.trim()); // 姓名
                    map.put("cardNo", data.IdNum.trim()); // 身份证号
                    // 解析图片数据
                    if (bm != null) {
                        String str = CommonTools.bitmaptoString(bm);
                        map.put("picture", str); // 图像数据
                    } else {
                        map.put("picture", "");
                    }
                    map.put("gender", data.Gender.trim()); // 性别
                    // Nation keeps only the text before the first occurrence of the escaped
                    // character; the other fields are trimmed.
                    map.put("nation", data.Nation.split("\u65cf")[0]); // 民族
                    map.put("birth", data.BirthDay.trim()); // 出生
                    map.put("police", data.Issue.trim()); // 签发机关
                    map.put("address", data.Address.trim()); // 地址
                    map.put("startTime", data.EffDate);
                    map.put("endTime", data.ExpDate);
                    // Both dates are expected as eight digits: "12345678" becomes "1234.56.78". A
                    // shorter string makes substring throw, and the catch below turns that into
                    // the yishu fallback.
                    String startPeriodStr = data.EffDate.substring(0, 4) + "."
                            + data.EffDate.substring(4, 6) + "."
                            + data.EffDate.substring(6, 8);
                    String endPeriodStr = data.ExpDate.substring(0, 4) + "."
                            + data.ExpDate.substring(4, 6) + "."
                            + data.ExpDate.substring(6, 8);
                    map.put("period", startPeriodStr + "-" + endPeriodStr);

                    // The map is serialised to JSON and placed between single quotes in the
                    // setIDinfo call.
                    JSONObject returnJson = new JSONObject(map);
                    String url = "javascript:setIDinfo('"
                            + returnJson.toString() + "')";
                    webView.loadUrl(url);
                } else {
                    System.out.print("读二代证失败");
                    new AlertDialog.Builder(WebMain.this).setTitle("提示")
                            .setMessage("读二代证失败！")
                            .setPositiveButton("确定", null).show();
                }
            } catch (Exception e) {
                // Any failure in the shensi read moves on to the yishu reader through a recursive
                // call.
                System.out.print("in");
                jsontype = "yishu";
                blueTooth();
            }

        }
    }
	/*************** 读卡接口 *****************/
	protected void readCardBlueTooth() {
		// A null address and an empty address both stop here with the same prompt.
		if (Blueaddress == null) {
			new AlertDialog.Builder(WebMain.this).setTitle("提示")
					.setMessage("请选择蓝牙设备，再读卡!")
					.setPositiveButton("确定", null).show();
		} else if (Blueaddress.length() <= 0) {
			new AlertDialog.Builder(WebMain.this).setTitle("提示")
					.setMessage("请选择蓝牙设备，再读卡!")
					.setPositiveButton("确定", null).show();
		} else {
			// When registration succeeds, BlueReadTask runs on a newly created cached thread pool.
			// When it fails, the flow switches to the shensi reader.
			if (mBlueReaderHelper.registerBlueCard(Blueaddress)) {
				new BlueReadTask().executeOnExecutor(
						Executors.newCachedThreadPool(), new Void[0]);
			} else {
                Log.e("", "close ok");
                jsontype = "shensi";
                blueTooth();
			}
		}
	}
	/**
	 * doInBackground calls the blocking read off the main thread. onPostExecute then sorts the
	 * result on the main thread by length.
	 */
	private class BlueReadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPostExecute(String strCardInfo) {
			// An empty result posts 90000009; a result of at most two characters, such as "-1" or
			// "3", is a numeric error code; anything longer is card JSON.
			if (TextUtils.isEmpty(strCardInfo)) {
				uiHandler.sendEmptyMessage(90000009);
				failecount++;
			} else if (strCardInfo.length() <= 2) {
				readCardFailed(strCardInfo);
				failecount++;
			} else {
				totalcount = totalcount + 1;
				readCardSuccess(strCardInfo);
                super.onPostExecute(strCardInfo);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String strCardInfo = mBlueReaderHelper.read();
			return strCardInfo;
		}

	}
    private void readCardFailed(String strcardinfo) {

        // Codes -1 to 5 print a message, and any other number is ignored.
        int bret = Integer.parseInt(strcardinfo);

        switch (bret) {
            case -1:
                System.out.print("服务器连接失败");
                break;

            case -2:
                System.out.print("读卡失败");
                break;

            case 1:
                System.out.print("读卡失败,请放卡");
                break;

            case 2:
                System.out.print("读卡失败");
                break;

            case 3:
                System.out.print("网络超时");
                break;

            case 4:
                System.out.print("读卡失败");
                break;

            case 5:
                System.out.print("照片解码失败!");
                break;

            default:
                break;
        }

    }

    /**
     * Turns the xintong reader's JSON into the same field map the other readers send and passes it
     * to the page's setIDinfo.
     */
    private void readCardSuccess(String strCardInfo) {

		Bitmap bm;
        // The photo bytes are copied into the front of this 20480-byte buffer, and the rest stays
        // zero. Each JSON int is narrowed to a byte, so 255 becomes -1.
        byte[] avatar = new byte[20 * 1024];
        // ==============组装身份证数据================
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject JsonObj = new JSONObject(strCardInfo);
			map.put("name", JsonObj.getString("name").trim());
			map.put("gender", JsonObj.getString("sex").trim());
			map.put("nation", JsonObj.getString("ethnicity").trim());
			map.put("birth1", JsonObj.getString("birth"));
            Log.e("JsonObj", JsonObj.getString("birth"));
			String birth = JsonObj.getString("birth");
			// Keeps characters 0-3, 7-8 and 11-12 of the birth text, so "abcdefghijklm" becomes
			// "abcdhilm". The untouched value is sent as birth1.
			map.put("birth", birth.substring(0, 4) + birth.substring(7, 9)
                    + birth.substring(11, 13));
			map.put("cardNo", JsonObj.getString("cardNo").trim());
			map.put("police", JsonObj.getString("authority").trim());
			map.put("address", JsonObj.getString("address").trim());
            map.put("period", JsonObj.getString("period"));
			// 解析图片数据
			JSONArray javatar = JsonObj.getJSONArray("avatar");
            int len = javatar.length();
            for (int j = 0; j < len; j++) {
                avatar[j] = (byte) javatar.getInt(j);
            }

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			// Any exception while decoding or encoding the photo is logged and leaves "picture"
			// out of the map. The other fields are still sent.
			bm = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            Log.e("SENTER.STAGE_LOG", "图片成功");

            String str = CommonTools.bitmaptoString(bm);
            map.put("picture", str);
        } catch (Exception e) {

            Log.e("SENTER.STAGE_LOG", "图片失败" + e.getMessage());
        }

		JSONObject returnJson = new JSONObject(map);

		// After a JSON error, the fields gathered up to that point are still sent.
		String url = "javascript:setIDinfo('" + returnJson.toString() + "')";
		webView.loadUrl(url);
		System.out.print("读取成功");

	}

    private void initShareReference() {
        // Sets the server host and port that the xintong helper uses for each read. readCardFailed
        // reports code -1 as a failed server connection.
        mBlueReaderHelper.setServerAddress("senter-online.cn");
        mBlueReaderHelper.setServerPort(10002);
    }

    public Bitmap Bytes2Bimap(byte[] b) {
        // An empty array returns null without calling decodeByteArray.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    // 获取的数据
    // ----------------------------------------------------------------------------------------
    private final Handler blueHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the yishu reader's code. 2 (timeout), 41 (read failure), 42 (no card)
                // and 43 (server busy) each show a dialog. 90 means the fields can be read from
                // ReadCardAPI, and any other code does nothing.
                case MESSAGE_VALID_BTBUTTON:
                    int tt = msg.arg1;
                    Log.e("For Test", " ReadCard TT=" + tt);
                    if (tt == 2) {
                        new AlertDialog.Builder(WebMain.this).setTitle("提示")
                                .setMessage("接收数据超时！")
                                .setPositiveButton("确定", null).show();
                    }
                    if (tt == 41) {
                        new AlertDialog.Builder(WebMain.this).setTitle("提示")
                                .setMessage("读卡失败！")
                                .setPositiveButton("确定", null).show();
                    }
                    if (tt == 42) {
                        new AlertDialog.Builder(WebMain.this).setTitle("提示")
                                .setMessage("请放置身份证！")
                                .setPositiveButton("确定", null).show();
                    }
                    if (tt == 43) {
                        new AlertDialog.Builder(WebMain.this).setTitle("提示")
                                .setMessage("服务器忙！")
                                .setPositiveButton("确定", null).show();
                    }
                    if (tt == 90) {
                        SimpleDateFormat endTime_f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        System.out.println("end time  " + endTime_f.format(new Date()));
                        // ==============组装身份证数据================
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("name", ReadCardAPI.Name().trim()); // 姓名
                        map.put("cardNo", ReadCardAPI.CardNo().trim()); // 身份证号
                        String str = CommonTools.bitmaptoString(Bytes2Bimap(ReadCardAPI.GetImage()));
                        map.put("picture", str); // 图像数据
                        map.put("gender", ReadCardAPI.SexL().trim()); // 性别
                        map.put("nation", ReadCardAPI.NationL().trim()); // 民族
                        map.put("birth1", ReadCardAPI.BornL()); // 出生
                        Log.e("ReeadCardAPI l", ReadCardAPI.BornL());
                        Log.e("ReadCardAPI", ReadCardAPI.Born());
                        map.put("birth", ReadCardAPI.Born().trim()); // 出生
                        map.put("police", ReadCardAPI.Police().trim()); // 签发机关
                        map.put("address", ReadCardAPI.Address().trim()); // 地址
                        // Activity() holds the start and end dates back to back:
                        // "1234567887654321" splits into "12345678" and "87654321".
                        map.put("startTime", ReadCardAPI.Activity().substring(0, 8)); // 有效期起始
                        map.put("endTime", ReadCardAPI.Activity().substring(8)); // 有效期截止

                        map.put("period", ReadCardAPI.ActivityL()); // 有效期
                        map.put("DN", ReadCardAPI.DNcode());
                        // Released only after every field has been copied into the map.
                        ReadCardAPI.release();

                        JSONObject returnJson = new JSONObject(map);

                        String url = "javascript:setIDinfo('" + returnJson.toString() + "')";
                        webView.loadUrl(url);
                        System.out.print("读取成功");
                    }
                    break;

            }
        }
    };

    // 神思接口接收APP返回状态（厂家）
    class ReceiveBtStateData implements BtReaderClient.BtStateCallback {
        @Override
        public void onBtState(int what, int para2, Activity pActivity) {
            // State 7 prints a successful connection and 8 a failed one; every other state is
            // ignored.
            if (what == 7) {
                System.out.print("蓝牙连接成功");
            } else if (what == 8) {
                System.out.print("蓝牙连接失败");
            }
        }
    }

}
