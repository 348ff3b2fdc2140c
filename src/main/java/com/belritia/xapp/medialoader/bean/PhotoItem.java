/*
 * Holds one image row's id, display name and file path in plain mutable fields; MediaLoaderTest
 * checks all three after loading, for example id 3 for the third inserted image.
 */
package com.belritia.xapp.medialoader.bean;

/**
 * 图片(或视频)条目
 */
public class PhotoItem {
    private int id;
    private String displayName;
    private String path;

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

    @Override
    public String toString() {
        return "PhotoItem{" +
                "id=" + id +
                ", displayName='" + displayName + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
