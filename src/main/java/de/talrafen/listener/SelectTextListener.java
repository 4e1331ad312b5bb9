/*
 * Callback reporting which entry was chosen, by its index.
 */
package de.talrafen.listener;

public interface SelectTextListener {

    void selected(int idx);
}
