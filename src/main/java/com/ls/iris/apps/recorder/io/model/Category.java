/*
 * Holds one row of the categories table, built from a cursor or from its fields, and passes it
 * through a Parcel as a long, a string and an int, in that order.
 */
package com.ls.iris.apps.recorder.io.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

/**
 * A row of the categories table.
 */
public final class Category implements Parcelable {

    /**
     * Reads the fields back in the same order writeToParcel writes them; changing one side without
     * the other mixes up the values.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source.readLong(), source.readString(), source.readInt());
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    private final long id;
    private final String name;
    private final int color;

    public Category(long id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    /**
     * Reads the current row of a cursor over the categories table, which must hold the columns
     * _id, category_name and category_color.
     */
    public Category(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor's projection lacks
        // one of the columns.
        this(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow("category_name")),
                cursor.getInt(cursor.getColumnIndexOrThrow("category_color")));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(color);
    }
}
