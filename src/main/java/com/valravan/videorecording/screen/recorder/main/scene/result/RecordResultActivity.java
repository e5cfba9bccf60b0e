/*
 * Shows the post-recording result for one file path as a ResultDialog and finishes itself once
 * that dialog is dismissed. start and startGif both go through startInternal, which passes the
 * path and a type of 0 or 1 as extras. onCreate reads them back and finishes at once when the
 * intent or path is missing. While the activity lives, a local broadcast receiver is registered,
 * and a matching broadcast makes the next onResume show the subscribe guide.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

public class RecordResultActivity extends BaseActivity {

	/**
	 * Several broadcasts before one resume still lead to a single guide, since the flag is only
	 * cleared in onResume.
	 */
	private boolean shareToYoutube = false;

	/**
	 * Only sets the flag; onResume shows the subscribe guide and clears it.
	 */
	private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "action_share_video_to_ytb")) {
				shareToYoutube = true;
			}
		}
	};

	public static void start(Context context, String path) {
		startInternal(context, path, 0);
	}

	public static void startGif(Context context, String path) {
		startInternal(context, path, 1);
	}

	private static void startInternal(Context context, String path, int type) {
		Intent intent = new Intent(context, RecordResultActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("type", type);
		// NEW_TASK lets callers pass a non-Activity context, and CLEAR_TOP clears anything above
		// an existing instance of this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent == null) {
			finish();
			return;
		}
		String path = intent.getStringExtra("path");
		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}
		// The default 0 picks the video mode when no type extra is present; any value other than 0
		// or 1 makes the ResultDialog constructor throw.
		int type = intent.getIntExtra("type", 0);
		ResultDialog dialog = new ResultDialog(this, path, type);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();

		// Only reached when the intent carried a non-empty path.
		registerShareReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shareToYoutube) {
			shareToYoutube = false;
			SubscribeGuide.showSubscribeGuide(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the share receiver that registerShareReceiver registered in onCreate.
		unregisterShareReceiver();
	}

	private void registerShareReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_share_video_to_ytb");
		LocalBroadcastManager.getInstance(this).registerReceiver(shareReceiver, filter);
	}

	private void unregisterShareReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(shareReceiver);
	}

	@Override
	public String getActivityAlias() {
		return "RecordResultActivity";
	}
}
