/*
 * Callbacks for taken, cropped and picked images keyed by request code, plus adding a file path.
 */
package de.talrafen.listener;

import android.net.Uri;

import java.io.File;

public interface PhotoListener {

    void imageTaken(int requestCode);

    void imageCropped(int requestCode);

    void imageSelected(int requestCode, Uri uri);

    void addPath(File file);
}
