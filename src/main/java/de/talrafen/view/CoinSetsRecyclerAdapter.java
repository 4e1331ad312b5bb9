package de.talrafen.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.CoinSetViewHolderData;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.Country;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.model.UserCoinDatas;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.DialogHelper;
import de.talrafen.util.StatisticHelper;

import java.util.Set;

/**
 * Recycler adapter for displaying coin sets.
 * This manages coin set viewholders.
 */
public class CoinSetsRecyclerAdapter extends RecyclerView.Adapter<CoinSetsRecyclerAdapter.ViewHolder>
{
    /**
     * These keys are read from a per-user, per-coin-set preferences file named by
     * DialogHelper.getUiCoinSetPrefsName, not from the default preferences. This adapter keeps no
     * list of its own: the item count and lookups are recomputed from
     * mainActivity.getCoinSetViews() on each call.
     */
    private static final String KEY_PREF_USE_BACKGROUND_COLOR = "pref_use_background_color";
    private static final String KEY_PREF_BACKGROUND_COLOR = "pref_background_color";

    private final LayoutInflater inflater;
    private final MainActivity mainActivity;

    public CoinSetsRecyclerAdapter(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
        // The inflater comes from the activity, so inflated coin sets use the activity's theme.
        inflater = ( LayoutInflater ) mainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
    {
        // Inflated without a parent, so the root layout params in coin_set are not applied; the
        // RecyclerView's layout manager supplies default ones.
        LinearLayout itemView = ( LinearLayout ) inflater.inflate( R.layout.coin_set, null );
        return new ViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder( ViewHolder viewHolder, int i )
    {
        // find coinset view for the column number
        CoinSetView coinSetView = getCoinSetView( i );
        // Precondition: every position below getItemCount() must map to a CoinSetView with that
        // viewColumnNumber, or getCoinSetView returns null and this line throws.
        CoinSetViewHolderData holderData = coinSetView.holderData;
        View itemView = viewHolder.itemView;

        // Holders are recycled, so these back-links are reassigned on every bind to the holder
        // currently showing this coin set.
        coinSetView.setViewHolder( viewHolder );
        holderData.setRecyclerAdapter( this );

        // left position of coin set view is important for determining first and last visible column.
        coinSetView.leftPositionOfYear = viewHolder.itemView.getLeft();

        // statistics
        coinSetView.setStatisticView( viewHolder.statisticsView );

        // update field "column"
        viewHolder.column = coinSetView.column;

        // holderData contains the data that can be given to the viewHolder
        // - visibility
        itemView.setVisibility( holderData.getVisibility() );

        // - year texts (in 2 text fields)
        viewHolder.yearText1.setVisibility( holderData.yearText1Visibility );
        // Both texts and visibilities are set on every bind, because a recycled holder still shows
        // the previous column's values.
        viewHolder.yearText2.setVisibility( holderData.yearText2Visibility );
        viewHolder.yearText1.setText( holderData.yearText1Text );
        viewHolder.yearText2.setText( holderData.yearText2Text );

        // - year divider
        viewHolder.yearDivider.setVisibility(  holderData.yearDividerVisibility );

        // - title and statistics title
        prepareTitleView( coinSetView, holderData );

        // - flag
        setFlagVisibility( itemView, holderData.flagVisibility, holderData.onlyTop );
        setFlagOnClickListener( itemView, holderData.flagOnClickListener );
        setFlagImageResource( itemView, holderData.flagResId );

        // - expand image
        setBtnExpandLayoutParams( itemView,
            new LinearLayout.LayoutParams( mainActivity.getExpandCollapsImageSize(),
                mainActivity.getExpandCollapsImageSize() ) );
        // The bottom expand button is hidden whenever btnExpandOnlyTop is set.
        setBtnExpandImage( itemView, holderData.btnExpandVisibility, holderData.btnExpandOnlyTop,
            holderData.btnExpandImageResource );
        setBtnExpandOnClickListener( itemView, holderData.btnExpandOnClickListener );

        // - coins
        fillCoins( coinSetView, itemView, holderData );

        // - set statistics item
        StatisticHelper.setStatText( viewHolder.statisticsView,
            CoinHelper.getCoinStatisticsStrings( coinSetView.statData, mainActivity.getShowFullStatFormat(),
                mainActivity.isTradingUser() ),
            mainActivity.getCurrentPrefs() );
    }

    /**
     * Finds the {@link de.talrafen.view.CoinSetView} belonging to the column position i.
     * @param i  the column position within the recycler view.
     * @return  The coin set view or null if not found.
     */
    public CoinSetView getCoinSetView( int i )
    {
        // This is a linear scan over all coin set views. Views with a null column number are
        // skipped, and -1 never matches because positions are 0 or greater. Example: with numbers
        // null, 0, -1, 1, position 1 returns the fourth view.
        int n = mainActivity.getCoinSetViews().size();
        for( int k = 0; k < n; k++ )
        {
            CoinSetView coinSetView = mainActivity.getCoinSetViews().get( k );
            if( coinSetView.holderData.viewColumnNumber == null )
                continue;
            // viewColumnNumber is an Integer. Only after the null check above is it safely unboxed
            // and compared by value.
            if( i == coinSetView.holderData.viewColumnNumber  )
                return coinSetView;
        }
        return null;
    }

    @Override
    public int getItemCount()
    {
        // Only views with a column number other than null and -1 are counted. The counted numbers
        // must be exactly 0..count-1, because binding looks them up by position. Example: 0, 1,
        // -1, null, 2 gives 3.
        int count = 0;

        for( CoinSetView coinSetView : mainActivity.getCoinSetViews() )
        {
            if( coinSetView.holderData.viewColumnNumber != null && coinSetView.holderData.viewColumnNumber != -1 )
                count++;
        }
        return count;
    }

    /**
     * This method is called after the coin set coins are created.
     * If the coins are user coins for EU, then administer countries.
     *
     * This method initiates the click listeners for the coins and sets image resource and visibility.
     *
     * @param coinSetView  the coin set view being processed
     * @param itemView  the current itemView under consideration for filling in data.
     * @param holderData  the holder data which has data for configuring views etc.
     */
    private void fillCoins( final CoinSetView coinSetView, View itemView,
                            final CoinSetViewHolderData holderData )
    {
        final User currentUser = mainActivity.getCurrentUser();

        // Each coin set has 15 slots, matching CoinSetView.imageViewIds. Only slots 0 to 6 have a
        // divider, so dividerView stays null for k of 7 or more.
        for( int k = 0; k < CoinSet.COINS_PER_SET; k++ )
        {
            View imageView = itemView.findViewById( CoinSetView.imageViewIds[ k ] );
            View dividerView = null;
            if( k < 7 )
                dividerView = itemView.findViewById( CoinSetView.dividerViewIds[ k ] );
            // The size is applied on every bind because imageSize comes from this coin set's
            // holder data.
            imageView.setLayoutParams( new LinearLayout.LayoutParams( holderData.imageSize, holderData.imageSize ) );

            // get coin index
            final int coinIndex = CoinHelper.getUsedCoinIndex( mainActivity, holderData, k );
            final Coin coin = holderData.coinSetView.coinSet.getCoins()[ coinIndex ];
            setCoinVisibility( holderData.getCoinVisibility( coinIndex ), imageView, dividerView );
            // Only visible slots get coin properties and a long-click listener.
            if( holderData.getCoinVisibility( coinIndex ) == View.VISIBLE )
            {
                setCoinProperties( coinSetView, itemView, holderData, coin, k );

                imageView.setOnLongClickListener( new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick( View view )
                    {
                        // The checks run in order: mint groups first, then EU multi-user country
                        // selection, then unlocked editing, then locked mode. For a mint group,
                        // the click is consumed only for non-custom special coins.
                        if( holderData.coinSetView.isMintGroup() )
                        {
                            if( coin instanceof SpecialEuroCoin && !coin.isCustomCoin() )
                            {
                                // Show details for lock coins (minting countries)
                                DialogHelper.getInstance().showDlgCoinDetails( ( SpecialEuroCoin ) coin );
                                return true;
                            }
                            return false;
                        }
                        if( mainActivity.isEU() && !holderData.euViewAsYearView && mainActivity.isMultiUser() )
                        {
                            // Per-coin user data is taken from statData by coin index, and its
                            // countries are offered in the selection dialog.
                            UserCoinDatas userCoinDatas = holderData.coinSetView.statData
                                                            .getUserCoinDatas( coinIndex );
                            Set<Country> countries = userCoinDatas.getCountries();
                            DialogHelper.getInstance().showDlgCountrySelection( countries, coin );
                            return true;
                        }
                        else if( !mainActivity.getModeLocked() )
                        {
                            // In unlocked mode, a coin the user lacks is first added with count 1
                            // for its own country, then its data dialog opens.
                            if( !currentUser.hasCoin( coin ) )
                                currentUser.addCoin( coin, new UserCoinData( coin.getCountry(), 1 ) );
                            DialogHelper.getInstance().showDlgUserCoinData( coin, true, null, 0, null );
                            return true;
                        }
                        else
                        {
                            // In locked EU mode, the long click is consumed without any action.
                            if( mainActivity.isEU() )
                                return true; // do nothing

                            if( coin instanceof SpecialEuroCoin && !coin.isCustomCoin() )
                            {
                                // Show details for lock coins (minting countries)
                                DialogHelper.getInstance().showDlgCoinDetails( ( SpecialEuroCoin ) coin );
                            }
                            else
                            {
                                DialogHelper.getInstance().showToastHowToUnlock();
                            }
                            return true;
                        }
                    }
                } );
            }
        }
    }


    private void setCoinVisibility( int visibility,
                                    View imageView, View dividerView )
    {
        imageView.setVisibility( visibility );
        if( dividerView != null )
            dividerView.setVisibility( ( ( visibility == View.INVISIBLE) ? View.VISIBLE : visibility ) );
    }


    private void setCoinProperties( CoinSetView coinSetView,
                                    View itemView, CoinSetViewHolderData holderData,
                                    Coin coin, int k )
    {
        View imageView = itemView.findViewById( CoinSetView.imageViewIds[ k ] );
        // A skipped slot is made INVISIBLE so it keeps its space, and its click listener is
        // removed.
        if( holderData.skipCoin.get( k ) )
        {
            // skip this coin in display
            imageView.setVisibility(View.INVISIBLE);
            imageView.setOnClickListener( null );
        }
        else
        {
            // set the properties and image by coin
            coinSetView.setCoinViewProperties( imageView, coin,
                holderData, coinSetView.hasChildViews(), k );

            imageView.setOnClickListener( holderData.myClickListener[ k ] );
        }
    }


    /**
     * Creates a new coin set title, also defining click listeners and only updating the title, if a change was done.
     *
     * @param coinSetView  the coin set view
     * @param holderData  holder data
     */
    private void prepareTitleView( final CoinSetView coinSetView, CoinSetViewHolderData holderData )
    {
        CollectingPreferences prefs = mainActivity.getCurrentPrefs();
        User currentUser = mainActivity.getCurrentUser();
        final CoinSetKey key = holderData.coinSetView.coinSet.getKey();

        // find title view within view and set
        View coinSetLayout = coinSetView.getView( holderData.columnNumber );
        TextView title = ( TextView ) coinSetLayout.findViewById( R.id.coinSetTitle );
        LinearLayout statTitle = ( LinearLayout ) coinSetLayout.findViewById( R.id.coinSetStatistics );

        title.setVisibility( View.VISIBLE );
        String text = CoinHelper.createTitle( mainActivity, key );

        // set title text
        title.setTextSize( TypedValue.COMPLEX_UNIT_SP, prefs.globalPrefs.prefTextSize1 );
        title.setText( text );

        // and title on bottom
        TextView titleBottom = ( TextView ) coinSetLayout.findViewById( R.id.coinSetTitleBottom );
        titleBottom.setTextSize( TypedValue.COMPLEX_UNIT_SP, prefs.globalPrefs.prefTextSize1 );
        titleBottom.setText( text );
        titleBottom.setVisibility( getTitleBottomVisibility() );

        // Set background color
        String prefFileName = DialogHelper.getUiCoinSetPrefsName( currentUser.getName(), key );
        SharedPreferences uiCoinSetPrefs =
            mainActivity.getSharedPreferences( prefFileName, Context.MODE_PRIVATE );
        final boolean useBackgroundColor = uiCoinSetPrefs.getBoolean( KEY_PREF_USE_BACKGROUND_COLOR, false );
        if( useBackgroundColor )
        {
            // When the flag is on but no color is stored, the fallback equals the mint-group
            // default below.
            final int backgroundColor = uiCoinSetPrefs.getInt( KEY_PREF_BACKGROUND_COLOR, 0xFFCCAAFF );
            title.setBackgroundColor( backgroundColor );
            titleBottom.setBackgroundColor( backgroundColor );
            statTitle.setBackgroundColor( backgroundColor );
        }
        else
        {
            // Without a custom color, mint groups get their own color, and other columns alternate
            // by parity of columnNumber: even numbers use one color, odd numbers the other.
            if( holderData.isMintGroup )
            {
                // default color for mint groups
                title.setBackgroundColor( 0xFFCCAAFF );
                titleBottom.setBackgroundColor( 0xFFCCAAFF );
                statTitle.setBackgroundColor( 0xFFCCAAFF );
            }
            else if( holderData.columnNumber % 2 == 0 )
            {
                // alternating backgrounds for even and odd columns
                title.setBackgroundColor( 0xFFCCCCFF );
                titleBottom.setBackgroundColor( 0xFFCCCCFF );
                statTitle.setBackgroundColor( 0xFFCCCCFF );
            }
            else
            {
                title.setBackgroundColor( 0xFFDDDDFF );
                titleBottom.setBackgroundColor( 0xFFDDDDFF );
                statTitle.setBackgroundColor( 0xFFDDDDFF );
            }
        }

        // click listener
        addUICoinSetListener( title, key );
        addUICoinSetListener( titleBottom, key );
        addUICoinSetListener( statTitle, key );
    }

    /**
     * Adds a click listener to the view that opens the title settings dialog for this coin set.
     *
     * @param view  the view
     * @param coinSetKey coin set key
     */
    private void addUICoinSetListener( final View view, final CoinSetKey coinSetKey )
    {
        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The user name is read when the click happens, not when the view was bound.
                DialogHelper.getInstance().showDlgTitleSettings(
                    mainActivity.getCurrentUser().getName(), coinSetKey );
            }
        });
    }

    /**
     * Returns visibility for bottom labels with title of coin set.
     *
     * @return  View.GONE if standard coins are not collected,
     *          View.VISIBLE otherwise.
     */
    private int getTitleBottomVisibility()
    {
        // GONE rather than INVISIBLE, so the bottom title takes no space.
        if( mainActivity.getCurrentPrefs().prefDontCollectStandardCoins )
            return View.GONE;
        else
            return View.VISIBLE;
    }


    /**
     * Sets visibility for checkbox / flag icon
     * @param visibility  set visibility
     * @param onlyTop set flag always on top and not on the bottom
     */
    private void setFlagVisibility( View view, int visibility, boolean onlyTop )
    {
        View flag = view.findViewById( R.id.flag );
        flag.setVisibility( visibility );
        // With onlyTop set, the bottom flag is hidden.
        view.findViewById( R.id.flagBottom ).setVisibility( ( onlyTop ) ? View.GONE : visibility );
    }

    /**
     * Sets onClickListener for flag.
     *
     * @param onClickListener  on click listener
     */
    private void setFlagOnClickListener( View view, View.OnClickListener onClickListener )
    {
        ImageView imageView = ( ImageView  ) view.findViewById( R.id.flag );
        imageView.setOnClickListener( onClickListener );
        imageView = ( ImageView  ) view.findViewById( R.id.flagBottom );
        imageView.setOnClickListener( onClickListener );
    }


    /**
     * Sets image resource for checkbox / flag icon
     * @param imageResId  resource id
     */
    private void setFlagImageResource( View view, int imageResId )
    {
        ImageView imageView = ( ImageView  ) view.findViewById( R.id.flag );
        imageView.setImageResource( imageResId );
        imageView = ( ImageView  ) view.findViewById( R.id.flagBottom );
        imageView.setImageResource( imageResId );
    }


    /**
     * Sets layout params for expand / collapse button
     *
     * @param params  image layout params
     */
    private void setBtnExpandLayoutParams( View view, LinearLayout.LayoutParams params )
    {
        ImageView imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapse );
        imageView.setLayoutParams( params );
        imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapseBottom );
        imageView.setLayoutParams( params );
    }


    /**
     * Sets image resource and visibility for expand / collapse button
     *
     * @param visibility  set visibility
     * @param onlyTop set button always on top and not on the bottom
     * @param imageResource  resource id
     */
    public void setBtnExpandImage( View view, int visibility, boolean onlyTop, int imageResource )
    {
        ImageView imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapse );
        imageView.setVisibility( visibility );
        imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapseBottom );
        // Unlike the flag, the bottom button is forced to GONE when onlyTop is set.
        imageView.setVisibility( ( onlyTop ) ? View.GONE : visibility );
        imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapse );
        imageView.setImageResource( imageResource );
        imageView = ( ImageView  ) view.findViewById( R.id.btnExpandCollapseBottom );
        imageView.setImageResource( imageResource );
    }


    private void setBtnExpandOnClickListener( View view, View.OnClickListener onClickListener )
    {
        ImageView imageView = ( ImageView ) view.findViewById( R.id.btnExpandCollapse );
        imageView.setOnClickListener( onClickListener );
        imageView = ( ImageView ) view.findViewById( R.id.btnExpandCollapseBottom );
        imageView.setOnClickListener( onClickListener );
    }



    /**
     * Viewholder for single coinviews
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Stays -1 until the first bind copies coinSetView.column into it.
         */
        public int column = -1;

        public TextView yearText1;
        public TextView yearText2;
        public View yearDivider;
        public LinearLayout statisticsView;


        public ViewHolder( View itemView )
        {
            super( itemView );

            yearText1 = ( TextView ) itemView.findViewById( R.id.yearText1 );
            yearText2 = ( TextView ) itemView.findViewById( R.id.yearText2 );
            yearDivider = itemView.findViewById( R.id.yearDivider );
            statisticsView = ( LinearLayout ) itemView.findViewById( R.id.coinSetStatistics );
        }
    }
}
