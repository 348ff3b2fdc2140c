/*
 * Turns a finished audio cursor into a list of AudioItem beans and hands that list to the
 * subclass. onLoadFinish walks the cursor from its current position to the end and reads five
 * columns by name for each row. It fills one item per row, then calls onResultList once with the
 * whole list, which is empty when no rows remain.
 */
package com.belritia.xapp.medialoader.extention;

import android.content.Loader;
import android.database.Cursor;
import android.provider.MediaStore;

import com.belritia.xapp.medialoader.bean.AudioItem;

import java.util.ArrayList;
import java.util.List;

public abstract class OnAudioLoaderCallBack implements OnLoaderCallBack {

    @Override
    public void onLoadFinish(Loader<Cursor> loader, Cursor cursor) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        while (cursor.moveToNext()) {
            AudioItem item = new AudioItem();
            // 音乐的id
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            //音乐的显示名称
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            // 音乐的文件路径
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            //音乐的播放时长
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            //音乐的文件大小
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            item.setId(id);
            item.setDisplayName(name);
            item.setPath(path);
            item.setDuration(duration);
            item.setSize(size);

            items.add(item);
        }

        onResultList(items);
    }

    public abstract void onResultList(List<AudioItem> items);
}
