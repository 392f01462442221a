/*
 * Grid of body models. Each row shows the model's icon and whether its files exist under the
 * external "body/<id>" directory, are being downloaded, or are selected. Downloads are tracked in
 * a static set of ids that persists across adapter instances. Callers add an id when a download
 * starts and remove it when it ends, and each change rebinds every row. Row clicks are reported by
 * position.
 */
package com.syvono.app.huawei2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.BodyModle;
import com.syvono.app.huawei2.listener.ClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BodyModelAdapter extends RecyclerView.Adapter<BodyModelAdapter.BodyModelViewHolder> {

	// 存储正在下载的模型
	private static Set<String> downloadingIds = new HashSet<>();

	private ClickListener listener;

	private List<BodyModle> models      = new ArrayList<>();
	/**
	 * Null until set, so no row shows the selection marker at first.
	 */
	private String          selectedId  = null;

	/**
	 * Returns null for any out-of-range position instead of throwing.
	 */
	public BodyModle getModel(int position) {
		if (position >= 0 && position < models.size()) {
			return models.get(position);
		}
		return null;
	}

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	@NonNull
	@Override
	public BodyModelAdapter.BodyModelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new BodyModelAdapter.BodyModelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_body_model, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull BodyModelAdapter.BodyModelViewHolder holder, int position) {
		BodyModle model = getModel(position);

		holder.itemView.setOnClickListener(view -> {
			if (listener != null) {
				listener.onItemClick(position);
			}
		});
		Context context = holder.itemView.getContext();

		// Each model's files live in a folder named by its id under the app's external "body"
		// directory.
		File out = new File(context.getExternalFilesDir("body"), model.getId());
		// 已经存在的模型隐藏下载按钮
		if (!out.exists() || out.isFile() || out.list().length == 0) {
			holder.maskView.setVisibility(View.VISIBLE);
			// While an id is downloading, its download button is hidden and, below, its progress
			// bar is shown.
			holder.downloadView.setVisibility(downloadingIds.contains(model.getId()) ? View.GONE : View.VISIBLE);
		} else {
			holder.downloadView.setVisibility(View.GONE);
			holder.maskView.setVisibility(View.GONE);
		}
		holder.progressBar.setVisibility(downloadingIds.contains(model.getId()) ? View.VISIBLE : View.GONE);
		holder.selectView.setVisibility(model.getId().equals(selectedId) ? View.VISIBLE : View.GONE);
		Glide.with(context).load(model.getIcon()).into(holder.iconView);
	}

	public void setSelectedId(String id) {
		// Null or an unchanged id is ignored, which avoids a needless full rebind.
		if (id != null && !id.equals(selectedId)) {
			selectedId = id;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount() {
		return models.size();
	}

	public void setModels(List<BodyModle> models) {
		if (models != null) {
			this.models = models;
			notifyDataSetChanged();
		}
	}

	public void addDownloading(String id) {
		downloadingIds.add(id);
		notifyDataSetChanged();
	}

	public void removeDownloading(String id) {
		downloadingIds.remove(id);
		notifyDataSetChanged();
	}

	public boolean isDownloading(String id) {
		return downloadingIds.contains(id);
	}

	/**
	 * Returns an empty string when no model has the id.
	 */
	public String getNameById(String id) {
		for (BodyModle model : models) {
			if (model.getId().equals(id)) {
				return model.getName();
			}
		}
		return "";
	}

	public class BodyModelViewHolder extends RecyclerView.ViewHolder {
		public ImageView   iconView;
		public ImageView   maskView;
		public ImageView   selectView;
		public ProgressBar progressBar;
		public ImageView   downloadView;

		BodyModelViewHolder(View itemView) {
			super(itemView);
			iconView = itemView.findViewById(R.id.iv);
			maskView = itemView.findViewById(R.id.mask);
			selectView = itemView.findViewById(R.id.ib);
			progressBar = itemView.findViewById(R.id.pb);
			downloadView = itemView.findViewById(R.id.down);
		}
	}

}
