/*
 * Declares the operations on saved RTMP servers: observe every row as LiveData, insert or replace
 * one, and delete one.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface ServerDao {

	LiveData<List<RtmpServerInfo>> getAll();

	void insert(RtmpServerInfo serverInfo);

	void delete(RtmpServerInfo serverInfo);

}
