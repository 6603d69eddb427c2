/*
 * Keeps one shared, lazily created list of AdEntry objects looked up by key. addEntry checks
 * hasEntry, then calls removeEntry (which uses findEntry) before appending. So re-adding a key
 * replaces the older entry and moves it to the end of the list.
 */
package ad;

import android.text.TextUtils;

import java.util.ArrayList;

public class AdRegistry {

    private static AdRegistry instance;

    private ArrayList<AdEntry> entries = new ArrayList<>();


    public static AdRegistry getInstance(){
        if(instance == null){
            synchronized (AdRegistry.class){
                if(instance == null){
                    instance = new AdRegistry();
                }
            }
        }
        return instance;
    }

    public boolean hasEntry(String key) {
        // A null or empty key returns false without scanning the list.
        if(TextUtils.isEmpty(key)){
            return false;
        }

        for(AdEntry entry : entries){
            if(key.equals(entry.getKey())){
                return true;
            }
        }

        return false;
    }

    public void removeEntry(String key) {
        AdEntry entry = findEntry(key);
        if(entry != null){
            entries.remove(entry);
        }
    }

    public void addEntry(AdEntry entry){
        if(entry == null){
            return;
        }

        // Removing the old entry first keeps one entry per key: adding two entries keyed "a"
        // leaves only the second.
        if (hasEntry(entry.getKey())){
            removeEntry(entry.getKey());
        }

        entries.add(entry);
    }


    public AdEntry findEntry(String key){
        for(AdEntry entry:entries){
            if(key.equals(entry.getKey())){
                return entry;
            }
        }
        return null;
    }
}
