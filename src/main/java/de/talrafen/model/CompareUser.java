/*
 * Builds a User whose coin map is the difference between two collections. Coins present in
 * collection but not in baseCollection are copied with their counts, and coins present only in
 * baseCollection are copied with negated counts. The constructor computes the difference once and
 * then registers itself as a coin listener on both sources, so any later change recomputes it. An
 * optional CoinFilter drops coins from both passes.
 */
package de.talrafen.model;

import de.talrafen.listener.CoinListener;
import de.talrafen.util.CoinHelper;

import java.util.ArrayList;
import java.util.Map;

public class CompareUser extends User
{
    /**
     * Separator placed between the two source names, e.g. names "Mine" and "Yours" give
     * "Mine<->Yours".
     */
    public static final String NAME_SPLITTER = "<->";

    public static interface CoinFilter
    {
        public boolean accept( Coin coin );
    }

    private User baseCollection;
    private User collection;

    private CoinFilter coinFilter;

    /**
     * Preferences come from the base collection's global prefs. The name is set before the first
     * diff, and listeners are registered only after it.
     */
    public CompareUser( User baseCollection, User collection )
    {
        super( baseCollection.getCollectingPreferences().globalPrefs );

        this.baseCollection = baseCollection;
        this.collection = collection;

        updateName();

        refresh();

        baseCollection.addCoinListener( this );
        collection.addCoinListener( this );
    }

    public User getBaseCollection()
    {
        return baseCollection;
    }

    public User getCollection()
    {
        return collection;
    }

    /**
     * Only assigns the filter; the coin map is rebuilt with it on the next refresh or
     * diffCollections call.
     */
    public void setCoinFilter( CoinFilter coinFilter )
    {
        this.coinFilter = coinFilter;
    }

    @Override
    public void refresh()
    {
        diffCollections();
    }

    private void updateName()
    {
        setName( baseCollection.getName() + NAME_SPLITTER + collection.getName() );
        // The public name is the same combined string, so it follows whatever updateName produced.
        setPublicName( getName() );
    }

    /**
     * Rebuilds the difference from scratch and returns true when at least one entry was added. A
     * coin held by both sides, or by neither, produces no entry.
     */
    public boolean diffCollections()
    {
        // Clears the previous result so coins that are no longer different do not linger.
        getCoins().clear();

        Map<Coin, ArrayList<UserCoinData>> coins = collection.getCoins();
        for ( Map.Entry<Coin, ArrayList<UserCoinData>> entry : coins.entrySet() )
        {
            Coin coin = entry.getKey();
            if ( coinFilter != null && !coinFilter.accept( coin ) )
                continue;

            // Being a key in the map is not enough; the coin counts only when hasCoin also reports
            // it on one side and not on the other.
            if ( collection.hasCoin( coin ) && !baseCollection.hasCoin( coin ) )
            {
                addCoinsAsCopy( coin, entry.getValue(), false );
            }
        }

        coins = baseCollection.getCoins();
        for ( Map.Entry<Coin, ArrayList<UserCoinData>> entry : coins.entrySet() )
        {
            Coin coin = entry.getKey();
            if ( coinFilter != null && !coinFilter.accept( coin ) )
                continue;

            if ( baseCollection.hasCoin( coin ) && !collection.hasCoin( coin ) )
            {
                addCoinsAsCopy( coin, entry.getValue(), true );
            }
        }

        // Notifies with CHANGED after every rebuild, even when the result is empty.
        setDirty( true, null, CoinListener.Action.CHANGED );
        return !getCoins().isEmpty();
    }

    /**
     * Copies each data entry of the coin, negating the count when subtractValue is set; for
     * example a base count of 3 becomes -3.
     */
    private void addCoinsAsCopy( Coin coin, ArrayList<UserCoinData> dataList, boolean subtractValue )
    {
        for ( UserCoinData data : dataList )
        {
            // A zero count would stay zero after negation, so such entries are not copied.
            if ( data.getCount() == 0 )
                // ignore 0-count entries
                continue;

            UserCoinData newData = CoinHelper.cloneUserCoinData( coin, data );
            newData.setCount( newData.getCount() * (subtractValue ? -1 : 1) );

            addCoin( coin, newData );
        }
    }

    @Override
    public boolean contains( String ucid )
    {
        if ( getUcid().equals( ucid ) )
        {
            return true;
        }

        if ( baseCollection.getUcid().equals( ucid ) || collection.getUcid().equals( ucid ) )
        {
            return true;
        }

        return false;
    }

    @Override
    public void collectionChanged( User user, Coin coin, CoinListener.Action changedAction )
    {
        // SYNCED events leave the coin data unchanged, so they skip the costly rebuild.
        if ( changedAction == CoinListener.Action.SYNCED )
        {
            // no refresh needed
            return;
        }

        refresh();
    }

    /**
     * Chooses a source by the sign of a count from the diff: -2 gives baseCollection, 5 gives
     * collection, 0 gives null.
     */
    public User getCollectionToUse( int diffCount )
    {
        if ( diffCount < 0 )
        {
            return baseCollection;
        }
        else if ( diffCount > 0 )
        {
            return collection;
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isCompareUser()
    {
        return true;
    }

}
