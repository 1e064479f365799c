/*
 * Hosts the Cocos2d-x game and exposes static entry points that open and close an overlay web
 * page, hash strings with MD5, report analytics events and run an update check. onCreate sizes two
 * centered frame layouts from the screen height. openWebView fills them with a WebView and an
 * ImageView on the UI thread, and removeWebView, reached through mHandler or any key press,
 * removes them again. The static flag sCaptureTouch is shared state: it is true while the overlay
 * is open and decides whether touches on the web layout are consumed. checkUpdate must run after
 * onCreate, and every update outcome ends in the native setupview call.
 */
package com.telrira.squarebeats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dataeye.DCAgent;
import com.dataeye.DCEvent;
import com.loopj.android.http.RequestParams;
import com.telrira.utils.UpdateInterface;
import com.telrira.utils.Updater;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity implements UpdateInterface{

	
	public static native void setupview();
	/**
	 * Set in onCreate together with app; checkUpdate reads this copy, while getInstance and
	 * mHandler use app.
	 */
	private static AppActivity s_instance;
	WebView m_webView;

	FrameLayout m_webLayout;
	FrameLayout m_bgLayout;
	ImageView m_imageView;
	static AppActivity app = null;
	/**
	 * True from openWebView until removeWebView; while true, touches on the web layout are
	 * consumed and onKeyDown closes the overlay.
	 */
	static boolean sCaptureTouch = false;
	/**
	 * Message code 100 is the only case acted on: it closes the overlay through the activity
	 * stored in app, and the message object is not read.
	 */
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: {
				app.removeWebView();
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DCAgent.setReportMode(1);
		DCAgent.setDebugMode(true);
		
		DCAgent.setVersion("1.1.0");
		// 方法 DCAgent.setVersion (String version) 用来设置应用的版本信息，可选。
		
		app = this;
		s_instance = this;
		Display display = getWindowManager().getDefaultDisplay();
		// Layout sizes scale with the display height: for a 956-pixel-tall screen rate is 2,
		// giving a 1708x956 web area and a 1736x984 background area, both centered.
		float rate = ((float) display.getHeight()) / 478;
		int width_web = (int) (rate * 854);
		int height_web = (int) (rate * 478);
		m_webLayout = new FrameLayout(this);
		FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams(width_web, height_web);
		lytp.gravity = Gravity.CENTER;
		addContentView(m_webLayout, lytp);

		int width_bg = (int) (rate * 868);
		int height_bg = (int) (rate * 492);
		m_bgLayout = new FrameLayout(this);
		FrameLayout.LayoutParams lytpBg = new FrameLayout.LayoutParams(width_bg, height_bg);
		lytpBg.gravity = Gravity.CENTER;
		addContentView(m_bgLayout, lytpBg);

		// Returning true consumes the event, so while the overlay is open touches on the web
		// layout are not passed on; returning false lets them through.
		m_webLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return sCaptureTouch;
			}
		});
	}
	
    public static AppActivity getInstance() {  
        return app;  
    }
    
    public static boolean getsCaptureTouch()
    {
    	return sCaptureTouch;
    }
	public static void openAndroidWebView(final String url) {
		Log.e("OPEN", "open");
		AppActivity.getInstance().openWebView(url);
	}

	public void openWebView(final String url) {
		// Set before posting to the UI thread, so touch and key handling switch to overlay mode at
		// once, even before the views exist.
		sCaptureTouch = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView = new WebView(app);
				m_webView.getSettings().setJavaScriptEnabled(true);
				m_webView.getSettings().setBlockNetworkImage(false);	
				m_webView.getSettings().setBuiltInZoomControls(true);
			
				// Any URL containing tel: is dropped; every other link loads in this same WebView,
				// and returning true keeps the system from handling the link itself.
				m_webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						if (url.indexOf("tel:") < 0) {
							view.loadUrl(url);
						}
						return true;
					}
				});
				// The ImageView goes into the slightly larger background layout; no image is set
				// on it here.
				m_imageView = new ImageView(app);
				m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				m_webLayout.addView(m_webView);
				m_bgLayout.addView(m_imageView);
				m_webView.loadUrl(url);
			}
		});
	}

	public static void removeAndroidWebView()   
	{
		// Posting through mHandler means removal runs on the handler's thread rather than the
		// caller's; the string payload is ignored by the handler.
		mHandler.obtainMessage(100, "closeit").sendToTarget();
	}

	/**
	 * Relies on openWebView having created both views; sCaptureTouch is cleared last, so touches
	 * stay consumed until teardown finishes.
	 */
	public void removeWebView() {
		Log.e("java remove log", "remove");
		m_bgLayout.removeView(m_imageView);
		m_imageView.destroyDrawingCache();
		m_webLayout.removeView(m_webView);
		m_webView.destroy();
		System.out.printf("Java remove over","141");
		sCaptureTouch = false;
	}

	/**
	 * Any key closes an open overlay; returning false reports the key as unhandled in both cases.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("onkeydown", "4564");
		if (sCaptureTouch) {
			this.removeWebView();
		}
		return false;

	}
	
	/**
	 * 对字段进行MD5加密
	 */
	public static String md5(String string) {
		// Returns 32 lowercase hex characters built from the 16-byte digest of the string's
		// default-charset bytes, or an empty string if hashing throws.
		String jstr = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(string.getBytes());
			jstr = toHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("jstr=", jstr);
		return jstr;

	}

	/**
	 * Writes each byte as two hex digits, high nibble first; masking avoids sign extension, so
	 * byte 0xF0 (-16) yields 15 and 0, written as f0.
	 */
	private static String toHex(byte[] buffer) {
		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			sb.append(Character.forDigit((buffer[i] & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(buffer[i] & 0x0f, 16));
		}
		return sb.toString();
	}
	
	/* id is the event id, stage is the key, dead is the value */
	public void DATAEYEstagedeadup(String id,String stage,String dead) {
		// Sends event id with a single parameter, stage mapped to dead; the map is cleared once
		// DCEvent.onEvent returns.
		Map<String  ,String> sdmap = new HashMap<String, String>();
		Log.e("id=", id);
		Log.e("stage=", stage);
		Log.e("dead=", dead);
		sdmap.put(stage, dead);
		Log.e("java stage=", sdmap.get(stage));
		DCEvent.onEvent(id,sdmap);  
		sdmap.clear();	
	}
	
public String getMac() {  
		
		// Returns the MD5 hex of the Wi-Fi MAC address string rather than the raw address.
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		WifiInfo info = wifi.getConnectionInfo();  
		return md5(info.getMacAddress());
	}

	@Override  
	  protected void onResume() {
      super.onResume();
		Log.e("resume","1999");
      // Analytics session tracking follows the activity lifecycle: resume here and pause in
      // onPause, each after the superclass call.
      DCAgent.onResume(this);
      
	  }
	
 @Override  
	  protected void onPause() {
      super.onPause();
	 Log.e("pause","999");
	
      DCAgent.onPause(this);
	 }  
	
	//更新
		public static void checkUpdate(){
			
			/*get the channel*/
			try {
				// Reads the DC_CHANNEL meta-data entry plus the version name and code, and sends
				// them with the fixed project name; this activity fills both of the last two
				// arguments to Updater.checkUpdate.
				ApplicationInfo appInfo = s_instance.getPackageManager().getApplicationInfo(s_instance.getPackageName(),PackageManager.GET_META_DATA);
				String channel = appInfo.metaData.getString("DC_CHANNEL");
				String versionName = getVersionName();
				String versionCode = getVersionCode();
				RequestParams params = new RequestParams(); 
				params.put("project", "squarebeats");
				params.put("channel", channel);
				params.put("version", versionName);
				params.put("code", versionCode);
				Updater.checkUpdate(params, versionName, AppActivity.getInstance(), AppActivity.getInstance());
			} catch (Exception e) {
				// Any exception while gathering these values is treated as a cancelled update, so
				// setupview still runs.
				e.printStackTrace();
				Log.e("ERROR","no version");
				AppActivity.getInstance().onCancel();
			}
			
		}
		
		private static String getVersionName() throws Exception { 
		    //获取packagemanager的实例  
		    PackageManager packageManager = AppActivity.getInstance().getPackageManager();  
		    //getPackageName()是当前应用的包名  
		    PackageInfo packInfo = packageManager.getPackageInfo(AppActivity.getInstance().getPackageName(),0);  
		    return packInfo.versionName;  
		}
		
		/**
		 * Returns the integer versionCode as a decimal string, so 12 becomes "12".
		 */
		private static String getVersionCode() throws Exception { 
		    //获取packagemanager的实例  
		    PackageManager packageManager = AppActivity.getInstance().getPackageManager();  
		    //getPackageName()是当前应用的包名  
		    PackageInfo packInfo = packageManager.getPackageInfo(AppActivity.getInstance().getPackageName(),0);  
		    return String.valueOf(packInfo.versionCode);
		}
		/**
		 * 升级成功
		 */
		@Override
		public void onSuccess() {
			// All four update outcomes call the native setupview, so it runs whichever way the
			// check ends.
			Log.e("CANCEL","ON SUCCESS");
			setupview();
		}
		/**
		 * 取消升级
		 */
		@Override
		public void onCancel() {
			Log.e("CANCEL","ON CANCEL");
			setupview();
		}
		
		/**
		 * 升级失败
		 */
		@Override
		public void onFail() {
			Log.e("FAIL","ON FAIL");
			setupview();
		}
		
		/**
		 * 不需要升级
		 */
		@Override
		public void onContinue() {
			Log.e("FAIL","ON CONTINUE");
			setupview();
		}
		
		@Override
		public Cocos2dxGLSurfaceView onCreateView() {
			// The chooser asks for 8 bits per color and alpha channel, a 16-bit depth buffer and
			// zero stencil bits.
			Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
			// TestCpp should create stencil buffer
			glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			
			return glSurfaceView;
		}
}
