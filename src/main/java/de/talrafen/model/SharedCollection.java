/*
 * Describes one shared or linked collection by its ucid, owner, status, dates, target email, type
 * and country, with an optional local User attached. Owner and name getters fall back to the
 * attached User and then to an empty string when their own fields are null. Tokens are not part of
 * the constructor and are set separately through setTokens.
 */
package de.talrafen.model;

import java.util.GregorianCalendar;

public class SharedCollection
{
    private String ucid;
    private String owner;
    private String origName;
    private GregorianCalendar lastUpdate;
    private String status;
    private GregorianCalendar downloadedDate;
    private String targetEmail;
    private User user;
    private String[] tokens;
    private boolean isOnlineCollection;
    private String collectionType;
    private Country countryResidence;

    /**
     * Special values for a target email; the constant names suggest trading or all recipients.
     */
    public static final String TRADING_EMAILS = "?";
    public static final String ALL_EMAILS = "*";

    /**
     * Values for collectionType; only COLLECTION_TYPE_TRADING is tested in this class.
     */
    public static final String COLLECTION_TYPE_SHARED = "shared";             // Online Share Collection
    public static final String COLLECTION_TYPE_LINKED = "linked";             // Linked Collection
    public static final String COLLECTION_TYPE_TRADING = "trading";        // "Zu tauschen" collection of owner
    public static final String COLLECTION_TYPE_TRADINGPARTNER = "tradingpartner";  // Collection with listed duplicates/replacements of trading partner


    /**
     * Values kept in status.
     */
    public static final String STATUS_LINKED = "linked";
    public static final String STATUS_UNLINKED = "unlinked";
    public static final String STATUS_NOT_SET = "-";
    public static final String COLLECTION_STATUS_REPORTED = "REPORTED";


    public SharedCollection( String ucid, String owner, String origName, GregorianCalendar lastUpdate, String status,
            GregorianCalendar downloadedDate, String targetEmail, User user, boolean isOnlineCollection,
            String collectionType, Country countryResidence )
    {
        this.ucid = ucid;
        this.owner = owner;
        this.origName = origName;
        this.lastUpdate = lastUpdate;
        this.status = status;
        this.downloadedDate = downloadedDate;
        this.targetEmail = targetEmail;
        this.user = user;
        this.isOnlineCollection = isOnlineCollection;
        this.collectionType = collectionType;
        this.countryResidence = countryResidence;
    }

    public String getUcid()
    {
        return ucid;
    }

    /**
     * Uses the stored owner first, then the attached user's owner, and finally an empty string.
     */
    public String getOwner()
    {
        return owner != null ? owner : ( user != null ? user.getOwner() : "" );
    }

    /**
     * Prefers the stored origName over the attached user's name.
     */
    public String getOrigName()
    {
        return origName != null ? origName : ( user != null ? user.getName() : "" );
    }

    /**
     * Uses the opposite priority of getOrigName: the attached user's name wins, so a renamed local
     * copy shows its current name.
     */
    public String getName()
    {
        return user != null ? user.getName() : getOrigName();
    }

    public User getUser()
    {
        return user;
    }

    public GregorianCalendar getLastUpdate()
    {
        return lastUpdate;
    }

    public String getStatus()
    {
        return status;
    }

    public String getTargetEmail()
    {
        return targetEmail;
    }

    public GregorianCalendar getDownloadedDate()
    {
        return downloadedDate;
    }


    @Override
    public String toString()
    {
        // Lists only the identifying and status fields; user, tokens, type and country are left
        // out.
        return "SharedCollection{" +
                "ucid='" + ucid + '\'' +
                ", owner='" + owner + '\'' +
                ", origName='" + origName + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", status='" + status + '\'' +
                ", downloadedDate=" + downloadedDate +
                ", targetEmail='" + targetEmail + '\'' +
                '}';
    }

    public boolean getIsOnlineCollection()
    {
        return isOnlineCollection;
    }

    public String getCollectionType()
    {
        return collectionType;
    }

    /**
     * Compares constant-first, so a null collectionType gives false.
     */
    public boolean isTradingCollection()
    {
        return COLLECTION_TYPE_TRADING.equals( collectionType );
    }

    public Country getCountryResidence()
    {
        return countryResidence;
    }

    public String[] getTokens()
    {
        return tokens;
    }

    public void setTokens( String[] tokens )
    {
        this.tokens = tokens;
    }
}
