/*
 * Lists ad networks, each with a hyphen-ended name prefix and a numeric code, both changeable at
 * run time.
 */
package ads.manager;

public enum AdVendor {
   DFP("DFP-", 1),
   FAN("FAN-", 2),
   ADCOLONY("ADCOLONY-", 3),
   FAN_NATIVE("FAN_NATIVE-", 4),
   ADMOB("ADMOB-", 5),
   MOPUB("MOPUB-", 6),
   APPLOVIN("APPLOVIN-", 7),
   UNITY("UNITY-", 8),
   ADMOB_NATIVE("ADMOB_NATIVE-", 9),
   FAN_NATIVEBANNER("FAN_NATIVEBANNER-", 10),
   DFP_VIDEO_NATIVE("DFP_VIDEO_NATIVE-", 11),
   DFP_IMAGE_NATIVE("DFP_IMAGE_NATIVE-", 12),
   CUSTOM_ICON_BANNER("CUSTOM_ICON_BANNER-", 13),
   DFP_CUSTOM_PROMO("DFP_CUSTOM_PROMO-", 14),
   TT("TT-", 15),
   MINTEGRAL("MINTEGRAL-", 16),
   SUPER_AWESOME("SUPER_AWESOME-", 17),
   KIDOZ("KIDOZ-", 18),
   /**
    * Prefix omits the underscore in the constant name.
    */
   IRON_SOURCE("IRONSOURCE-", 19),
   VUNGLE("VUNGLE-", 20),
   AMAZON("AMAZON-", 21),
   FYBER("FYBER-", 22);

   private String vendorName;
   /**
    * Declared codes equal ordinal plus one, 1 to 22, until changed.
    */
   private int vendorCode;

   AdVendor(String vendorName, int vendorCode) {
      this.vendorName = vendorName;
      this.vendorCode = vendorCode;
   }

   public int getVendorCode() {
      return vendorCode;
   }

   public String getVendorName() {
      return vendorName;
   }

   /**
    * Constants are single shared instances, so this change affects every use of the vendor.
    */
   public void setVendorCode(int vendorCode) {
      this.vendorCode = vendorCode;
   }

   public void setVendorName(String vendorName) {
      this.vendorName = vendorName;
   }
}
