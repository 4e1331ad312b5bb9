/*
 * Holds one coin collection: each coin maps to a list of UserCoinData entries, alongside the
 * collection's identity (name, ucid, owner), sharing addresses and three dirty flags for pending
 * sync, backup and local save. addCoin, removeCoin and setPublicName go through setDirty, which
 * raises all three flags and then notifies every registered CoinListener through sendAction,
 * unless events are disabled. uploaded, backupUploaded and resetDirtySave each clear only their
 * own flag. The asTradingUser and asCompareUser casts only succeed when a subclass makes
 * isTradingUser or isCompareUser return true; here both return false.
 */
package de.talrafen.model;

import android.util.Log;

import de.talrafen.listener.CoinListener;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.UserHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class User implements CoinListener {

    /**
     * Callers must not pass null to setName, setUcid or setOwner, because equals and hashCode
     * dereference these three fields directly.
     */
    private String name = "";
    private Date editToken;
    /**
     * addCoin limits each entry's count to -1, 0 or 1, so a coin held twice has two entries. A
     * list can be empty after getOrCreateUserCoinDatas or removeCoin.
     */
    private Map<Coin, ArrayList<UserCoinData>> coins = new HashMap<>();
    /**
     * Being a HashSet, registering the same listener twice still notifies it once, and
     * notification order is unspecified.
     */
    private Set<CoinListener> coinListeners = new HashSet<>();
    private UISettings uiSettings = new UISettings();
    private boolean loadErrorOccured = false;

    private String ucid = ""; // eine Uid, die dieser Stand von anderen unterscheidet.
    private boolean myCollection = true; // Sammlung von mir selbst oder irgendjemand

    private String owner = ""; // Eigentuemer dieser Sammlung

    private CollectingPreferences collectingPreferences;

    /**
     * setDirty sets dirtySync, dirtyBackup and dirtySave together; afterwards each flag is cleared
     * separately by its own completion method.
     */
    private AtomicBoolean dirtySync = new AtomicBoolean(false);
    private AtomicBoolean dirtyBackup = new AtomicBoolean(false);
    private boolean dirtySave = false;
    private Date syncDate = null;

    /**
     * Starts at epoch rather than null, so getServerTimestamp returns a usable date until a caller
     * sets null explicitly.
     */
    private Date serverTimestamp = new Date(0);

    private String lastKnownOrigName = "";
    private String publicName = "";

    /**
     * Null until setOrigFilename is called; isLinkedCollection treats null as not linked.
     */
    private String origFilename;
    private HashSet<String> sharedEMails = new HashSet<>();
    private boolean enableEvents = true;


    public User(CollectingPreferences collectingPreferences) {
        this.collectingPreferences = collectingPreferences;
        this.ucid = UserHelper.createUcid();
    }


    public User(CollectingPreferencesGlobal collectingPreferencesGlobal) {
        this.collectingPreferences = new CollectingPreferences(collectingPreferencesGlobal);
        this.ucid = UserHelper.createUcid();
    }

    public String getName() {
        return name;
    }

    /**
     * lastKnownOrigName always follows name. When it is still empty, it is copied silently;
     * otherwise setLastKnownOrigName marks dirtySave only on change. Example: "" then setName("A")
     * is silent, setName("B") sets dirtySave, and setName("B") again does nothing more.
     */
    public void setName(String name) {
        this.name = name;
        if (lastKnownOrigName.isEmpty()) {
            lastKnownOrigName = name;
        } else {
            setLastKnownOrigName(name);
        }
    }

    public boolean isLoadErrorOccured() {
        return loadErrorOccured;
    }

    public void setLoadErrorOccured(boolean loadErrorOccured) {
        this.loadErrorOccured = loadErrorOccured;
    }

    public boolean isShared() {
        return !sharedEMails.isEmpty();
    }

    public CollectingPreferences getCollectingPreferences() {
        return collectingPreferences;
    }

    public UISettings getUiSettings() {
        return uiSettings;
    }

    public void setUiSettings(UISettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    public boolean addCoin(Coin coin, UserCoinData userCoinData) {
        // Rejects null and any count outside -1..1; for example, a count of 2 logs, returns false
        // and leaves the map untouched.
        if (userCoinData == null || Math.abs(userCoinData.getCount()) > 1) {
            Log.e("Eurocoins", "userCoinData null or count != -1|0|1");
            return false;
        }
        ArrayList<UserCoinData> list = coins.get(coin);
        if (list == null) {
            list = new ArrayList<>();
            coins.put(coin, list);
        }
        // A missing index is filled from CoinHelper.getFreeIndex over the existing entries, before
        // the new entry is appended; an index already set is kept.
        if (userCoinData.getIndex() == null) {
            userCoinData.setIndex(CoinHelper.getFreeIndex(list));
        }
        list.add(userCoinData);
        setDirty(true, coin, CoinListener.Action.ADDED);
        return true;
    }

    /**
     * @param coin
     * @return Anzahl von coin in dieser Sammlung
     */
    public int getCoinCount(Coin coin) {
        // Sums absolute counts, so entries with counts 1, -1 and 0 give 2, not 0.
        ArrayList<UserCoinData> list = coins.get(coin);
        if (list == null) {
            return 0;
        }
        int count = 0;
        for (UserCoinData userCoinData : list) {
            count += Math.abs(userCoinData.getCount());
        }
        return count;
    }

    /**
     * @return Gesamt-Anzahl von Muenzen
     */
    public int getCount() {
        int count = 0;
        // Builds on getCoinCount, so negative entries also add their magnitude to the total.
        for (Coin coin : coins.keySet()) {
            count += getCoinCount(coin);
        }
        return count;
    }


    public boolean hasCoin(Coin coin) {
        ArrayList<UserCoinData> list = coins.get(coin);
        if (list == null) {
            return false;
        }
        // Any nonzero entry counts, whatever its sign; a coin whose entries are all zero, or whose
        // list is empty, reports false.
        for (UserCoinData userCoinData : list) {
            if (userCoinData.getCount() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map; changes made through it skip setDirty and listener notification.
     */
    public Map<Coin, ArrayList<UserCoinData>> getCoins() {
        return coins;
    }

    /**
     * @param coin
     * @param index
     * @return true, falls die Muenze gefunden und entfernt wurde
     */
    public boolean removeCoin(Coin coin, int index) {
        ArrayList<UserCoinData> list = coins.get(coin);
        // index is a position in the list, not UserCoinData.getIndex, and must be non-negative.
        if (list != null && list.size() > index) {
            list.remove(index);
            setDirty(true, coin, CoinListener.Action.REMOVED);
            return true;
        }
        return false;
    }

    public String getUcid() {
        return ucid;
    }

    public void setUcid(String ucid) {
        this.ucid = ucid;
    }

    public void setMyCollection(boolean myCollection) {
        this.myCollection = myCollection;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSynchronizedDate(Date date) {
        // A null date means "now".
        syncDate = date == null ? new Date() : date;
    }

    public Date getSynchronizedDate() {
        return syncDate;
    }

    public Date getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(Date serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public boolean isMyCollection() {
        return myCollection;
    }

    public boolean isLinkedCollection() {
        return origFilename != null && origFilename.startsWith("linked_");
    }

    // Liste der UserCoinData an coin, eventuell neu anlegen
    public ArrayList<UserCoinData> getOrCreateUserCoinDatas(Coin coin) {
        // Unlike addCoin, creating the list here neither marks dirty nor notifies listeners.
        ArrayList<UserCoinData> list = coins.get(coin);
        if (list == null) {
            list = new ArrayList<>();
            coins.put(coin, list);
        }
        return list;
    }

    public void addCoinListener(CoinListener coinListener) {
        coinListeners.add(coinListener);
    }

    public void removeCoinListener(CoinListener coinListener) {
        coinListeners.remove(coinListener);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, a User and a subclass instance are never equal, even with
        // the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Equality uses only name, ucid and owner, and hashCode combines the same three. Changing
        // them while the User sits in a hash set leaves it in the wrong bucket.
        if (!name.equals(user.name)) return false;
        if (!ucid.equals(user.ucid)) return false;
        return owner.equals(user.owner);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + ucid.hashCode();
        result = 31 * result + owner.hashCode();
        return result;
    }

    public boolean isDirtySync() {
        return dirtySync.get();
    }

    public void setDirtySync(boolean dirtySync) {
        this.dirtySync.set(dirtySync);
    }

    public void setDirtySave(boolean dirtySave) {
        this.dirtySave = dirtySave;
    }

    public void setDirtyBackup(boolean dirty) {
        dirtyBackup.set(dirty);
    }

    public void setDirty(boolean dirty, Coin coin, CoinListener.Action action) {
        // Passing dirty=false clears all three flags but still sends the action to listeners.
        this.dirtySync.set(dirty);
        this.dirtyBackup.set(dirty);
        this.dirtySave = dirty;
        sendAction(coin, action);
    }

    protected void sendAction(Coin coin, CoinListener.Action action) {
        if (!enableEvents) {
            return;
        }
        // Listeners must not register or unregister from inside collectionChanged, because this
        // loop iterates the live set.
        for (CoinListener coinListener : coinListeners) {
            coinListener.collectionChanged(this, coin, action);
        }
    }

    public boolean isDirtySave() {
        return dirtySave;
    }

    public void synced(CoinListener.Action action) {
        sendAction(null, action);
    }

    public void uploaded(boolean success) {
        // On success, dirtySync is cleared and the sync date is stamped with now; on failure,
        // dirtySync stays true. UPLOADED is sent in both cases.
        dirtySync.set(!success);
        if (success) {
            setSynchronizedDate(null);
        }
        synced(CoinListener.Action.UPLOADED);
    }

    public void downloaded() {
        synced(CoinListener.Action.DOWNLOADED);
    }

    public void refresh() {

    }

    public void resetDirtySave() {
        // Clears only the save flag; sync and backup stay pending.
        dirtySave = false;
        sendAction(null, CoinListener.Action.SAVED);
    }

    public String getLastKnownOrigName() {
        return lastKnownOrigName;
    }

    public void setLastKnownOrigName(String lastKnownOrigName) {
        // Null is normalized to "". An unchanged value is a no-op, and a change sets dirtySave
        // without sending any event.
        if (lastKnownOrigName == null) {
            lastKnownOrigName = "";
        }
        if (lastKnownOrigName.equals(this.lastKnownOrigName)) {
            return;
        }
        this.lastKnownOrigName = lastKnownOrigName;
        dirtySave = true;
    }

    public Date getEditToken() {
        return editToken;
    }

    public void setEditToken(Date editToken) {
        this.editToken = editToken;
    }


    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
        // Marks dirty even when the value is unchanged, and notifies with both coin and action
        // null, so listeners must accept nulls.
        setDirty(true, null, null);
    }


    @Override
    public void collectionChanged(User user, Coin coin, CoinListener.Action action) {

    }


    public boolean isDirtyBackup() {
        return dirtyBackup.get();
    }

    public void backupUploaded(boolean dirty) {
        // Takes the new flag value itself, not a success result: pass false after a completed
        // backup.
        dirtyBackup.set(dirty);
    }


    public boolean isPublicCollection() {
        // A collection with an empty owner counts as public.
        return owner.isEmpty();
    }

    public boolean isTradingUser() {
        return false;
    }

    public TradingUser asTradingUser() {
        return isTradingUser() ? (TradingUser) this : null;
    }

    public boolean isCompareUser() {
        return false;
    }

    public CompareUser asCompareUser() {
        return isCompareUser() ? (CompareUser) this : null;
    }

    public boolean isMultiUser() {
        return false;
    }

    public HashSet<String> getSharedEMails() {
        return sharedEMails;
    }

    public boolean isSharedPublic() {
        // The "*" entry marks sharing with everyone; it also makes isShared true.
        return sharedEMails.contains("*");
    }

    public void addSharedEMail(String email) {
        sharedEMails.add(email);
    }

    public void clearSharedEMails() {
        sharedEMails.clear();
    }

    public void setOrigFilename(String origFilename) {
        this.origFilename = origFilename;
    }

    public String getOrigFilename() {
        return origFilename;
    }

    public boolean contains(String ucid) {
        return this.ucid.equals(ucid);
    }

    public void setEnableEvents(boolean enableEvents) {
        // Disabling events suppresses listener calls only; dirty flags still change.
        this.enableEvents = enableEvents;
    }

    public boolean getEnableEvents() {
        return enableEvents;
    }

    public boolean isConvertCount() {
        // For trades, this decides whether UserCoinDatas.combine swaps send and receive. A
        // confirmed trade follows isInvertConfirmedDirection, and an unconfirmed one swaps when
        // this side did not initiate.
        if (!isTradingUser()) {
            return false;
        }
        if (asTradingUser().isConfirmed()) {
            return asTradingUser().isInvertConfirmedDirection();
        } else {
            return !isMyselfInitiator();
        }
    }

    public boolean isMyselfInitiator() {
        // Collections that are not trades count as self-initiated.
        return !isTradingUser() || asTradingUser().isMyselfInitiator();
    }
}
