/*
 * Keeps one shared instance that holds an in-memory list of entity descriptions and hands it out
 * after pruning entries with empty names. It also extracts the non-empty names from any list of
 * descriptions, and exposes read-only flags for fetching state. initialize only records the
 * preferences, and nothing shown here fills the stored list, so getStored returns an empty list
 * until it is set.
 */
package com.calvitia.positioning.core.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvitia.positioning.core.models.userMapReporting.EntityDescription;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntityDescriptionHelper {
    private static EntityDescriptionHelper instance;

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls receive the same
     * object; the constructor is still public, so separately built instances do not share this
     * state.
     */
    public static synchronized EntityDescriptionHelper getInstance() {
        if (instance == null) {
            instance = new EntityDescriptionHelper();
        }
        return instance;
    }

    private SharedPreferences preferences;
    /**
     * Both status flags start false and the list starts null.
     */
    public EntityDescriptionHelper() {
        storedDescriptions = null;
        fetching = false;
        lastFetchingFailed = false;
    }

    /**
     * Only the preferences are kept; the context is not retained.
     */
    public void initialize(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    private List<EntityDescription> storedDescriptions;
    /**
     * With nothing stored this returns a new empty list; otherwise blank-named entries are removed
     * in place and the same held list is returned, so callers share it. For example ["A","","B"]
     * becomes ["A","B"]. A null entry or null name aborts with an empty list, possibly after
     * earlier blank entries were already removed.
     */
    public List<EntityDescription> getStored() {
        if (storedDescriptions == null) {
            return new ArrayList<>();
        }
        //clean-up empty names
        for (Iterator<EntityDescription> iterator = storedDescriptions.iterator(); iterator.hasNext();) {
            EntityDescription entity = iterator.next();
            if (entity == null) {
                Logger.wtf("getStored: Entity is null?");
                return new ArrayList<>();
            } else if (entity.getName() == null) {
                Logger.wtf("getStored: Entity.getName() is null?");
                return new ArrayList<>();
            } else {
                if (entity.getName().equals("")) {
                    iterator.remove();
                }
            }
        }
        return storedDescriptions;
    }
    /**
     * Drops null entries, null names and empty names while keeping order and duplicates; for
     * example [A, null, "", A] gives ["A","A"].
     */
    public ArrayList<String> getNameFromEntityDescriptions(List<EntityDescription> entityDescriptions) {
        ArrayList<String> names = new ArrayList<>();
        for (EntityDescription entityDescription : entityDescriptions) {
            if (entityDescription != null) {
                if (entityDescription.getName() != null) {
                    if (!entityDescription.getName().equals("")) {
                        names.add(entityDescription.getName());
                    }
                }
            }
        }
        return names;
    }

    private Boolean fetching;
    public Boolean isFetching() {return fetching;}
    private Boolean lastFetchingFailed;
    public Boolean isLastFetchingFailed() {return lastFetchingFailed;}

    public void fetchEntityDescriptionsFromDisk() {
    }
    public void fetchEntityDescriptionsFromServer(final Context context) {
    }
}
