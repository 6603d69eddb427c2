/*
 * Parses one ad unit entry of the form prefix-id|extra into its vendor, unit id and optional
 * extra. The prefix runs up to and including the first '-', and the vendor is the one whose name
 * equals it.
 */
package ads.manager;

import android.text.TextUtils;

import com.common.android.utils.TLog;

public class VendorAdUnit {
   private AdVendor vendor = null;
   private String unitId = null;
   private int index = -1;
   private String extra = null;
   private String prefix = null;
   /**
    * For example "ab-123|x" gives prefix "ab-", unit id "123" and extra "x"; an entry without '-'
    * leaves prefix, vendor and unit id null.
    */
   public static VendorAdUnit parse(String unitId) {
      VendorAdUnit config = new VendorAdUnit();
      config.prefix = config.extractPrefix(unitId);
      config.vendor = config.findVendor(config.prefix);
      String[] values = config.splitValues(unitId, config.prefix);
      if (values != null && values.length > 0) {
         config.unitId = values[0];
         if (values.length > 1) {
            config.extra = values[1];
         }
      }
      return config;
   }
   private String extractPrefix(String unitId) {
      int pos = unitId.indexOf("-");
      if (pos != -1) {
         String prefix = unitId.substring(0, pos + 1);
         TLog.i("prefix====", prefix);
         return prefix;
      }

      return null;
   }
   /**
    * Returns null for an empty or unmatched prefix.
    */
   private AdVendor findVendor(String vendorName) {
      if (TextUtils.isEmpty(vendorName)) {
         return null;
      }
      for (AdVendor vendor : AdVendor.values()) {
         if (vendor.getVendorName().equals(vendorName)) {
            return vendor;
         }
      }
      return null;
   }

   public AdVendor getVendor() {
      return vendor;
   }
   public String getPrefix() {
      return prefix;
   }
   public String getExtra() {
      return extra;
   }
   private String[] splitValues(String unitId, String prefix) {
      if (prefix != null) {
         unitId = unitId.substring(prefix.length());
         // The pipe is escaped because split takes a regular expression, in which a bare | means
         // alternation.
         return unitId.split("\\|");
      }
      return null;
   }

   public String getUnitId() {
      return unitId;
   }
}
