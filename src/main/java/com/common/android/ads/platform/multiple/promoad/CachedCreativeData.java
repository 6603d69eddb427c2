/*
 * Gson-serialisable holder for a thread-safe list of ad creatives under the JSON key "cachedData",
 * starting empty.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.google.gson.annotations.SerializedName;

import ad.AdCreative;

import java.util.concurrent.CopyOnWriteArrayList;

public class CachedCreativeData
{
    @SerializedName("cachedData")
    public CopyOnWriteArrayList<AdCreative> cachedDfpCustomPromoList;

    public CachedCreativeData()
    {
        cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
    }
}
