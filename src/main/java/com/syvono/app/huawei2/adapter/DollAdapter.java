/*
 * Grid of saved dolls, each shown by the "shot.jpg" inside its external "head/<name>" folder.
 * Toggling edit mode shows or hides the delete button on every row. A delete removes the doll's
 * folder from disk and the doll from the list held here.
 */
package com.syvono.app.huawei2.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvono.app.huawei2.AppHelper;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.Doll;
import com.syvono.app.huawei2.listener.ClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DollAdapter extends RecyclerView.Adapter<DollAdapter.DollViewHolder> {

	private ClickListener listener;

	private List<Doll> dolls    = new ArrayList<>();
	/**
	 * While true, every row shows its delete button; each toggle rebinds all rows.
	 */
	private boolean    editMode = false;

	public Doll getDoll(int position) {
		return dolls.get(position);
	}

	public void toggleEditMode() {
		editMode = !editMode;
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public DollAdapter.DollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new DollAdapter.DollViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doll, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull DollAdapter.DollViewHolder holder, int position) {
		Doll doll = dolls.get(position);
		// The doll's folder is keyed by its name; the thumbnail and the delete both use it.
		File directory = new File(holder.itemView.getContext().getExternalFilesDir("head"), doll.getName());
		holder.itemView.setOnClickListener(view -> {
			if (listener != null) {
				listener.onItemClick(position);
			}
		});
		holder.imageView.setImageURI(Uri.fromFile(new File(directory, "shot.jpg")));
		holder.deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
		// Deletes the folder on disk and then this row's doll from the list, wherever it now stands.
		holder.deleteView.setOnClickListener(view -> {
			AppHelper.deleteRecursively(directory);
			dolls.remove(doll);
			notifyDataSetChanged();
		});
	}

	public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return dolls.size();
	}

	/**
	 * A null list is ignored. The list is kept by reference, so deletes also remove entries from
	 * the caller's list.
	 */
	public void setDolls(List<Doll> dolls) {
		if (dolls != null) {
			this.dolls = dolls;
			notifyDataSetChanged();
		}
	}

	class DollViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;
		ImageView deleteView;

		DollViewHolder(View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.iv);
			deleteView = itemView.findViewById(R.id.del);
		}
	}
}
