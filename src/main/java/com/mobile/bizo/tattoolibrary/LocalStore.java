package com.mobile.bizo.tattoolibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the not-yet-downloaded pictures whose cells are on screen, and tells the listener when
 * the file of one of them becomes available.
 */
public class LocalStore {

    public interface OnPictureChangedListener {
        void onPictureChanged(FilePicture picture, boolean visible);
    }

    private final List<FilePicture> registered = new ArrayList<FilePicture>();
    private OnPictureChangedListener changeListener;

    public void setChangeListener(OnPictureChangedListener listener) {
        this.changeListener = listener;
    }

    public synchronized void register(FilePicture picture) {
        if (!registered.contains(picture)) {
            registered.add(picture);
        }
    }

    public synchronized void unregister(FilePicture picture) {
        registered.remove(picture);
    }

    /**
     * Called when a file was written; registered pictures of that file are announced and dropped.
     */
    public void onFileAvailable(File file) {
        List<FilePicture> changed = new ArrayList<FilePicture>();
        synchronized (this) {
            for (FilePicture picture : registered) {
                if (file.equals(picture.getFile())) {
                    changed.add(picture);
                }
            }
            registered.removeAll(changed);
        }
        for (FilePicture picture : changed) {
            if (changeListener != null) {
                changeListener.onPictureChanged(picture, true);
            }
        }
    }
}
