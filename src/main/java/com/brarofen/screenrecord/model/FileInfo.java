/*
 * A plain holder with public fields and no logic; until it is filled, numbers are 0, isLandscape
 * is false and strings are null.
 */
package com.brarofen.screenrecord.model;

/**
 * A video file as the record list shows it; width, height, duration and isLandscape are filled
 * by VideoUtil.fillFileInfo.
 */
public class FileInfo {
    public String path;
    public String name;
    public int width;
    public int height;
    /**
     * Length in milliseconds.
     */
    public long duration;
    /**
     * Size in bytes.
     */
    public long size;
    public long lastModified;
    /**
     * True for a landscape video, wider than it is tall.
     */
    public boolean isLandscape;
}
