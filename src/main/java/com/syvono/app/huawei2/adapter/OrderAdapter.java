/*
 * Lists orders with a picture, name, price, count and size. Tapping a row opens the order screen
 * and passes the order's id as "orderId". The click listener is attached once per holder when it
 * is created, not on each bind, so the order is looked up by the holder's position at tap time.
 */
package com.syvono.app.huawei2.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.OrderModel;
import com.syvono.app.huawei2.ui.MyOrderActivity;

import java.util.List;

/**
 * 订单adapter
 */

public class OrderAdapter extends RecyclerView.Adapter {
	/**
	 * Used both to inflate rows and to start the order screen.
	 */
	Context        context;
	List<OrderModel> orders;

	public OrderAdapter(Context context, List<OrderModel> orders) {
		this.context = context;
		this.orders = orders;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false);
		final OrderViewHolder viewHolder = new OrderViewHolder(view);
		viewHolder.itemView.setOnClickListener(v -> {
			int pos = viewHolder.getAdapterPosition();//这里获取到的position就是最新的，定位更准确。
			// getAdapterPosition is NO_POSITION (-1) during a layout change; such a tap is ignored.
			if (pos == RecyclerView.NO_POSITION) return;
			// The order is read from the list at tap time, so it matches what the row currently
			// shows.
			final OrderModel order = orders.get(pos);
			Intent intent = new Intent(context, MyOrderActivity.class);
			intent.putExtra("orderId", order.getId());
			context.startActivity(intent);
		});
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		OrderViewHolder viewHolder = (OrderViewHolder)holder;
		final OrderModel order = orders.get(position);
		viewHolder.nameView.setText(order.getName());
		Glide.with(viewHolder.itemView.getContext()).load(order.getIcon()).into(viewHolder.picView);
		// For example, a price of 99, a count of 2 and a size of 20 show as "¥ 99", "x 2" and
		// "20cm".
		viewHolder.priceView.setText(String.format("¥ %s", order.getPrice()));
		viewHolder.countView.setText(String.format("x %s", order.getNum()));
		viewHolder.sizeView.setText(String.format("%scm", order.getSize()));
	}

	@Override
	public int getItemCount() {
		return orders.size();
	}

	class OrderViewHolder extends RecyclerView.ViewHolder {

		ImageView picView;
		TextView  priceView;
		TextView  nameView;
		TextView  countView;
		TextView  sizeView;

		public OrderViewHolder(View itemView) {
			super(itemView);
			picView = itemView.findViewById(R.id.iv_pic);
			priceView = itemView.findViewById(R.id.price);
			nameView = itemView.findViewById(R.id.name);
			countView = itemView.findViewById(R.id.count);
			sizeView = itemView.findViewById(R.id.size);
		}
	}
}
