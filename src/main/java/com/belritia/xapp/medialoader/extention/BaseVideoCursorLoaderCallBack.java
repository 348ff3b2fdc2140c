package com.belritia.xapp.medialoader.extention;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Loads the MediaStore's videos; the rest is as for photos.
 */
public abstract class BaseVideoCursorLoaderCallBack extends BasePhotoCursorLoaderCallBack {

    public BaseVideoCursorLoaderCallBack(Context context, OnLoaderCallBack callBack) {
        super(context, callBack);
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
