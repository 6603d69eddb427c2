/*
 * Process-wide registry that maps each ad unit id to a PromoAdCacheManager and to the JSON it was
 * created from. handleCreative registers units and their listeners; the other lookups act on the
 * registered manager and do nothing, or return null, for unknown ids. A timer started at
 * construction calls refreshInstalledState on every registered manager every 10 seconds.
 * releaseCreative removes units, and when the last one goes it stops the timer and drops the
 * singleton, so the next getInstance builds a fresh manager with a new timer.
 */
package promo;

import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ad.AdCreative;

public class PromoAdCreativeManager {

	private static String TAG = "PromoAdCreativeManager";
	/**
	 * Keyed by ad unit id; concurrent because the timer thread iterates it while callers add and
	 * remove entries.
	 */
	private ConcurrentHashMap<String, PromoAdCacheManager> creatives = null;
	private ConcurrentHashMap<String,String> keyValues = new ConcurrentHashMap<>();
	private boolean enabled = false;
	private static volatile PromoAdCreativeManager instance;


    private List<String> keyList = new ArrayList<>();
    private ConcurrentHashMap<String,Boolean> flags = new ConcurrentHashMap<>();

    private int counter = 0;

    /**
     * Double-checked locking; the volatile field ensures another thread sees a fully built object.
     */
    public static PromoAdCreativeManager getInstance()
    {
        if (instance == null)
        {
            synchronized (PromoAdCreativeManager.class)
            {
                if (instance == null)
                {
                    instance = new PromoAdCreativeManager();
                }
            }
        }
        return instance;
    }


	private String currentKey = "";

	private PromoAdCreativeManager()
    {
    	initialize();
    }
	ScheduledFuture<?> scheduledTask = null;

    private void initialize ()
    {
         creatives = new ConcurrentHashMap<>();
         enabled = true;
        // Runs refreshCreatives immediately and then every 10000 ms on the shared scheduled pool;
        // the future is kept so stop can cancel it.
        scheduledTask = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshCreatives();
            }
        },0, 10*1000L, TimeUnit.MILLISECONDS);
    }

	/**
	 * Locks the instance it read, then checks that it is still the singleton, so a manager
	 * replaced in the meantime is left alone. remove(key, creative) drops the entry only if it
	 * still maps to the manager just released.
	 */
	public static void releaseCreative(String key) {
		PromoAdCreativeManager current = instance;
		if(current !=null){
			synchronized (current) {
				if(current == instance && instance.creatives != null){
					PromoAdCacheManager creative = instance.creatives.get(key);
					if(creative != null){
						creative.releaseHandler();
						instance.creatives.remove(key,creative);
					}

					// Emptying the map stops the timer and clears the singleton; a later
					// getInstance creates a new manager.
					if(instance.creatives.isEmpty()){
						instance.stop();
						instance = null;
					}
				}
			}
		}
	}
    /**
     * Empty or unknown keys read as false; this class sets flags but never removes them.
     */
    public boolean getFlag(String key)
    {
    	if(TextUtils.isEmpty(key))
    	{
    		return false;
    	}
    	
    	if(flags.containsKey(key))
    	{
    		return flags.get(key);
    	}
    	else
    	{
    		return false;
    	}
    }

    public void enableFlag(String key)
    {
    	if(TextUtils.isEmpty(key))
    	{
    		return;
    	}
    	flags.put(key, true);	
    }

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public void disableFlag(String key)
    {
    	if(TextUtils.isEmpty(key))
    	{
    		return;
    	}
    	flags.put(key, false);	
    }

	public String getCurrentKey() {
		return currentKey;
	}

    /**
     * Synchronized on the same object that releaseCreative locks, so registering and releasing
     * don't interleave.
     */
    public synchronized void handleCreative(String tag, String adUnitId, String json, CreativeListener listener) {
		// A caller holding a manager that releaseCreative has already retired is forwarded to the
		// current singleton, which is created if needed.
		if (this != instance) {
			getInstance().handleCreative(tag, adUnitId, json, listener);
			return;
		}

		if (TextUtils.isEmpty(adUnitId) || TextUtils.isEmpty(json)) {
			TLog.e(TAG,"handlePromoAdCreativeJson: parameters contains null object");
		} else {
			PromoAdCacheManager promoAdCreative = getCreative(adUnitId);
			// An existing manager is reused without re-initializing, so a second JSON for the same
			// unit only replaces the stored string and adds a listener.
			if(promoAdCreative == null){
				promoAdCreative = new PromoAdCacheManager();
				promoAdCreative.initialize(tag, json, adUnitId);

			}
			promoAdCreative.addListener(listener);
			TLog.i(TAG,"handlePromoAdCreativeJson,PromoAdCreative OBJ:" + promoAdCreative.toString() + "\n,key = " + adUnitId );
			creatives.put(adUnitId, promoAdCreative);
			keyValues.put(adUnitId, json);
		}
    }

    /**
     * Iterating a ConcurrentHashMap key set tolerates entries removed during the loop; get can
     * then return null, hence the check.
     */
    private void refreshCreatives(){

		if(creatives != null)
		{
			for(String key : creatives.keySet())
			{
				PromoAdCacheManager promoAdCreative = creatives.get(key);
				if(promoAdCreative != null){
					promoAdCreative.refreshInstalledState();
				}
			}
		}
	}

	public String getValue(String key)
	{
		return keyValues.get(key);
	}

    /**
     * cancel(false) lets a refresh that is already running finish instead of interrupting it.
     */
    public void stop()
    {
        if (creatives != null)
        {
            creatives.clear();
        }
        enabled = false;
		if(scheduledTask != null){
			scheduledTask.cancel(false);
		}
    }

	public PromoAdCacheManager getCreative(String key){
		if(creatives != null)
		{
			PromoAdCacheManager promoAdCreative = creatives.get(key);
			if(promoAdCreative != null)
			{
				TLog.i(TAG,"getPromoAdCreativeByKey,PromoAdCreative OBJ:" + promoAdCreative.toString() + "\n,key = " + key );
				return promoAdCreative;
			}
		}

		return null;
	}

	/**
	 * Unknown unit ids are ignored.
	 */
	public void notifyUpdate(String adUnitId,String trigger) {
		if(creatives != null)
		{
			PromoAdCacheManager promoAdCreative = creatives.get(adUnitId);
			if(promoAdCreative != null)
			{
				TLog.i(TAG,"mTrigger :notifyUpdatePromoAdCreativeByKey,PromoAdCreative OBJ:" + promoAdCreative + "\n,key = " + adUnitId );
				promoAdCreative.setTriggerAndPreload(trigger);
			}
		}
	}

	public void updateConfig(String adUnitId, AdCreative config) {
		if(creatives != null)
		{
			PromoAdCacheManager promoAdCreative = creatives.get(adUnitId);
			if(promoAdCreative != null)
			{
				promoAdCreative.cacheAd(config);
			}
		}
	}

	/**
	 * Returns null when the unit isn't registered.
	 */
	public AdCreative getConfig(String adUnitId) {
		if(creatives != null)
		{
			PromoAdCacheManager promoAdCreative = creatives.get(adUnitId);
			if(promoAdCreative != null)
			{
				return promoAdCreative.getCurrentAd();
			}
		}

		return null;
	}
}
