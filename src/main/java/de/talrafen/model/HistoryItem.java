/*
 * Pairs a Type tag with an untyped payload object; both fields are public and reassignable.
 */
package de.talrafen.model;

public class HistoryItem
{
    public enum Type
    {
        USER, COUNTRY, EU_VIEW_TYPE_YEAR
    }

    public Type type;
    public Object item;

    public HistoryItem( Type type, Object item )
    {
        this.type = type;
        this.item = item;
    }
}
