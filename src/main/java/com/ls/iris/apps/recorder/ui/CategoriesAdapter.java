package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ls.iris.apps.recorder.R;
import com.ls.iris.apps.recorder.io.model.Category;
import com.ls.iris.common.util.ViewUtils;

/**
 * Rows of CategoriesFragment over a cursor of the categories table: colour, name and the number of
 * recordings in the category. In edit mode each row also shows rename, colour and delete buttons,
 * which carry the row's Category as their tag and report to the given click listener.
 */
final class CategoriesAdapter extends CursorAdapter {

    private final View.OnClickListener actionListener;
    private LongSparseArray<Integer> counts = new LongSparseArray<Integer>();
    private boolean editMode;

    CategoriesAdapter(Context context, View.OnClickListener actionListener) {
        super(context, null, 0);
        this.actionListener = actionListener;
    }

    /**
     * Recordings per category id. Categories missing from the array have none.
     */
    void setCounts(LongSparseArray<Integer> counts) {
        this.counts = counts != null ? counts : new LongSparseArray<Integer>();
        notifyDataSetChanged();
    }

    void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false);
        view.findViewById(R.id.list_item_category_button_rename).setOnClickListener(actionListener);
        view.findViewById(R.id.list_item_category_button_color).setOnClickListener(actionListener);
        view.findViewById(R.id.list_item_category_button_delete).setOnClickListener(actionListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Category category = new Category(cursor);

        // The white circle multiplied by the colour gives exactly that colour, as in the colour
        // picker.
        Drawable circle = context.getResources().getDrawable(R.drawable.circle_white).mutate();
        circle.setColorFilter(category.getColor(), PorterDuff.Mode.MULTIPLY);
        ViewUtils.setBackground(view.findViewById(R.id.list_item_category_color), circle);

        ((TextView) view.findViewById(R.id.list_item_category_name)).setText(category.getName());

        int count = counts.get(category.getId(), 0);
        ((TextView) view.findViewById(R.id.list_item_category_count)).setText(
                context.getResources().getQuantityString(R.plurals.category_d_recordings, count, count));

        view.findViewById(R.id.list_item_category_actions).setVisibility(editMode ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.list_item_category_button_rename).setTag(category);
        view.findViewById(R.id.list_item_category_button_color).setTag(category);
        view.findViewById(R.id.list_item_category_button_delete).setTag(category);
    }
}
