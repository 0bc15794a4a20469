/*
 * Feeds list rows from a list of alias strings, each row showing the alias text next to a fixed
 * system "add" icon. The list is kept by reference rather than passed to the ArrayAdapter
 * superclass, so getCount and getView read straight from it. Rows are recycled through a
 * ViewHolder stored in each view's tag.
 */
package com.melvarix.controller.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TargetsListAdapter extends ArrayAdapter {

    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    private List<String> liftUnitTargetAlias;

    public TargetsListAdapter(Context context, int layoutResource, List<String> liftUnitTargetAlias) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
        this.liftUnitTargetAlias = liftUnitTargetAlias;
    }

    @Override
    public int getCount() {
        // The count comes from the held list, not the superclass's own empty storage, so a null
        // list throws here.
        return liftUnitTargetAlias.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Passing false for attachToRoot lets the parent list attach the row itself while
            // still using the parent's layout params.
            view = layoutInflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder(view);
            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        String item = liftUnitTargetAlias.get(position);
        viewHolder.tvName.setText(item);
        viewHolder.ivThumbNail.setImageResource(android.R.drawable.ic_input_add);

        return view;
    }

    class ViewHolder {
        final TextView tvName;
        final ImageView ivThumbNail;

        ViewHolder(View view) {
            // Both ids must exist in the inflated layout. Otherwise these fields are null and
            // getView throws when it sets the text or the image.
            tvName = (TextView) view.findViewById(R.id.nameTextViewID);
            ivThumbNail = (ImageView) view.findViewById(R.id.imageView1ID);
        }
    }
}
