/*
 * Carries the inputs for starting a Tamago live. The access token is used only to build the
 * Authorization value. Game id, language, user id, profile link and stream name are read and
 * updated by TamagoLiveRequester while it fetches room info and the rtmp url.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;

public class TamagoAuthRequest extends BaseApiRequest {

	private String accessToken;
	private String gameId;
	private String language;
	private String userId;
	private String profileUrl;
	private String streamName;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String getAuthorization() {
		// An unset token gives "Bearer null", since Java string concatenation prints null as text.
		return "Bearer " + accessToken;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * The user's room, where viewers watch the live.
	 */
	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	/** The live's title. */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}
}
