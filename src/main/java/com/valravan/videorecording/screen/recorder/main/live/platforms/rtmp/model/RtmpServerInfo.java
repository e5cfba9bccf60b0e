/*
 * Keeps one RTMP server as a Room row and as a Parcel. Room builds rows through the three-string
 * constructor and sets the generated id with setServerId(). The Parcel path writes and reads all
 * four fields, id included, so an edited server keeps its row.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved RTMP server, a row of the rtmp table; parcelled to EditServerActivity as its "data" extra.
 */
@Entity(tableName = "rtmp")
public class RtmpServerInfo implements Parcelable {

	/**
	 * 0 until saved; RtmpServerDaoImpl inserts 0 as NULL so SQLite assigns the id.
	 */
	@PrimaryKey(autoGenerate = true)
	private int serverId;
	private String serverUrl;
	private String password;
	private String name;

	public RtmpServerInfo(String serverUrl, String password, String name) {
		this.serverUrl = serverUrl;
		this.password = password;
		this.name = name;
	}

	@Ignore
	protected RtmpServerInfo(Parcel in) {
		// Must read in the same order writeToParcel() writes: id, url, password, name. Swapping
		// either side mixes up the fields.
		serverId = in.readInt();
		serverUrl = in.readString();
		password = in.readString();
		name = in.readString();
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild the object from the Intent extra.
	 */
	public static final Creator<RtmpServerInfo> CREATOR = new Creator<RtmpServerInfo>() {
		@Override
		public RtmpServerInfo createFromParcel(Parcel in) {
			return new RtmpServerInfo(in);
		}

		@Override
		public RtmpServerInfo[] newArray(int size) {
			return new RtmpServerInfo[size];
		}
	};

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getPassword() {
		return password;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		// 0 because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(serverId);
		dest.writeString(serverUrl);
		dest.writeString(password);
		dest.writeString(name);
	}
}
