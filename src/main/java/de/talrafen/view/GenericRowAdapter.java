/*
 * Fills rows of the generic_row layout from an array of GenericRowItem values for list-style
 * views. getView inflates a row only when no recycled view is offered, and caches its four child
 * views in a ViewHolder stored as the view's tag. It then applies the text, sizes, colors,
 * optional second text and images from the item at that position. Disabled items are drawn in
 * gray, and through isEnabled together with areAllItemsEnabled they cannot be selected. The normal
 * text color comes from a freshly inflated row and is kept in a static field shared by all
 * instances.
 */
package de.talrafen.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.talrafen.R;

public class GenericRowAdapter extends ArrayAdapter<GenericRowItem> implements ListAdapter
{
    /**
     * Holds the row text color read from the layout the last time a row was inflated, and is White
     * until then. Because it is static, every adapter instance uses the same value.
     */
    private static int originalTextColor = Color.WHITE;
    static final private int RESOURCE = R.layout.generic_row;

    private LayoutInflater inflater;


    public GenericRowAdapter( Context context, GenericRowItem[] genericRowItems )
    {
        super( context, RESOURCE, genericRowItems );
        inflater = LayoutInflater.from( context );
    }


    static class ViewHolder
    {
        ImageView leftImageView;
        ImageView rightImageView;
        TextView nameTxVw;
        TextView nameTx2Vw;
    }


    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;
        ViewHolder viewHolder;

        // reuse views
        if( convertView == null )
        {
            view = inflater.inflate( R.layout.generic_row, null );

            viewHolder = new ViewHolder();
            // configure view holder

            viewHolder.leftImageView = ( ImageView ) view.findViewById( R.id.left_image );
            viewHolder.rightImageView = ( ImageView ) view.findViewById( R.id.right_image );
            viewHolder.nameTxVw = ( TextView ) view.findViewById( R.id.row_item );
            viewHolder.nameTx2Vw = ( TextView ) view.findViewById( R.id.row_item_2 );
            view.setTag( viewHolder );

            // Read before any gray is applied, so enabled items can restore the layout's own color
            // on recycled rows that were last shown as disabled.
            originalTextColor = viewHolder.nameTxVw.getCurrentTextColor();
        }
        else
        {
            view = convertView;
            viewHolder = ( ViewHolder ) view.getTag();
        }

        // configure view
        GenericRowItem genericRowItem = getItem( position );
        // Returns the row without configuring it, so a recycled view keeps what it last showed.
        if( genericRowItem == null )
            return view;

        viewHolder.nameTxVw.setText( genericRowItem.text );
        // set text size
        int fontSize = genericRowItem.textSize + 5;
        // Adds 5 to the item's base size and applies it in sp, so the default 40 becomes 45 sp.
        viewHolder.nameTxVw.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
        viewHolder.nameTxVw.setTextColor( ( genericRowItem.enabled  ) ? originalTextColor : Color.GRAY );
        // text item 2...
        if( genericRowItem.textItem2 != null )
        {
            viewHolder.nameTx2Vw.setVisibility( View.VISIBLE );
            viewHolder.nameTx2Vw.setText( genericRowItem.textItem2 );
            fontSize = genericRowItem.textItem2Size + 5;
            viewHolder.nameTx2Vw.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
            viewHolder.nameTx2Vw.setTextColor( ( genericRowItem.enabled  ) ? originalTextColor : Color.GRAY );
        }
        else
        {
            // The text is cleared as well as hidden, so a recycled row never carries a previous
            // item's second text.
            viewHolder.nameTx2Vw.setVisibility( View.GONE );
            viewHolder.nameTx2Vw.setText( null );
        }
        // - left image
        if( genericRowItem.iconResId != 0 )
        {
            viewHolder.leftImageView.setVisibility( View.VISIBLE );
            viewHolder.leftImageView.setAdjustViewBounds( true );
            viewHolder.leftImageView.setScaleType( ImageView.ScaleType.FIT_XY );

            // A positive width switches to the item's own bounds and uses imageSizeY for the
            // height as given. Otherwise the image is capped at 96 by 96 pixels, which matches the
            // right image.
            if( genericRowItem.imageSizeX > 0 )
            {
                viewHolder.leftImageView.setMaxWidth( genericRowItem.imageSizeX );
                viewHolder.leftImageView.setMaxHeight( genericRowItem.imageSizeY );
            }
            else
            {
                viewHolder.leftImageView.setMaxWidth( 96 );
                viewHolder.leftImageView.setMaxHeight( 96 );
            }
            Drawable drawable = parent.getResources().getDrawable( genericRowItem.iconResId );
            viewHolder.leftImageView.setImageDrawable( drawable );
        }
        else
            viewHolder.leftImageView.setVisibility( View.GONE );
        // - right image
        if( genericRowItem.rightImageResId != 0 )
        {
            viewHolder.rightImageView.setVisibility( View.VISIBLE );
            viewHolder.rightImageView.setAdjustViewBounds( true );
            viewHolder.rightImageView.setScaleType( ImageView.ScaleType.FIT_XY );

            viewHolder.rightImageView.setMaxWidth( 96 );
            viewHolder.rightImageView.setMaxHeight( 96 );
            viewHolder.rightImageView.setImageResource( genericRowItem.rightImageResId );
        }
        else
            viewHolder.rightImageView.setVisibility( View.GONE );

        // Converts 5 dp to pixels and rounds by adding 0.5 before the cast. For example, density
        // 1.5 gives 7.5 + 0.5 = 8.0, so 8 px.
        int drawablePadding = ( int ) ( 5 * view.getResources().getDisplayMetrics().density + 0.5f );
        viewHolder.nameTxVw.setCompoundDrawablePadding( drawablePadding );

        return view;
    }


    /**
     * Returning false makes the list ask isEnabled for each position instead of treating every row
     * as selectable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }


    @Override
    public boolean isEnabled( int position )
    {
        // A null item shows an empty row, which can't be selected.
        GenericRowItem genericRowItem = getItem( position );
        return genericRowItem != null && genericRowItem.enabled;
    }
}
