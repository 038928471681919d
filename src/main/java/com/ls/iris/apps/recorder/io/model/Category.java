package com.ls.iris.apps.recorder.io.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the categories table.
 */
public final class Category implements Parcelable {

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(color);
    }
}
