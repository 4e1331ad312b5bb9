/*
 * Groups the changes to shared collections into two parts, the user's own shared collections and
 * linked collections. Each part holds four lists that stay null until a caller fills them.
 */
package de.talrafen.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SharedCollectionsDiff
{
    /**
     * An inner class, so each Diff is tied to the SharedCollectionsDiff instance that created it.
     */
    public class Diff implements Serializable
    {
        public ArrayList<SharedCollection> unchangedSharedCollections;
        public ArrayList<SharedCollection> removedSharedCollections;
        public ArrayList<SharedCollection> newlySharedCollections;
        public ArrayList<SharedCollection> updatedSharedCollections;
    }

    public Diff mySharedCollections;
    public Diff linkedCollections;

    public SharedCollectionsDiff()
    {
        super();

        mySharedCollections = new Diff();
        linkedCollections = new Diff();
    }

}
