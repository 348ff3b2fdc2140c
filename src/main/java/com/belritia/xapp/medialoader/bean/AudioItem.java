/*
 * Holds one media row's id, display name, file path, duration and size in plain mutable fields,
 * which are filled through the setters and read through the getters; MediaLoaderTest reads audio
 * and video results back as these items.
 */
package com.belritia.xapp.medialoader.bean;

/**
 * 音频(或视频)条目
 */
public class AudioItem {
    private int id;
    private String displayName;
    private String path;
    private long duration;
    private long size;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "AudioItem{" +
                "id=" + id +
                ", displayName='" + displayName + '\'' +
                ", path='" + path + '\'' +
                ", duration=" + duration +
                ", size=" + size +
                '}';
    }
}
