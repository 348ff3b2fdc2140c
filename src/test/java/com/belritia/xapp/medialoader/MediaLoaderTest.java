/*
 * Robolectric tests for the photo, video and audio loader callbacks. setUp registers
 * MediaStoreStandIn for the media authority, and each test inserts rows through the resolver. A
 * test then either runs a loader through the activity's LoaderManager and waits with Waits.until,
 * whose looper idling delivers onLoadFinished, or feeds a cursor straight to a callback.
 */
package com.belritia.xapp.medialoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.belritia.xapp.medialoader.bean.AudioItem;
import com.belritia.xapp.medialoader.bean.PhotoItem;
import com.belritia.xapp.medialoader.extention.OnAudioLoaderCallBack;
import com.belritia.xapp.medialoader.extention.OnPhotoLoaderCallBack;
import com.belritia.xapp.medialoader.extention.PhotoCursorLoaderCallBack;
import com.belritia.xapp.medialoader.extention.VideoCursorLoaderCallBack;
import com.telvavo.lib.communicate.Waits;
import com.telvavo.stubs.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {
    private Activity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    /**
     * Every row gets the path /sdcard/ plus its name and a duration of size / 10, so 5000 bytes
     * yield 500 and 3000 yield 300.
     */
    private void insert(Uri uri, String name, long size, long modified) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, "/sdcard/" + name);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.SIZE, size);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        row.put(MediaStore.MediaColumns.DURATION, size / 10);
        resolver.insert(uri, row);
    }

    @Test
    public void m1PhotosWithSizeComeNewestFirst() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        insert(images, "old.jpg", 100, 1);
        // This is a zero-size row, and only two items are expected, so the photo callback's query
        // leaves it out.
        insert(images, "empty.jpg", 0, 2);
        insert(images, "new.jpg", 200, 3);
        List<PhotoItem> result = new ArrayList<>();
        activity.getLoaderManager().initLoader(1, null, new PhotoCursorLoaderCallBack(activity, new OnPhotoLoaderCallBack() {
            @Override
            public void onResultList(List<PhotoItem> items) {
                result.addAll(items);
            }
        }));
        // The list is filled on the main looper, so the wait returns once the callback has run.
        Waits.until("photos", () -> !result.isEmpty());
        assertEquals(2, result.size());
        assertEquals("new.jpg", result.get(0).getDisplayName());
        assertEquals("/sdcard/new.jpg", result.get(0).getPath());
        // The third inserted row is expected to carry id 3.
        assertEquals(3, result.get(0).getId());
        assertEquals("old.jpg", result.get(1).getDisplayName());
    }

    @Test
    public void m2VideosCarryDurationAndSize() throws Exception {
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "lesson.mp4", 5000, 1);
        // This image row sits in the same provider, but only the video collection is queried, so
        // just one item arrives.
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", 100, 1);
        List<AudioItem> result = new ArrayList<>();
        activity.getLoaderManager().initLoader(2, null, new VideoCursorLoaderCallBack(activity, new OnAudioLoaderCallBack() {
            @Override
            public void onResultList(List<AudioItem> items) {
                result.addAll(items);
            }
        }));
        Waits.until("videos", () -> !result.isEmpty());
        assertEquals(1, result.size());
        assertEquals("lesson.mp4", result.get(0).getDisplayName());
        // The 500 comes from 5000 / 10 in insert.
        assertEquals(500, result.get(0).getDuration());
        assertEquals(5000, result.get(0).getSize());
    }

    /**
     * Calls onLoadFinish directly with a null loader, so the items are built synchronously without
     * the LoaderManager.
     */
    private static List<AudioItem> audioItems(Cursor cursor) {
        List<AudioItem> result = new ArrayList<>();
        new OnAudioLoaderCallBack() {
            @Override
            public void onResultList(List<AudioItem> items) {
                result.addAll(items);
            }
        }.onLoadFinish(null, cursor);
        return result;
    }

    @Test
    public void m3AudioRowsBecomeItems() {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        insert(audio, "song.mp3", 3000, 1);
        List<AudioItem> items;
        // try-with-resources closes the query cursor once the items are read.
        try (Cursor cursor = resolver.query(audio, null, null, null, null)) {
            items = audioItems(cursor);
        }
        assertEquals(1, items.size());
        assertEquals("/sdcard/song.mp3", items.get(0).getPath());
        assertEquals(300, items.get(0).getDuration());
        assertEquals(3000, items.get(0).getSize());

        // A cursor with only an _ID column and no rows yields an empty list.
        assertTrue(audioItems(new MatrixCursor(new String[]{MediaStore.Audio.Media._ID})).isEmpty());
    }

    @Test
    public void projectionWithoutANeededColumnThrows() {
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", 100, 1);
        // Pairs an image loader with the audio callback; the test expects this mismatch to fail on
        // the duration column.
        PhotoCursorLoaderCallBack photos = new PhotoCursorLoaderCallBack(activity, new OnAudioLoaderCallBack() {
            @Override
            public void onResultList(List<AudioItem> items) {
            }
        });
        Loader<Cursor> loader = photos.onCreateLoader(3, null);
        // loadInBackground runs the query on the test thread and bypasses the LoaderManager.
        Cursor cursor = ((android.content.CursorLoader) loader).loadInBackground();
        IllegalArgumentException thrown = null;
        try {
            photos.onLoadFinished(loader, cursor);
        } catch (IllegalArgumentException e) {
            thrown = e;
        } finally {
            // The cursor is closed whether or not the callback throws.
            cursor.close();
        }
        assertTrue(thrown.getMessage().contains("duration"));
    }
}
