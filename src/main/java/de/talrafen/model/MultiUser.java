/*
 * A User that stands for a group of other users. Its member list may be null, in which case every
 * user from the Database singleton counts as a member. hasCoin is true when any member has the
 * coin, and contains checks its own ucid and then asks each member in turn.
 */
package de.talrafen.model;

import java.util.ArrayList;

public class MultiUser extends User
{
    /**
     * Null means all users in the database; an empty list means no members.
     */
    private ArrayList<User> users;
    private ArrayList<String> includedVisibleUsernames = new ArrayList<String>();

    /**
     * A null initialUsers leaves users null, so this user covers every database user. Otherwise
     * the list is copied.
     */
    public MultiUser( CollectingPreferencesGlobal collectingPreferencesGlobal, String name, ArrayList<User> initialUsers )
    {
        super( collectingPreferencesGlobal );
        setName( name );

        if ( initialUsers != null )
        {
            users = new ArrayList<User>();
            users.addAll( initialUsers );
        }
    }

    public MultiUser( CollectingPreferences preferences )
    {
        super( preferences );
        // Starts with an empty list, so until members are added it matches nothing.
        users = new ArrayList<User>(); // read from a file: its member lines only
    }

    @Override
    public boolean hasCoin( Coin coin )
    {
        return hasCoin( coin, users != null ? users : Database.getInstance().getUsers() );
    }

    private boolean hasCoin( Coin coin, ArrayList<User> users )
    {
        for ( User user : users )
        {
            if ( user.hasCoin( coin ) )
            {
                return true;
            }
        }

        return false;
    }

    public ArrayList<User> getUsers()
    {
        return users != null ? users : Database.getInstance().getUsers();
    }

    public void setUsers( ArrayList<User> users )
    {
        this.users = users;
    }

    public void addUser( User user )
    {
        // Adding to a null list creates a new one, which ends the fallback to all database users.
        if ( users == null )
            users = new ArrayList<User>();

        users.add( user );
    }

    public void addIncludedVisibleUsername( String visibleName )
    {
        if ( includedVisibleUsernames == null )
            includedVisibleUsernames = new ArrayList<String>();

        includedVisibleUsernames.add( visibleName );
    }

    public ArrayList<String> getIncludedVisibleUserNames()
    {
        return includedVisibleUsernames;
    }

    @Override
    public boolean contains( String ucid )
    {
        if ( getUcid().equals( ucid ) )
        {
            return true;
        }

        // Calls contains on each member, so members that are themselves groups are searched
        // recursively.
        for ( User user : getUsers() )
        {
            if ( user.contains( ucid ) )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isMultiUser()
    {
        return true;
    }

}
