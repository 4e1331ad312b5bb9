package de.talrafen.view;

/**
 * Data for a generic row.
 * User may change all properties that can be used in the generic row.
 */
public class GenericRowItem
{
    public boolean enabled = true;
    public int iconResId = 0;
    public String text = "";
    /**
     * The adapter adds 5 to this base size and applies the result in sp.
     */
    public int textSize = 40;

    // optional second text
    public String textItem2 = null;
    public int textItem2Size = 20;

    /**
     * Maximum image size in pixels. 0 means the adapter's 96 × 96 default; only imageSizeX is
     * checked.
     */
    public int imageSizeX = 0;
    public int imageSizeY = 0;
    public int rightImageResId = 0;

    public Object attachedObject = null;

    public GenericRowItem()
    {
    }

    public GenericRowItem( String text, int iconResId )
    {
        this.text = text;
        this.iconResId = iconResId;
    }
}
