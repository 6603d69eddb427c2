package com.common.android.iap.billing.beans;

import com.android.billingclient.api.BillingClient;

/** One product of the catalogue config: its id, its type ("subs", else in-app) and flag ("consume" for consumables). */
public class Sku
{
    public static final String TYPE_SUBS = BillingClient.ProductType.SUBS;
    public static final String FLAG_CONSUME = "consume";

    private String id;
    private String type;
    private String flag;

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getFlag()
    {
        return flag;
    }
}
