/*
 * Callback that receives an image as a File.
 */
package de.talrafen.listener;

import java.io.File;

public interface PhotoHelperListener {

    void setImage(File file);
}
