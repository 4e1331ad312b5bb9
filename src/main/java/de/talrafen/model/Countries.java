/*
 * Static registry of every Country the model knows, created once in the static initializer. The
 * euro countries sit in one array with the EU entry last, other countries go into a separate list,
 * and a fallback country is kept outside both. Lookups by country code search the array first,
 * then the list, and return the fallback when nothing matches. Sorting keeps the EU entry first
 * and orders the rest by their localized names, which needs a Context supplied through setContext
 * beforehand.
 */
package de.talrafen.model;

import android.content.Context;

import de.talrafen.R;
import de.talrafen.util.CoinHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class Countries
{
    /**
     * Used only to resolve name strings while sorting; it stays null until setContext is called.
     */
    private static Context context;
    public static final String COUNTRY_CODE_DE = "de";
    /**
     * Order follows the initializer, with the EU entry placed last in the array.
     */
    public static Country[] countries;

    /**
     * Searched only after the euro array has produced no match.
     */
    public static ArrayList<Country> nonEuroCountries = new ArrayList<Country>();

    public static Country country_austria;
    public static Country country_belgium;
    public static Country country_cyprus;
    public static Country country_estonia;
    public static Country country_finland;
    public static Country country_france;
    public static Country country_germany;
    public static Country country_greece;
    public static Country country_ireland;
    public static Country country_italy;
    public static Country country_latvia;
    public static Country country_lithuania;
    public static Country country_luxembourg;
    public static Country country_monaco;
    public static Country country_netherlands;
    public static Country country_malta;
    public static Country country_portugal;
    public static Country country_slovakia;
    public static Country country_slovenia;
    public static Country country_andorra;
    public static Country country_sanmarino;
    public static Country country_spain;
    public static Country country_vatican;
    /**
     * Belongs to neither collection, so lookups return it only as the fallback.
     */
    public static Country country_WORLD;
    public static Country country_unitedkingdom;

    /**
     * Created before the array so the same instance can be placed inside it and compared by
     * reference in compareLexical.
     */
    public static Country country_EU;

    static
    {
        country_EU = new Country( R.string.countryname_eu, R.drawable.flag_eu, "eu", 1999 );

        // Each entry is also stored in its named field, so the field and the array element are the
        // same object.
        countries = new Country[] {
                country_austria = new Country( R.string.countryname_au, R.drawable.flag_austria, "au", 2002 ),
                country_belgium = new Country( R.string.countryname_be, R.drawable.flag_belgium, "be", 1999 ),
                country_cyprus = new Country( R.string.countryname_cy, R.drawable.flag_cyprus, "cy", 2008 ),
                country_estonia = new Country( R.string.countryname_ee, R.drawable.flag_estonia, "ee", 2011 ),
                country_finland = new Country( R.string.countryname_fi, R.drawable.flag_finland, "fi", 1999 ),
                country_france = new Country( R.string.countryname_fr, R.drawable.flag_france, "fr", 1999 ),
                country_germany = new Country( R.string.countryname_de, R.drawable.flag_germany, COUNTRY_CODE_DE, 2002 ),
                country_greece = new Country( R.string.countryname_gr, R.drawable.flag_greece, "gr", 2002 ),
                country_ireland = new Country( R.string.countryname_ir, R.drawable.flag_ireland, "ir", 2002 ),
                country_italy = new Country( R.string.countryname_it, R.drawable.flag_italy, "it", 2002 ),
                country_lithuania = new Country( R.string.countryname_lt, R.drawable.flag_lithuania, "lt", 2015 ),
                country_latvia = new Country( R.string.countryname_lv, R.drawable.flag_latvia, "lv", 2014 ),
                country_luxembourg = new Country( R.string.countryname_lu, R.drawable.flag_luxembourg, "lu", 2002 ),
                country_monaco = new Country( R.string.countryname_mc, R.drawable.flag_monaco, "mc", 2001 ),
                country_malta = new Country( R.string.countryname_mt, R.drawable.flag_malta, "mt", 2008 ),
                country_netherlands = new Country( R.string.countryname_ne, R.drawable.flag_netherlands, "ne", 1999 ),
                country_portugal = new Country( R.string.countryname_po, R.drawable.flag_portugal, "po", 2002 ),
                country_slovakia = new Country( R.string.countryname_sk, R.drawable.flag_slovakia, "sk", 2009 ),
                country_slovenia = new Country( R.string.countryname_si, R.drawable.flag_slovenia, "si", 2007 ),
                country_sanmarino = new Country( R.string.countryname_sm, R.drawable.flag_sanmarino, "sm", 2002 ),
                country_spain = new Country( R.string.countryname_es, R.drawable.flag_spain, "es", 1999 ),
                country_vatican = new Country( R.string.countryname_va, R.drawable.flag_vatican, "va", 2002 ),

                country_andorra = new Country( R.string.countryname_ad, R.drawable.flag_andorra, "ad", 2014 ),

                country_EU,             // use this position here
         };

        country_WORLD = new Country( R.string.countryname_world, R.drawable.flag_unknown, "n_", 2999 );

        // Held in the non-euro list, not in the euro array.
        nonEuroCountries.add( country_unitedkingdom = new Country( R.string.countryname_uk, R.drawable.flag_unitedkingdom, "uk",
                2999 ) );
    }

    /**
     * Must run before compareLexical or the comparator is used, because both read names through
     * this context.
     */
    public static void setContext( Context context )
    {
        Countries.context = context;
    }

    /**
     * Matching ignores case, so "DE" finds the Germany entry. Because the euro array is searched
     * first, it wins when a code appears in both places. A null code matches nothing and returns
     * country_WORLD.
     */
    public static Country getCountryByCountryCode( String countryCode )
    {
        for ( Country c : countries )
        {
            if ( c.getCountryCode().equalsIgnoreCase( countryCode ) )
            {
                return c;
            }
        }

        for ( Country c : nonEuroCountries )
        {
            if ( c.getCountryCode().equalsIgnoreCase( countryCode ) )
            {
                return c;
            }
        }

        return country_WORLD;
    }

    public static Country getDefaultCountry()
    {
        // Uses the language of the default locale as the code; a German locale gives "de" and
        // Germany, while a language with no matching code returns country_WORLD.
        return getCountryByCountryCode( Locale.getDefault().getLanguage() );
    }

    /**
     * The EU entry sorts before any other country. When both or neither side is the EU, the order
     * comes from comparing their localized names.
     */
    public static int compareLexical( Country lhs, Country rhs )
    {
        // always move eu to top
        if ( lhs == country_EU && rhs != country_EU )
        {
            return -1;
        }
        else if ( rhs == country_EU && lhs != country_EU )
        {
            return 1;
        }
        else
        {
            return CoinHelper.compareLexical( context.getString( lhs.getNameResId() ), context.getString( rhs.getNameResId() ) );
        }
    }

    /**
     * One shared instance that simply delegates to compareLexical, so it carries the same ordering
     * and the same Context requirement.
     */
    private static Comparator<Country> countryComparator = new Comparator<Country>()
    {
        @Override
        public int compare( Country lhs, Country rhs )
        {
            return compareLexical( lhs, rhs );
        }
    };

    public static Comparator<Country> getCountryComparator()
    {
        return countryComparator;
    }
}
