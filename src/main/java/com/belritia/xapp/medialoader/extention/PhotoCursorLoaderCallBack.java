/*
 * Supplies the query pieces a base loader callback uses: the columns to fetch, and a filter that
 * keeps only rows whose size column is above zero. The callback passed in goes straight to the
 * superclass.
 */
package com.belritia.xapp.medialoader.extention;

import android.content.Context;
import android.provider.MediaStore;

public class PhotoCursorLoaderCallBack extends BasePhotoCursorLoaderCallBack {

    public PhotoCursorLoaderCallBack(Context context, OnLoaderCallBack callBack) {
        super(context, callBack);
    }

    @Override
    public String[] getSelectProjection() {
        return new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED};
    }

    @Override
    public String getSelections() {
        // The placeholder is bound to the single argument from getSelectionsArgs, so the two must
        // stay in step; with "0" the filter reads size > 0.
        return MediaStore.Video.Media.SIZE + " > ?";
    }

    @Override
    public String[] getSelectionsArgs() {
        return new String[]{"0"};
    }
}
