/*
 * Acts as a LoaderManager callback whose loader queries getContentUri with the subclass's
 * projection, selection and arguments, then forwards the finished cursor unchanged to the
 * OnLoaderCallBack given at construction. Subclasses override getContentUri to run the same query
 * on another collection, as the video base does.
 */
package com.belritia.xapp.medialoader.extention;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Loads the MediaStore's images with the subclass's projection and selection, newest first, and
 * hands the finished cursor to the OnLoaderCallBack.
 */
public abstract class BasePhotoCursorLoaderCallBack implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;
    private OnLoaderCallBack mOnLoaderCallBack;

    public BasePhotoCursorLoaderCallBack(Context context, OnLoaderCallBack callBack) {
        mContext = context;
        mOnLoaderCallBack = callBack;
    }

    public abstract String[] getSelectProjection();

    public abstract String getSelections();

    public abstract String[] getSelectionsArgs();

    /**
     * 查询的内容地址
     */
    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by DATE_MODIFIED descending puts the newest rows first: in MediaLoaderTest,
        // images modified at 1, 2 and 3 come back with the one at 3 first.
        return new CursorLoader(mContext, getContentUri(), getSelectProjection(), getSelections(),
                getSelectionsArgs(), MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader and cursor pass through as they are; turning rows into items is left to the
        // OnLoaderCallBack.
        mOnLoaderCallBack.onLoadFinish(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
