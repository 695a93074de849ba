/*
 * Holds a sticker's label, x and y position and rotation as plain fields, and lets it be passed
 * between Android components in a Parcel. writeToParcel and the Parcel constructor must use the
 * same field order (label, x, y, rotation), or values are read into the wrong fields.
 */
package com.cydeno.widget.attachbar.stickers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sticker data VO.
 */
public class Sticker implements Parcelable {

    private int positionX;
    private int positionY;
    private String label;
    private int rotation;

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeInt(positionX);
        out.writeInt(positionY);
        out.writeInt(rotation);
    }

    /**
     * Used by the Android runtime to rebuild single stickers and arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public Sticker(Parcel in) {
        label = in.readString();
        positionX = in.readInt();
        positionY = in.readInt();
        rotation = in.readInt();
    }

    /**
     * Leaves label null and all numbers at 0 until the setters are called.
     */
    public Sticker() {
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
