/*
 * Lists sizes as rows, each with a checkbox, a label of name and centimetres, and a preview of one
 * image file scaled by that size. A single selection is tracked by size id. setSizes selects the
 * first size and records the largest size. A click on a row or its checkbox moves the selection,
 * rebinds all rows and then tells the listener.
 */
package com.syvono.app.huawei2.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvono.app.huawei2.R;
import com.syvono.app.huawei2.listener.ClickListener;
import com.syvono.app.huawei2.bean.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SizeAdapter extends RecyclerView.Adapter {

    private List<Size> sizes;
    private ClickListener listener;
    /**
     * Id of the checked size; it stays null until setSizes gets a non-empty list, and while it is
     * null no row is checked.
     */
    private String selectedId;
    /**
     * Largest size in the current list, used as the divisor for preview scaling; an empty list
     * keeps the previous value.
     */
    private int maxSize;
    private String imagePath;

    public SizeAdapter(String imagePath){
        sizes = new ArrayList<>();
        selectedId = null;
        this.imagePath = imagePath;
    }

    @Override
    @NonNull
    public SizeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SizeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_size, parent, false));
    }

    public Size getItem(int position) {
        return sizes.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        SizeViewHolder holder = (SizeViewHolder) h;
        holder.itemView.setOnClickListener(view -> {
            selectedId = sizes.get(position).getId();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(position);
            }
        });

        Size size = sizes.get(position);
        holder.checkBox.setChecked(size.getId().equals(selectedId));
        // For example, a size named M with size 60 is labelled M (60cm).
        holder.label.setText(String.format(Locale.getDefault(), "%s (%dcm)", size.getName(), size.getSize()));

        // preview is scaled relative to the largest size in the list
        float scale = size.getSize() * 1f / maxSize;
        holder.preview.setImageURI(Uri.fromFile(new File(imagePath)));
        // With sizes 40, 60 and 80, maxSize is 80, so the three previews scale to 0.5, 0.75 and
        // 1.0 on both axes; every row shows the same file.
        holder.preview.setScaleX(scale);
        holder.preview.setScaleY(scale);
    }

    public void setOnItemClickListener(ClickListener listener) {
        this.listener = listener;
    }

    public void setSizes(List<Size> sizes) {
        if (sizes != null) {
            if (sizes.size() > 0) {
                selectedId = sizes.get(0).getId();
            }
            this.sizes = sizes;
            notifyDataSetChanged();
            if (!sizes.isEmpty()) {
                maxSize = Collections.max(sizes, Comparator.comparingInt(Size::getSize)).getSize();
            }
        }
    }

    @Override
    public int getItemCount() {
        return sizes.size();
    }

    class SizeViewHolder extends RecyclerView.ViewHolder{

        ImageView preview;
        TextView label;
        CheckBox checkBox;

        SizeViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.pic);
            label = itemView.findViewById(R.id.tv);
            checkBox = itemView.findViewById(R.id.cb);
            // Tapping the checkbox toggles it, but the click is forwarded to the row. The rebind
            // that follows then sets the checked state from selectedId.
            checkBox.setOnClickListener(view -> {
                itemView.callOnClick();
            });
        }
    }

}
