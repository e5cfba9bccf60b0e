/*
 * Plain holder for a user's id, display name, avatar link and profile link, all public fields
 * filled by the constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model;

public class TamagoUserInfo {
	
	public String userId;
	
	public String displayName;
	
	public String avatarUrl;
	
	public String profileUrl;
	
	public TamagoUserInfo(String userId, String displayName, String avatarUrl, String profileUrl) {
		this.userId = userId;
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;
		this.profileUrl = profileUrl;
	}

	@Override
	public String toString() {
		// The labels are not the field names: userId prints as mId and profileUrl as mUrl.
		return "UserInfo{" +
				"mId='" + userId + '\'' +
				", mDisplayName='" + displayName + '\'' +
				", mAvatarUrl='" + avatarUrl + '\'' +
				", mUrl='" + profileUrl + '\'' +
				'}';
	}
}
