/*
 * Supplies the query for a video load: the columns to fetch, including duration and size, and a
 * filter that keeps only rows whose size is above zero, bound through one selection argument.
 */
package com.belritia.xapp.medialoader.extention;

import android.content.Context;
import android.provider.MediaStore;

public class VideoCursorLoaderCallBack extends BaseVideoCursorLoaderCallBack {

    public VideoCursorLoaderCallBack(Context context, OnLoaderCallBack callBack) {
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
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED};
    }

    @Override
    public String getSelections() {
        // The single ? here takes the one value from getSelectionsArgs; adding a placeholder needs
        // a matching argument.
        return MediaStore.Video.Media.SIZE + " > ?";
    }

    @Override
    public String[] getSelectionsArgs() {
        return new String[]{"0"};
    }
}
