/*
 * Checks a server for a newer app release and, if the user agrees, downloads the APK and opens the
 * system installer. checkUpdate reads the server address from the app's manifest meta-data,
 * fetches a JSON release description and compares its version string with the caller's. It then
 * reports continue, reports a failure, or shows a dialog whose Update button passes the same HTTP
 * client to download. download saves the file to the external cache and starts an install intent,
 * and each path ends in one UpdateInterface callback.
 */
package com.telrira.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

public class Updater {

	/**
	 * Asks the server named by the meta-data UPDATE_URL for the latest release, {"version": ..., "url": ...}.
	 * Answers arrive on the main looper, so the dialog is shown on the UI thread whatever thread calls this.
	 */
	public static void checkUpdate(RequestParams params, final String versionName, final Activity activity,
			final UpdateInterface listener) throws Exception {
		// The address comes from the manifest, not from the caller; params only adds query
		// parameters to the request.
		String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("UPDATE_URL");
		// Final so that the dialog's Update button can reuse this client for the download.
		final AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String version;
				final String apkUrl;
				try {
					// A body that is not JSON, or that lacks either key, throws here and is
					// reported as a failure rather than as continue.
					JSONObject release = new JSONObject(new String(body, "UTF-8"));
					version = release.getString("version");
					apkUrl = release.getString("url");
				} catch (Exception e) {
					Log.e("UPDATE", "bad answer");
					listener.onFail();
					return;
				}
				// Exact string equality, not an ordering: against "1.1.0", both "1.2.0" and
				// "1.0.0" differ, so an older server version is offered as an update too.
				if (version.equals(versionName)) {
					listener.onContinue();
					return;
				}
				// Not cancelable, so back or a tap outside cannot close the dialog without a
				// choice, and every close goes through a button that calls the listener.
				new AlertDialog.Builder(activity).setTitle("Update").setCancelable(false)
						.setMessage("Version " + version + " is available. Update now?")
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								listener.onCancel();
							}
						}).setPositiveButton("Update", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								download(client, apkUrl, activity, listener);
							}
						}).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				// Reached for non-2xx answers such as 404 and for transport errors.
				Log.e("UPDATE", "check failed " + statusCode);
				listener.onFail();
			}
		});
	}

	private static void download(AsyncHttpClient client, String apkUrl, final Activity activity,
			final UpdateInterface listener) {
		// A fixed name, so each download overwrites the previous update.apk in the app's external
		// cache.
		File apk = new File(activity.getExternalCacheDir(), "update.apk");
		client.get(apkUrl, new FileAsyncHttpResponseHandler(apk) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// This MIME type makes the intent resolve to the package installer.
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				// Success means the installer was started, not that the update was installed.
				listener.onSuccess();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
				Log.e("UPDATE", "download failed " + statusCode);
				listener.onFail();
			}
		});
	}
}
