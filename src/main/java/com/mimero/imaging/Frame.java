/*
 * Serializable holder for one captured image: its timestamp, its dimensions, its raw bytes and the
 * Examination settings it was taken with. Only isReady depends on state: it is true when settings
 * exist and report spectral support, and each other status query returns false here.
 */
package com.mimero.imaging;

import java.io.Serializable;
import java.util.Date;

public class Frame implements Serializable {

    public Date timestamp;
    public int columns;
    public int rows;
    public byte[] data;
    public Examination settings;

    public boolean isReady() {
        if (settings != null && settings.supportsSpectral()) {
            return true;
        }
        return false;
    }

    public boolean isFrozen() {
        return false;
    }

    public boolean isArchived() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    public boolean isMirrored() {
        return false;
    }

    public boolean isLooping() {
        return false;
    }

    public boolean  isMarked() {
        return false;
    }

}
