/*
 * Turns a finished cursor into PhotoItem beans and hands the list to the subclass. Each row from
 * the current position onward yields one item with its id, display name and path. onResultList is
 * called once, with an empty list if no rows remain.
 */
package com.belritia.xapp.medialoader.extention;

import android.content.Loader;
import android.database.Cursor;
import android.provider.MediaStore;

import com.belritia.xapp.medialoader.bean.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public abstract class OnPhotoLoaderCallBack implements OnLoaderCallBack {

    @Override
    public void onLoadFinish(Loader<Cursor> loader, Cursor cursor) {
        List<PhotoItem> items = new ArrayList<PhotoItem>();
        while (cursor.moveToNext()) {
            PhotoItem item = new PhotoItem();
            // 文件的_id
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            //文件的显示名称
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            // 文件的路径
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

            item.setId(id);
            item.setDisplayName(name);
            item.setPath(path);

            items.add(item);
        }

        onResultList(items);
    }

    public abstract void onResultList(List<PhotoItem> items);
}
