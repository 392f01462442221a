/*
 * Shows a row of body model types, each with its name and a Glide-loaded icon, and marks one
 * position as selected by loading that type's click icon instead. Row clicks only report the
 * position to the listener. The highlight moves only when the caller passes a position to
 * setSelected, which rebinds every row.
 */
package com.syvono.app.huawei2.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.listener.ClickListener;
import com.syvono.app.huawei2.bean.BodyModelType;

import java.util.ArrayList;
import java.util.List;

public class BodyModelTypeAdapter extends RecyclerView.Adapter {

    private List<BodyModelType> types;
    private ClickListener listener;
    /**
     * Starts at 0, so the first row shows its click icon until setSelected is called; a value
     * outside the list highlights no row.
     */
    private int selectedIndex = 0;

    public BodyModelTypeAdapter(){
        types = new ArrayList<>();
    }

    @Override
    @NonNull
    public BodyModelTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BodyModelTypeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_body_model_type, parent, false));
    }

    public BodyModelType getItem(int position) {
        return types.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        BodyModelTypeViewHolder holder = (BodyModelTypeViewHolder) h;
        BodyModelType type = types.get(position);
        // The position is captured when the row is bound. Every list or selection change here
        // calls notifyDataSetChanged, which rebinds all rows, so the captured value stays current.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });

        holder.label.setText(type.getName());
        Glide.with(holder.itemView.getContext())
                .load(selectedIndex == position ? type.getIconClick() : type.getIcon())
                .into(holder.icon);
    }

    public void setOnItemClickListener(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored and the old list stays; otherwise the given list object itself is
     * kept and later changes to it show up here.
     */
    public void setTypes(List<BodyModelType> types) {
        if (types != null) {
            this.types = types;
            notifyDataSetChanged();
        }
    }

    public void setSelected(int position) {
        selectedIndex = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    class BodyModelTypeViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView label;

        BodyModelTypeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv);
            label = itemView.findViewById(R.id.tv);
        }
    }
}
