/*
 * Describes a circle attached to a note. It holds five strings for description, name, code, type
 * and image, with plain accessors and Parcelable support so it can travel inside a Note's parcel.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteCircle implements Parcelable {

    private String circle_desc;
    private String circle_name;
    private String circle_code;
    private String circle_type;
    private String image;

    public NoteCircle() {
    }

    public String getCircleCode() {
        return circle_code;
    }

    public String getCircleDesc() {
        return circle_desc;
    }

    public String getCircleName() {
        return circle_name;
    }

    public String getCircleType() {
        return circle_type;
    }

    public String getImage() {
        return image;
    }

    public void setCircleCode(String circle_code) {
        this.circle_code = circle_code;
    }

    public void setCircleDesc(String circle_desc) {
        this.circle_desc = circle_desc;
    }

    public void setCircleName(String circle_name) {
        this.circle_name = circle_name;
    }

    public void setCircleType(String circle_type) {
        this.circle_type = circle_type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is image, type, description, name, code, which is not the declaration
        // order. NoteCircle(Parcel) reads in exactly this order. Changing only one side would put
        // one string into another's field without any error, since all five are strings.
        dest.writeString(this.image);
        dest.writeString(this.circle_type);
        dest.writeString(this.circle_desc);
        dest.writeString(this.circle_name);
        dest.writeString(this.circle_code);
    }

    public NoteCircle(Parcel in) {
        // Reads must mirror writeToParcel one for one, and any of the five strings may come back
        // null.
        this.image = in.readString();
        this.circle_type = in.readString();
        this.circle_desc = in.readString();
        this.circle_name = in.readString();
        this.circle_code = in.readString();
    }

    public static final Creator<NoteCircle> CREATOR = new Creator<NoteCircle>() {
        @Override
        public NoteCircle createFromParcel(Parcel source) {
            return new NoteCircle(source);
        }

        @Override
        public NoteCircle[] newArray(int size) {
            return new NoteCircle[size];
        }
    };
}
