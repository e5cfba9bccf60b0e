/*
 * Gives the server screens one shared LiveData list of saved RTMP servers, taken from the
 * repository once at construction. Inserts and deletes are posted to a background thread and
 * return at once. Their effect reaches the screens only when Room pushes a new list into that same
 * LiveData.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.support.annotation.NonNull;

import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpDatabase;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.repository.RtmpRepository;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.List;

/**
 * Saved RTMP servers for ServerManagerActivity and EditServerActivity. Writes run on a worker
 * thread, since Room refuses database work on the main thread; the LiveData sees them afterwards.
 */
public class ServerManagerViewModel extends AndroidViewModel {

	private final RtmpRepository repository;
	private final LiveData<List<RtmpServerInfo>> servers;

	public ServerManagerViewModel(@NonNull Application application) {
		super(application);
		repository = new RtmpRepository(RtmpDatabase.getInstance(application).serverDao());
		// Fetched once, so every observer of this view model sees the same list.
		servers = repository.getStreams();
	}

	public LiveData<List<RtmpServerInfo>> getServers() {
		return servers;
	}

	public LiveData<Integer> getServerCount() {
		// Each call returns a new mapped LiveData that follows the list size. For example, three
		// saved servers give 3 and a delete then gives 2.
		return Transformations.map(servers, List::size);
	}

	public void insertServer(RtmpServerInfo server) {
		// Returns before the row is written. A caller reading getServers() right after may still
		// see the old list.
		ThreadUtils.runOnBackgroundThread(() -> repository.addStream(server));
	}

	public void deleteServer(RtmpServerInfo server) {
		ThreadUtils.runOnBackgroundThread(() -> repository.removeStream(server));
	}
}
