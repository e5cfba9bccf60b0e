/*
 * RecyclerView adapter that lists saved RTMP servers, each row showing a name and URL with a check
 * mark, an edit icon and a delete icon. Taps go to a ServerActionListener. The icons pass the
 * row's server to onEdit or onDelete, and a tap elsewhere on the row moves the check mark to that
 * row and calls onSelect.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.valravan.videorecording.screen.recorder.ui.FontTextView;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

	private Context context;
	private LayoutInflater inflater;
	private ServerActionListener listener;
	private List<RtmpServerInfo> servers;
	/**
	 * Index of the checked row; it starts at 0, so the first row shows as checked before any tap.
	 */
	private int selectedPosition = 0;

	public ServerListAdapter(Context context, ServerActionListener listener) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	public void setServers(List<RtmpServerInfo> servers) {
		this.servers = servers;
		// Every row is rebound, which also reapplies the check mark against the new list.
		notifyDataSetChanged();
	}

	@Override
	public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemHolder(parent, viewType);
	}

	public ServerViewHolder createItemHolder(ViewGroup parent, int viewType) {
		return new ServerViewHolder(inflater.inflate(R.layout.durec_rtmp_server_manager_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ServerViewHolder holder, int position) {
		bindItemHolder(holder, position);
	}

	public void bindItemHolder(ServerViewHolder holder, int position) {
		holder.bind(servers.get(position), position);
	}


	@Override
	public int getItemCount() {
		// A null list, before the first setServers, counts as empty.
		return servers != null ? servers.size() : 0;
	}

	public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		FontTextView nameView;
		FontTextView urlView;
		ImageView checkIcon;
		ImageView editIcon;
		ImageView deleteIcon;
		RtmpServerInfo server;
		int position;

		public ServerViewHolder(View itemView) {
			super(itemView);
			nameView = (FontTextView) itemView.findViewById(R.id.tv_name);
			urlView = (FontTextView) itemView.findViewById(R.id.tv_server_url);
			checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
			editIcon = (ImageView) itemView.findViewById(R.id.iv_edit);
			deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
			itemView.setOnClickListener(this);
			editIcon.setOnClickListener(this);
			deleteIcon.setOnClickListener(this);
		}

		public void bind(RtmpServerInfo server, int position) {
			this.server = server;
			// Server and position are kept for onClick; the check mark is tied to an index, so
			// after the list changes it marks whichever server now sits at that index.
			this.position = position;
			nameView.setText(server.getName());
			urlView.setText(server.getServerUrl());
			checkIcon.setSelected(selectedPosition == position);
		}

		@Override
		public void onClick(View v) {
			// With no listener every tap is ignored, including row selection.
			if (listener == null) {
				return;
			}
			if (v == editIcon) {
				listener.onEdit(server);
			} else if (v == deleteIcon) {
				listener.onDelete(server);
			} else {
				// Rebinding all rows clears the mark on the previous row: with row 0 checked, a
				// tap on row 2 sets selectedPosition to 2, and only row 2 shows checked.
				selectedPosition = position;
				notifyDataSetChanged();
				listener.onSelect(server);
			}
		}
	}

	public interface ServerActionListener {

		void onEdit(RtmpServerInfo server);

		void onDelete(RtmpServerInfo server);

		void onSelect(RtmpServerInfo server);

	}

}
