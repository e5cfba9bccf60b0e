package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class EditServerActivity extends QuitBroadcastActivity implements View.OnClickListener {

	private EditText urlEditText;
	private EditText passwordEditText;
	private EditText nameEditText;
	private FontTextView saveView;
	private FontTextView urlErrorView;
	private ServerManagerViewModel viewModel;
	private RtmpServerInfo serverInfo;
	private String url;
	private String password;
	private String name;
	private int serverCount;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, EditServerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The server must be Parcelable to travel as the "data" extra that onCreate reads back.
	 */
	public static void start(Context context, RtmpServerInfo server) {
		Intent intent = new Intent(context, EditServerActivity.class);
		intent.putExtra("data", server);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.durec_rtmp_edit_server_layout);
		initTitleBar();
		urlEditText = (EditText) findViewById(R.id.et_rtmp_url);
		urlEditText.addTextChangedListener(urlWatcher);
		passwordEditText = (EditText) findViewById(R.id.et_rtmp_password);
		nameEditText = (EditText) findViewById(R.id.et_rtmp_custom_name);
		urlErrorView = (FontTextView) findViewById(R.id.tv_rtmp_url_error);
		saveView = (FontTextView) findViewById(R.id.tv_save);
		saveView.setOnClickListener(this);
		serverInfo = getIntent().getParcelableExtra("data");
		// With no extra the form starts empty and the saved row gets a new id; with one, each
		// field is filled and its cursor moved to the end of the text.
		if (serverInfo != null) {
			urlEditText.setText(serverInfo.getServerUrl());
			urlEditText.setSelection(urlEditText.getText().length());
			passwordEditText.setText(serverInfo.getPassword());
			passwordEditText.setSelection(passwordEditText.getText().length());
			nameEditText.setText(serverInfo.getName());
			nameEditText.setSelection(nameEditText.getText().length());
		}
		viewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
		ThreadUtils.runOnUiThread(() -> {
			// Each count update toggles Save: 9 servers keeps it visible, while 10 or more hides
			// it, for edits as well as new entries.
			viewModel.getServerCount().observe(EditServerActivity.this, (Integer integer) -> {
				serverCount = integer;
				if (serverCount >= 10) {
					saveView.setVisibility(View.GONE);
				} else {
					saveView.setVisibility(View.VISIBLE);
				}
			});
		});
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_rtmp_edit_server_title);
		findViewById(R.id.durec_back).setOnClickListener(v -> {
			finish();
		});
	}

	@Override
	public void onClick(View v) {
		url = urlEditText.getText().toString().trim();
		String urlErrorMsg = validateUrl(url);
		// On an invalid URL the error shows and nothing is saved; the watcher hides it again on
		// the next edit.
		if (!TextUtils.isEmpty(urlErrorMsg)) {
			urlErrorView.setText(urlErrorMsg);
			urlErrorView.setVisibility(View.VISIBLE);
			return;
		}
		password = passwordEditText.getText().toString().trim();
		name = nameEditText.getText().toString().trim();
		// An edited server keeps its id, so the insert replaces its row; a new one gets an id
		// from SQLite.
		RtmpServerInfo newServerInfo = new RtmpServerInfo(url, password, name);
		if (serverInfo != null) {
			newServerInfo.setServerId(serverInfo.getServerId());
		}
		viewModel.insertServer(newServerInfo);
		// Saving then opens the server list; this screen is not finished here.
		ServerManagerActivity.start(this);
	}

	private String validateUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return getString(R.string.durec_rtmt_server_address_null_alter);
		}
		if (!url.startsWith("rtmp://")) {
			return getString(R.string.durec_rtmt_server_address_format_error);
		}
		return null;
	}

	private TextWatcher urlWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any change to the URL text hides a shown error, even if the text is still invalid.
			urlErrorView.setVisibility(View.GONE);
		}
	};

	@Override
	public String getActivityAlias() {
		return "EditServerActivity";
	}

	@Override
	protected String getQuitAffinity() {
		return null;
	}
}
