/*
 * Holds one country's catalog data: coin sets grouped by year, series grouped by year, and a list
 * of common coin set titles. addCoinSet files sets by year, and when a year's first entry is a
 * CoinSetMintGroup, later sets go into that group instead of the list. getCoinSet looks up a set
 * by key, searching top-level sets and the sets inside groups, and the rare and not-exists setters
 * act on the coin found that way. Equality and hashing use only the country code.
 */
package de.talrafen.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Country
{
    private int nameResId;
    private int flagResId;
    private String countryCode;
    private int startYear;

    /**
     * A TreeMap, so iteration visits years in ascending order.
     */
    private SortedMap<Integer, ArrayList<Series>> series;
    /**
     * Keyed by year with no ordering; a year with a mint group holds that group as its first
     * element.
     */
    private Map<Integer, ArrayList<CoinSet>> coinSets;
    private ArrayList<String> commonCoinSetTitles;

    public Country( int nameResId, int flagResId, String countryCode, int startYear )
    {
        series = new TreeMap<Integer, ArrayList<Series>>();
        coinSets = new HashMap<Integer, ArrayList<CoinSet>>();
        commonCoinSetTitles = new ArrayList<String>();

        this.nameResId = nameResId;
        this.flagResId = flagResId;
        this.countryCode = countryCode;
        this.startYear = startYear;
    }

    public int getNameResId()
    {
        return nameResId;
    }

    public int getFlagResId()
    {
        return flagResId;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public int getStartYear()
    {
        return startYear;
    }

    /**
     * Only the first element of the year's list is checked. If a plain set came first, a group
     * added later is simply appended as another entry.
     */
    public void addCoinSet( CoinSet coinSet )
    {
        // new entry for new year
        ArrayList<CoinSet> yearCoinSets = coinSets.get( coinSet.getYear() );
        if ( yearCoinSets == null )
        {
            yearCoinSets = new ArrayList<CoinSet>();
            coinSets.put( coinSet.getYear(), yearCoinSets );
        }

        // later in coinSetMintGroup: add coinSet to CoinSetMintGroup (already contains first CoinSet)
        if ( !yearCoinSets.isEmpty() && yearCoinSets.get( 0 ) instanceof CoinSetMintGroup )
        {
            ((CoinSetMintGroup)yearCoinSets.get( 0 )).addCoinSet( coinSet );
        }
        else
        {
            // first entry: add coinSet (may be the first of a CoinSetMintGroup)
            yearCoinSets.add( coinSet );
        }
    }

    public ArrayList<String> getCommonCoinSetTitles()
    {
        return commonCoinSetTitles;
    }

    public void setCommonCoinSetTitles( ArrayList<String> commonCoinSetTitles )
    {
        this.commonCoinSetTitles = commonCoinSetTitles;
    }

    /**
     * An unknown year gets a new empty list that is stored in the map, so even reading creates an
     * entry. getCoinSet does not do this.
     */
    public ArrayList<CoinSet> getCoinSets( int year )
    {
        ArrayList<CoinSet> coinSetList = coinSets.get( year );
        if ( coinSetList == null )
        {
            coinSetList = new ArrayList<CoinSet>( 1 );
            coinSets.put( year, coinSetList );
        }

        return coinSetList;
    }

    /**
     * Returns a top-level set or one nested inside a CoinSetMintGroup whose key equals coinSetKey.
     * It returns null when the year is unknown or nothing matches.
     */
    public CoinSet getCoinSet( CoinSetKey coinSetKey )
    {
        ArrayList<CoinSet> sets = coinSets.get( coinSetKey.year );
        if ( sets == null )
        {
            return null;
        }

        for ( CoinSet coinSet : sets )
        {
            if ( coinSetKey.equals( coinSet.getKey() ) )
            {
                return coinSet;
            }

            if ( coinSet instanceof CoinSetMintGroup )
            {
                for ( CoinSet cs : ((CoinSetMintGroup)coinSet).getCoinSets() )
                    if ( coinSetKey.equals( cs.getKey() ) )
                        return cs;
            }
        }

        return null;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;

        Country country = (Country)o;

        // Two countries are equal when their codes are equal, or when both codes are null;
        // hashCode follows the same rule.
        return countryCode != null ? countryCode.equals( country.countryCode ) : country.countryCode == null;
    }

    @Override
    public String toString()
    {
        return "Country{" +
                "countryCode='" + countryCode + '\'' +
                ", startYear=" + startYear +
                ", nameResId='" + nameResId + '\'' +
                '}';
    }

    @Override
    public int hashCode()
    {
        return countryCode != null ? countryCode.hashCode() : 0;
    }

    /**
     * With no indices it calls itself once with 0 through 7, so addSeries(2002, null) stores one
     * series covering indices 0 to 7. Several series may share a year.
     */
    public void addSeries( int year, String specialTitle, Integer... coinIdxs )
    {
        if ( coinIdxs.length == 0 )
        {
            addSeries( year, specialTitle, 0, 1, 2, 3, 4, 5, 6, 7 );
        }
        else
        {
            ArrayList<Series> yearSeries = series.get( year );
            if ( yearSeries == null )
            {
                yearSeries = new ArrayList<Series>();
                series.put( year, yearSeries );
            }

            // Copies into a new ArrayList because the list from Arrays.asList has a fixed size.
            yearSeries.add( new Series( year, specialTitle, new ArrayList<Integer>( Arrays.asList( coinIdxs ) ) ) );
        }
    }

    /**
     * Returns the first series of the set's year whose special title equals the set's, with null
     * matching only null. It returns null if there is none.
     */
    public Series getCoinSetSeries( CoinSet coinSet )
    {
        if ( series != null )
        {
            if ( series.containsKey( coinSet.getYear() ) )
            {
                for ( Series s : series.get( coinSet.getYear() ) )
                {
                    if ( s.specialTitle == null )
                    {
                        if ( coinSet.getSpecialTitle() == null )
                        {
                            return s;
                        }
                    }
                    else
                    {
                        if ( s.specialTitle.equals( coinSet.getSpecialTitle() ) )
                        {
                            return s;
                        }
                    }
                }
            }
        }

        return null;
    }

    public SortedMap<Integer, ArrayList<Series>> getSeries()
    {
        return series;
    }

    /**
     * Expects the key to resolve to an existing set and coinIdx to lie within its coin array.
     */
    public void setCoinRare( CoinSetKey coinSetKey, int coinIdx )
    {
        CoinSet coinSet = getCoinSet( coinSetKey );
        coinSet.getCoins()[coinIdx].setRare( true );
    }

    public void setCoinNotExists( CoinSetKey coinSetKey, int coinIdx )
    {
        CoinSet coinSet = getCoinSet( coinSetKey );
        coinSet.getCoins()[coinIdx].setNotExists( true );
    }

}
