/*
 * Passes RTMP server records straight through to a ServerDao. The list comes back as the DAO's own
 * LiveData, and adds and removals are forwarded unchanged; this class adds no checks, caching or
 * threading of its own.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.repository;

import android.arch.lifecycle.LiveData;

import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.ServerDao;

import java.util.List;

public class RtmpRepository {
    private ServerDao store;

    public RtmpRepository(ServerDao store) {
        this.store = store;
    }

    public LiveData<List<RtmpServerInfo>> getStreams() {
        return store.getAll();
    }

    public void addStream(RtmpServerInfo info) {
        store.insert(info);
    }

    public void removeStream(RtmpServerInfo info) {
        store.delete(info);
    }
}
