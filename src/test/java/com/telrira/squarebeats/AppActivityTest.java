/*
 * Robolectric tests that launch AppActivity before each test and check its game view, frame sizes,
 * web-view overlay, helpers, analytics calls and update flow. Analytics calls only reach the
 * Android log, so several tests check their results by searching ShadowLog for exact messages.
 * Update answers arrive asynchronously, so tests await them with waitFor, which sleeps and runs
 * the main looper in turns. Each update test starts a local HTTP server on port 8088, and
 * stopServer shuts it down after the test so that the next one can bind the same port.
 */
package com.telrira.squarebeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private HttpServer server;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so logs written in those
		// steps are already present when a test starts.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Matches the whole message exactly, whatever the tag.
	 */
	private static boolean logged(String message) {
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
	}

	/**
	 * Polls up to 100 times, 50 ms apart, which gives about 5 seconds. Each round idles the main
	 * looper so that callbacks posted there by the HTTP client run. The final assert fails the
	 * test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean touchCaptured() {
		// Calls the listener with a null event, so only its return value, whether the touch is
		// consumed, is checked.
		return shadowOf(activity.m_webLayout).getOnTouchListener().onTouch(activity.m_webLayout, null);
	}

	@Test
	@Config(qualifiers = "w1708dp-h956dp-mdpi")
	public void launchShowsGameViewAndScalesFrames() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The web layout matches the screen exactly.
		assertEquals(1708, activity.m_webLayout.getLayoutParams().width);
		assertEquals(956, activity.m_webLayout.getLayoutParams().height);
		// The background frame is 28 pixels larger each way: 1708 + 28 = 1736 and 956 + 28 = 984.
		assertEquals(1736, activity.m_bgLayout.getLayoutParams().width);
		assertEquals(984, activity.m_bgLayout.getLayoutParams().height);
		// The analytics setup calls made during launch are observed through their log lines.
		assertTrue(logged("setReportMode 1") && logged("setDebugMode true") && logged("setVersion 1.1.0"));
	}

	@Test
	public void openWebViewLoadsPageAndCapturesTouch() {
		AppActivity.openAndroidWebView("http://localhost/page");
		WebView web = activity.m_webView;
		assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getBuiltInZoomControls());
		assertSame(activity.m_webLayout, web.getParent());
		assertSame(activity.m_bgLayout, activity.m_imageView.getParent());
		assertTrue(AppActivity.getsCaptureTouch() && touchCaptured());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A tel: link is reported as handled and loads nothing, so the last URL is unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
		assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());
		// An http link is loaded into the same view.
		client.shouldOverrideUrlLoading(web, "http://localhost/next");
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Checks that both layouts are empty, the view is destroyed and touches are no longer
	 * captured.
	 */
	private void assertClosed(WebView web) {
		assertEquals(0, activity.m_webLayout.getChildCount());
		assertEquals(0, activity.m_bgLayout.getChildCount());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertFalse(AppActivity.getsCaptureTouch() || touchCaptured());
	}

	@Test
	public void webViewClosesByMessageAndByKey() {
		AppActivity.openAndroidWebView("http://localhost/page");
		AppActivity.removeAndroidWebView();
		// The main looper is run before checking, so any work that removeAndroidWebView posted
		// there has finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertClosed(activity.m_webView);
		AppActivity.openAndroidWebView("http://localhost/page");
		// The back key closes the view with no looper idle, so that path takes effect before
		// onKeyDown returns.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertClosed(activity.m_webView);
	}

	@Test
	public void md5AndMac() {
		// The known MD5 digest of "abc", as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AppActivity.md5("abc"));
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// getMac is expected to return the digest of the Wi-Fi MAC rather than the raw address.
		assertEquals(AppActivity.md5(wifi.getConnectionInfo().getMacAddress()), activity.getMac());
	}

	@Test
	public void stageEventGoesToDataEye() {
		activity.DATAEYEstagedeadup("level", "stage3", "dead");
		assertTrue(logged("onEvent level {stage3=dead}"));
	}

	@Test
	public void sessionFollowsResumeAndPause() {
		assertTrue(logged("onResume"));
		controller.pause();
		assertTrue(logged("onPause"));
	}

	private void checkUpdateAgainst(int status, String version) throws Exception {
		// Every path gets the same JSON body with the chosen status, including the APK URL that
		// the download later requests.
		server = HttpServer.create(new InetSocketAddress(8088), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("{\"version\": \"" + version + "\", \"url\": \"http://localhost:8088/s.apk\"}").getBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AppActivity.checkUpdate();
	}

	private void answerDialog(int button) throws Exception {
		// The dialog appears only after the HTTP answer reaches the main looper, so this waits for
		// it first.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void newerVersionAcceptedIsInstalled() throws Exception {
		// "1.2.0" differs from the "1.1.0" version logged at launch, so the update dialog is
		// shown.
		checkUpdateAgainst(200, "1.2.0");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> logged("ON SUCCESS"));
		// The download saves the server's JSON body as the APK, so only the install intent's
		// action and type are checked.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void newerVersionRefusedCancels() throws Exception {
		checkUpdateAgainst(200, "1.2.0");
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> logged("ON CANCEL"));
	}

	@Test
	public void sameVersionContinues() throws Exception {
		// Matches the launch version, so no dialog is shown and the check continues.
		checkUpdateAgainst(200, "1.1.0");
		waitFor(() -> logged("ON CONTINUE"));
	}

	@Test
	public void serverErrorFails() throws Exception {
		// The 404 status makes the check fail even though the body is a valid release description.
		checkUpdateAgainst(404, "1.2.0");
		waitFor(() -> logged("ON FAIL"));
	}
}
