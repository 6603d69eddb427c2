package com.common.android.iap.billing.beans;

import java.util.List;

/** The product catalogue config: {"skus":[{"id":..., "type":..., "flag":...}]} (iap-config.json, iap_config, iap.txt). */
public class Skus
{
    private List<Sku> skus;

    public List<Sku> getSkus()
    {
        return skus;
    }
}
