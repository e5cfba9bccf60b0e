package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model;

/**
 * Plain holder; times are stored as given, with no check that endTime follows startTime.
 */
public class TamagoLiveSession {
	
	public String streamId;
	
	public long startTime;
	
	public String streamUrl;
	
	public long endTime;
	
	public TamagoLiveSession(String streamId, long startTime, String streamUrl, long endTime) {
		this.streamId = streamId;
		this.startTime = startTime;
		this.streamUrl = streamUrl;
		this.endTime = endTime;
	}

}
