/*
 * Shows a list of delivery addresses. Each row holds a name, the joined address, a phone number, a
 * default marker, and edit and delete buttons. Taps are reported to the AddressCallback with the
 * row's Address object. The adapter never changes its own list; the caller pushes new data through
 * setAddresses.
 */
package com.syvono.app.huawei2.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.bean.Address;
import com.syvono.app.huawei2.http.callback.AddressCallback;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

	/**
	 * Starts empty, so the list shows zero rows until data arrives.
	 */
	private List<Address> addresses = new ArrayList<>();

	private AddressCallback listener;

	public AddressAdapter(AddressCallback listener) {
		this.listener = listener;
	}

	@NonNull
	@Override
	public AddressAdapter.AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new AddressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull AddressAdapter.AddressViewHolder holder, int position) {
		final Address address = addresses.get(position);
		holder.nameView.setText(address.getName());
		// Province, city, area and street are joined with no separator; a null part prints as
		// "null".
		holder.addressView.setText(String.format("%s%s%s%s", address.getProvince(), address.getCity(), address.getArea(), address.getStreet()));
		holder.phoneView.setText(address.getPhone());
		// An isDefault value of "1" shows the chosen icon; any other value, null included, shows
		// the unchosen one.
		if ("1".equals(address.getIsDefault())) {
			holder.checkBox.setBackgroundResource(R.mipmap.choose);
		} else {
			holder.checkBox.setBackgroundResource(R.mipmap.choose2);
		}
		// Reports the bound Address object, not its position, so the callback gets the right row
		// even if positions change.
		holder.checkBox.setOnClickListener(view -> {
			if (listener != null) {
				listener.onAddressSelected(address);
			}
		});
		holder.deleteView.setOnClickListener(view -> listener.onAddressDeleted(address));
		holder.editView.setOnClickListener(view -> listener.onAddressSaved(address));
	}

	@Override
	public int getItemCount() {
		return addresses.size();
	}

	/**
	 * A null list is ignored. Otherwise the list is kept by reference, so later changes by the
	 * caller appear at the next notify.
	 */
	public void setAddresses(List<Address> addresses) {
		if (addresses != null) {
			this.addresses = addresses;
			notifyDataSetChanged();
		}
	}

	class AddressViewHolder extends RecyclerView.ViewHolder {

		TextView  nameView;
		TextView  addressView;
		TextView  phoneView;
		ImageView checkBox;

		ImageView editView;
		ImageView deleteView;

		AddressViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tv_name);
			phoneView = itemView.findViewById(R.id.tv_phone);
			addressView = itemView.findViewById(R.id.tv_address);
			checkBox = itemView.findViewById(R.id.cb);
			editView = itemView.findViewById(R.id.edit);
			deleteView = itemView.findViewById(R.id.delete);
		}
	}
}
