/*
 * Callback that receives a changed name as a single string.
 */
package de.talrafen.listener;

public interface ChangeNameListener {

    void nameChanged(String name);
}
