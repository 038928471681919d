/*
 * Shows one square swatch per color from an integer array resource, each drawn as a white circle
 * tinted with that color and topped by a selector image. The position indexes the color array
 * directly, so getColor, getItem and getItemId all refer to the same entry.
 */
package com.ls.iris.apps.recorder.ui.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.ui.view.SquareImageView;
import com.ls.iris.common.util.ViewUtils;

final class CategoryColorAdapter extends BaseAdapter {

    private final Context context;
    private final int[] colors;

    public CategoryColorAdapter(Context context) {
        this.context = context;
        // The palette is read once here, so every later lookup uses this snapshot of the resource
        // array.
        this.colors = context.getResources().getIntArray(R.array.color_categories);
    }

    public int getColor(int position) {
        return colors[position];
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already has its selector image, so only the background below is redone
        // for the new position.
        if (convertView == null) {
            convertView = new SquareImageView(context);
            ((ImageView) convertView).setImageResource(R.drawable.selector_activated_category_color_indicator);
        }

        Drawable background = context.getResources().getDrawable(R.drawable.circle_white);
        // MULTIPLY on a white circle gives exactly the swatch color, since white times any color
        // is that color.
        background.setColorFilter(colors[position], PorterDuff.Mode.MULTIPLY);
        ViewUtils.setBackground(convertView, background);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable if the palette ever changes.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return colors.length == 0;
    }
}
