/*
 * Callback reporting a click by an integer button id instead of a view.
 */
package de.talrafen.listener;

public interface ClickListener {

    void onClick(int buttonId);
}
