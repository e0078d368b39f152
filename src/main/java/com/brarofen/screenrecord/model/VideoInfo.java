/*
 * Holds app-wide video limits as constants; no instance is needed.
 */
package com.brarofen.screenrecord.model;

public class VideoInfo
{
    /**
     * Longest span the trimmer lets the user keep, in seconds.
     */
    public static final int VIDEO_MAX_LENGTH = 60;
}
