/*
 * Supplies spinner rows that pair an icon from images with a label from names at the same index.
 * Each row is inflated fresh on every call, and getItem and getItemId return fixed values, so only
 * the row index matters.
 */
package com.renrolio.optclproject.Activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolio.optclproject.R;

public class ImageSpinnerAdapter extends BaseAdapter{

    int[] images;
    String[] names;
    LayoutInflater inflater;

    public ImageSpinnerAdapter(Context ctx, int[] images, String[] names) {
        this.images = images;
        this.names = names;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // The last entry of names is never shown: with four names, rows 0 to 2 appear.
        return names.length-1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = inflater.inflate(R.layout.spinner_layout, null);
        ImageView icon = (ImageView) view.findViewById(R.id.img);
        TextView nameView = (TextView) view.findViewById(R.id.tv_optcl_sp_name);
        // images may be shorter than names; rows past its end show only the label.
        if (images.length > i){
            icon.setImageResource(images[i]);
        }
        nameView.setText(names[i]);
        return view;
    }


}
