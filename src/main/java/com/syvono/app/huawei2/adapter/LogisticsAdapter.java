/*
 * Draws a vertical tracking timeline where each row is one step, with a dot, connecting lines, a
 * description and a time. Row 0 gets a blue dot and blue text and the others gray. Row 0 also
 * hides line1, so the line does not extend before it.
 */
package com.syvono.app.huawei2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.Logistics;

import java.util.List;

public class LogisticsAdapter extends RecyclerView.Adapter<LogisticsAdapter.LogisticsViewHolder> {

	/**
	 * Used by reference and read on every count and bind, so it must not be null.
	 */
	private List<Logistics.DataBean> items;

	public LogisticsAdapter(List<Logistics.DataBean> items) {
		this.items = items;
	}

	@NonNull
	@Override
	public LogisticsAdapter.LogisticsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new LogisticsAdapter.LogisticsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_logistics, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull LogisticsAdapter.LogisticsViewHolder holder, int position) {
		Context context = holder.itemView.getContext();
		// Position 0 picks the blue dot and blue text color; every other row uses the gray dot and
		// common text color.
		holder.point.setBackground(ContextCompat.getDrawable(context, position == 0 ? R.drawable.oval_blue : R.drawable.oval_gray4));
		int color = ContextCompat.getColor(context, position == 0 ? R.color.blue : R.color.common_text);
		holder.infoView.setTextColor(color);
		holder.timeView.setTextColor(color);
		// line1 is hidden (but still takes space) only on row 0.
		holder.line1.setVisibility(position==0 ? View.INVISIBLE : View.VISIBLE);
		holder.line2.setVisibility(position==items.size() ? View.INVISIBLE : View.VISIBLE);
		holder.line3.setVisibility(position==items.size() ? View.INVISIBLE : View.VISIBLE);
		holder.point.setVisibility(position==items.size() ? View.INVISIBLE : View.VISIBLE);
		holder.infoView.setVisibility(position==items.size() ? View.INVISIBLE : View.VISIBLE);
		holder.timeView.setVisibility(position==items.size() ? View.INVISIBLE : View.VISIBLE);

		Logistics.DataBean info = items.get(position);
		if (info != null) {
			holder.infoView.setText(info.getContext());
			holder.timeView.setText(info.getFtime());
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class LogisticsViewHolder extends RecyclerView.ViewHolder {

		View     line1;
		View     line2;
		View     line3;
		View     point;
		TextView infoView;
		TextView timeView;

		LogisticsViewHolder(View itemView) {
			super(itemView);
			line1 = itemView.findViewById(R.id.line1);
			line2 = itemView.findViewById(R.id.line2);
			line3 = itemView.findViewById(R.id.line3);
			point = itemView.findViewById(R.id.point);
			infoView = itemView.findViewById(R.id.info);
			timeView = itemView.findViewById(R.id.time);
		}
	}
}
