/*
 * Shows a list of Notification objects in a RecyclerView, one generic_row row per message, with
 * its text, a short date and time, and an icon. The adapter owns its list: addMessage appends and
 * announces the new last position, and deleteMessage removes the entry through NoteManager and
 * then from the list. Binding reads that list by position.
 */
package de.talrafen.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.talrafen.R;
import de.talrafen.model.Notification;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.NoteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for message list
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder>
{
    /**
     * This is an inner class, and each instance remembers the notification last bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public Notification notification;


        public ViewHolder( ViewGroup parent )
        {
            // Inflates against the parent to get layout params without attaching, because
            // RecyclerView adds the view itself.
            super( LayoutInflater.from( parent.getContext() ).inflate( R.layout.generic_row,
                    parent, false ) );
        }
    }

    private List<Notification> notifications = new ArrayList<>();


    public MessagesAdapter()
    {
    }


    @Override
    public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
    {
        return new ViewHolder( viewGroup );
    }

    @Override
    public void onBindViewHolder( ViewHolder viewHolder, int i )
    {
        // Every view is set on each bind because holders are recycled between positions. The check
        // mark is cleared because the first text view is a CheckedTextView.
        viewHolder.notification = notifications.get( i );

        View itemView = viewHolder.itemView;
        ImageView imageView = ( ImageView ) itemView.findViewById( R.id.left_image );
        CheckedTextView textView1 = ( CheckedTextView ) itemView.findViewById( R.id.row_item );
        textView1.setText( viewHolder.notification.getMessage() );
        textView1.setCheckMarkDrawable( null );
        TextView textView2 = ( TextView ) itemView.findViewById( R.id.row_item_2 );
        textView2.setVisibility( View.VISIBLE );
        textView2.setText( CalendarHelper.formatDateTimeShort( viewHolder.notification.getTimestamp() ) );
        imageView.setVisibility( View.VISIBLE );
        // System messages get the sd-card icon, and all other messages get the notification icon.
        imageView.setImageResource( ( viewHolder.notification.isSystemMessage() ) ?
            R.drawable.ic_sdcard : R.drawable.ic_action_notifications );

        // Background color (two colors in turn for readability)
        int backgroundColor = ( i % 2 == 0 ) ? Color.BLACK : Color.DKGRAY;
        viewHolder.itemView.setBackgroundColor( backgroundColor );
    }


    @Override
    public int getItemCount()
    {
        return notifications.size();
    }


    public void addMessage( Notification notification )
    {
        notifications.add( notification );
        notifyItemInserted( notifications.size() - 1 );
    }

    public void deleteMessage( int position )
    {
        // The position must lie within the list; otherwise get throws before anything is deleted
        // from NoteManager or the list.
        NoteManager.getInstance().deleteMessage( notifications.get( position ) );

        notifications.remove( position );
        notifyItemRemoved( position );
    }
}
