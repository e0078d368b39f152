/*
 * Implemented by EditVideoActivity, which opens MyRecordActivity and finishes.
 */
package com.brarofen.screenrecord.ui.interfaces;

/**
 * A screen that can hand the user back to the app's main screen.
 */
public interface GameView
{
    void showMainFragment();
}
