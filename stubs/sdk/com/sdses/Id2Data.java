package com.sdses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the "shensi" reader SDK's card data: the fields the app reads.
 */
public class Id2Data {
    public String Name;
    public String Gender;
    public String Nation;
    public String BirthDay;
    public String Address;
    public String IdNum;
    public String Issue;
    public String EffDate;
    public String ExpDate;
    byte[] photo;

    public Bitmap getPic() {
        return photo == null || photo.length == 0 ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }
}
