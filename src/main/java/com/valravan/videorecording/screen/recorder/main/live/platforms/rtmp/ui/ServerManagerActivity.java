/*
 * Screen that lists saved RTMP servers from the view model and acts on taps from
 * ServerListAdapter. Edit opens EditServerActivity with the server, and delete passes the server
 * to the view model. Select stores it as the stream configuration and starts an RTMP live stream.
 * The list shown changes only through the observed servers LiveData, not directly from these
 * actions.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.valravan.videorecording.screen.recorder.QuitBroadcastActivity;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.prefs.RtmpConfigStore;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class ServerManagerActivity extends QuitBroadcastActivity implements ServerListAdapter.ServerActionListener {

	private RecyclerView recyclerView;
	private ServerListAdapter adapter;
	private ServerManagerViewModel viewModel;

	/**
	 * Unlike EditServerActivity.start, no NEW_TASK flag is set, so the context should be an
	 * Activity.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ServerManagerActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.durec_rtmp_server_manager_layout);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		adapter = new ServerListAdapter(this, this);
		recyclerView.setAdapter(adapter);
		viewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
		ThreadUtils.runOnUiThread(() -> {
			// Each emitted list is posted to the UI thread and handed to the adapter, which
			// rebinds every row.
			viewModel.getServers().observe(ServerManagerActivity.this, (List<RtmpServerInfo> list) -> {
				ThreadUtils.postToUiThread(() -> {
					adapter.setServers(list);
				});
			});
		});
	}

	@Override
	public void onDelete(RtmpServerInfo server) {
		adapter.getItemCount();
		// The row disappears only once the servers LiveData emits the shorter list.
		viewModel.deleteServer(server);
	}

	@Override
	public void onEdit(RtmpServerInfo server) {
		// The server travels as a parcel, so the edit screen works on a copy, and changes reach
		// this list only after that screen saves.
		EditServerActivity.start(this, server);
	}

	@Override
	public void onSelect(RtmpServerInfo server) {
		// Selecting a row saves it as the stream configuration immediately, with no confirm step,
		// and goes live to it.
		RtmpConfigStore.getInstance().saveStreamConfig(server);
		LiveManager.selectPlatform(LiveManager.Platform.RTMP);
		LiveManager.getPlatformService().startLive();
	}

	@Override
	public String getActivityAlias() {
		return "ServerManagerActivity";
	}

	@Override
	protected String getQuitAffinity() {
		return null;
	}
}
