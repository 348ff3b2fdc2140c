/*
 * Single hook through which a loader passes its finished cursor to a consumer.
 */
package com.belritia.xapp.medialoader.extention;

import android.content.Loader;
import android.database.Cursor;

public interface OnLoaderCallBack {

    /**
     * 资源读取完成回调
     */
    void onLoadFinish(Loader<Cursor> loader, Cursor cursor);
}
