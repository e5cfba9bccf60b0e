package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model;

/**
 * Plain holder; times are stored as given, with no check of their values.
 */
public class TamagoLiveSession {
	
	public String accessToken;
	
	public long expiresIn;
	
	public String refreshToken;
	
	public long issuedAt;
	
	public TamagoLiveSession(String accessToken, long expiresIn, String refreshToken, long issuedAt) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
		this.issuedAt = issuedAt;
	}

}
