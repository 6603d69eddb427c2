/*
 * Holds one promotional creative parsed by Gson from JSON, along with in-memory show, click,
 * dismissed and shown state. Readiness checks look in the app files directory for a file named by
 * the MD5 of a download URL plus that URL's extension. The type field decides which URLs matter:
 * vital needs the image or the video, banner needs the gif, and banner2 needs both the icon and
 * the gif. canShowAd and canPreload combine those checks with the click frequency, the show limit
 * and the dismissed flag. Every cache check returns false while CustomActivityManager has no
 * application context.
 */
package ad;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.UUID;

public class AdCreative{

	//大图
	public static String TYPE_VITAL = "vitial";

	//gif图
	public static String TYPE_BANNER = "banner";

	//icon和gif图
	public static String TYPE_BANNER2 = "banner2";

	/**
	 * 最高展示次数
	 */
	private static int MAX_SHOW_COUNT = 3;

	/**
	 * banner的排名
	 */
	@SerializedName(value = "rank")
	private int rank = 0;

	/**
	 * 点击多少次后不再前端展示
	 */
	@SerializedName(value= "frequency")
	private int frequency = 0;

	/**
	 * storeid
	 */
	@SerializedName(value = "store_id")
	private String storeId = "";

	/**
	 * 应用名称
	 */
	@SerializedName(value = "app_name")
	private String appName = "";

	/**
	 * icon的下载地址
	 */
	@SerializedName(value = "icon_download_url")
	private String iconDownloadUrl = "";

	/**
	 * 视频的下载地址
	 */
	@SerializedName(value = "video_download_url")
	private String videoDownloadUrl = "";

	/**
	 * 图片的下载地址
	 */
	@SerializedName(value = "image_download_url")
	private String imageDownloadUrl = "";

	/**
	 * 动图地址
	 */
	@SerializedName(value = "gif_download_url")
	private String gifDownloadUrl = "";

	/**
	 * 视频广告的点击链接地址
	 */
	@SerializedName(value = "video_click_url")
	private String videoClickUrl = "";

	/**
	 * 图片的点击链接地址
	 */
	@SerializedName(value = "image_click_url")
	private String imageClickUrl = "";

	/**
	 * 动图的点击链接地址
	 */
	@SerializedName(value = "gif_click_url")
	private String gifClickUrl = "";

	/**
	 * Compared case-insensitively against the TYPE_ constants; an empty or unmatched value makes
	 * every cache check return false.
	 */
	@SerializedName(value = "type")
	private String adType = "";

	/**
	 * Raised only by recordClick and compared with frequency; nothing in this class resets it.
	 */
	private int clickCount = 0;

	/**
	 * Raised only by recordShow; isUnderShowLimit compares it with MAX_SHOW_COUNT.
	 */
	private int showCount = 0;

	/**
	 * Together with shown, this is set only through a setter; both take part in isSameCreative,
	 * and dismissed blocks canShowAd and canPreload.
	 */
	private boolean dismissed = false;

	private boolean shown = false;

	/**
	 * 该广告的唯一标识
	 */
	private String requestId = UUID.randomUUID().toString();



	public AdCreative() {

	}

	/**
	 * 不限制点击次数的广告
	 */
	private boolean isUnlimited() {
		// A frequency of exactly 9999 turns off the click check in canShowAd and canPreload; any
		// other value acts as a click cap.
		return getFrequency() == 9999;
	}

    /**
     * 大图广告图片素材是否缓存
     */
    public boolean isVitalImageCached() {
        // Without an application context the files directory can't be resolved, so the image
        // counts as not cached.
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return false;
        }
        // toLowerCase makes the match case-insensitive, so an upper-case type still counts as
        // vital.
        if (TextUtils.isEmpty(adType)||!adType.toLowerCase().equals(TYPE_VITAL)) {
            return false;
        }
        // The expected name is the MD5 of the image URL followed by the extension taken from that
        // URL; only the file's existence is checked, not its size or content.
        String fileName = MD5Util.encodeByMD5(getImageDownloadUrl()) + AppUtils.getFileExtFromUrl(getImageDownloadUrl());
        String filePath = appContext.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 大图广告视频素材是否缓存
     */
    public boolean isVitalVideoCached() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return false;
        }
        if (TextUtils.isEmpty(adType)||!adType.toLowerCase().equals(TYPE_VITAL)) {
            return false;
        }
        // Same naming rule as the image check, applied to the video URL instead.
        String fileName = MD5Util.encodeByMD5(getVideoDownloadUrl()) + AppUtils.getFileExtFromUrl(getVideoDownloadUrl());
        String filePath = appContext.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 记录展示次数
     */
    public void recordShow() {
        showCount++;
    }

    /**
     * 记录点击次数
     */
    public void recordClick() {
        clickCount++;
    }

    /**
     * 展示次数是否未超过上限
     */
    public boolean isUnderShowLimit() {
        // Uses <=, so with MAX_SHOW_COUNT at 3, counts 0 to 3 return true and 4 returns false.
        return getShowCount() <= MAX_SHOW_COUNT;
    }

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	public String getAppName() {
		return appName;
	}


	public String getStoreId() {
		return storeId;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}


	/**
	 * Builds a text from storeId, rank, frequency and the six video, image and gif URLs and
	 * returns its MD5. appName, the icon URL, the type, the counters, the flags and requestId are
	 * left out, so creatives differing only in those share a key.
	 */
	public String getCacheKey() {

        String content = "bundleId='" + storeId + '\'' +
                "\n, Rank=" + rank +
                "\n, Frequency=" + frequency +
                "\n, videoDownloadUrl='" + videoDownloadUrl + '\'' +
                "\n, imageDownloadUrl='" + imageDownloadUrl + '\'' +
                "\n, gifDownloadUrl='" + gifDownloadUrl + '\'' +
                "\n, videoClickUrl='" + videoClickUrl + '\'' +
                "\n, imageClickUrl='" + imageClickUrl + '\'' +
                "\n, gifClickUrl='" + gifClickUrl + '\'';


        return MD5Util.encodeByMD5(content);
    }

    /**
     * 返回当前广告展示次数
     */
    public int getShowCount() {
        return showCount;
    }

	public int getFrequency() {
		return frequency;
	}

	public String getGifClickUrl() {
		return gifClickUrl;
	}

	public String getGifDownloadUrl() {
		return gifDownloadUrl;
	}

	public String getIconDownloadUrl() {
		return iconDownloadUrl;
	}

	public String getImageClickUrl() {
		return imageClickUrl;
	}

	public String getImageDownloadUrl() {
		return imageDownloadUrl;
	}

	public int getRank() {
		return rank;
	}

    public int getClickCount() {
        return clickCount;
    }

	public String getAdType() {
		return adType;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getVideoClickUrl() {
		return videoClickUrl;
	}

	public String getVideoDownloadUrl() {
		return videoDownloadUrl;
	}


	public boolean isDismissed() {
		return dismissed;
	}

	public boolean isShown() {
		return shown;
	}

    /**
     * 广告是否可以展示给用户 。gif 或者大图
     */
    public boolean canShowAd() {
        // Unlimited creatives skip the click check. Otherwise, frequency 2 with two clicks gives
        // clickCount >= frequency and returns false; with frequency left at its default 0, the
        // check fails even before any click.
        if (isUnlimited()) {
            return !isDismissed() && isUnderShowLimit();
        } else {
            return !(isDismissed() || (getClickCount() >= getFrequency()) || !isUnderShowLimit());
        }
    }

	/**
	 * 是否可以预加载广告
	 */
	public boolean canPreload() {
		// Unlike canShowAd, the show limit is not consulted here, only the cache, the click cap
		// and the dismissed flag.
		if (isUnlimited()) {
			return isCached() && !isDismissed();
		} else {
			return !(!isCached() || (getClickCount() >= getFrequency()) || isDismissed());
		}
	}

	/**
	 * banner的gif素材是否缓存
	 */
	public boolean isBannerCached()
	{
		Context appContext = CustomActivityManager.getInstance().getApplicationContext();
		if(appContext == null)
		{
			return false;
		}

		// Accepts both banner and banner2 but looks only at the gif file, which lets isCached use
		// it as the gif half of the banner2 test.
		if(TextUtils.isEmpty(adType) || !(adType.toLowerCase().equals(TYPE_BANNER) || adType.toLowerCase().equals(TYPE_BANNER2))) {
			return false;
		}


		String fileName = MD5Util.encodeByMD5(getGifDownloadUrl()) +
				AppUtils.getFileExtFromUrl(getGifDownloadUrl());

		String filePath = appContext.getFilesDir().getAbsolutePath() +
				File.separator +
				fileName;

		File file = new File(filePath);
		return file.exists();
	}

	public boolean isBanner2Cached(){
		Context appContext = CustomActivityManager.getInstance().getApplicationContext();
		if(appContext == null)
		{
			return false;
		}

		// Only banner2 has an icon to check; the file name follows the same MD5-plus-extension
		// rule, using the icon URL.
		if(TextUtils.isEmpty(adType) || !adType.toLowerCase().equals(TYPE_BANNER2)) {
			return false;
		}

		String fileName = MD5Util.encodeByMD5(getIconDownloadUrl()) +
				AppUtils.getFileExtFromUrl(getIconDownloadUrl());

		String filePath = appContext.getFilesDir().getAbsolutePath() +
				File.separator +
				fileName;

		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * banner的gif素材是否就绪
     */
	public boolean isBannerReady(){
		// Only delegates to the gif cache check.
		return isBannerCached();
	}

	/**
	 * 缓存情况
	 */
	public boolean isCached(){
		// Dispatches on type: banner needs the gif file, vital needs the image or the video file,
		// and banner2 needs both the icon and the gif file. Any other type returns false.
		if(TextUtils.isEmpty(adType))
		{
			return false;
		}

		Context appContext = CustomActivityManager.getInstance().getApplicationContext();
		if(appContext==null)
		{
			return false;
		}

		if(adType.toLowerCase().equals(TYPE_BANNER))
		{
			return isBannerCached();
		}

		if(adType.toLowerCase().equals(TYPE_VITAL))
		{
			return isVitalImageCached() || isVitalVideoCached();
		}

		if(adType.toLowerCase().equals(TYPE_BANNER2)){
			boolean hasCached = isBanner2Cached();
			if(hasCached && isBannerReady()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param creative 入参
	 * @return 判断唯一标识是否一样
	 */
	public boolean isSameCreative(AdCreative creative) {
		// A null argument is never the same creative.
		if (creative == null) {
			return false;
		}

		// Compares rank, frequency, the six video, image and gif URLs, and the dismissed and shown
		// flags. storeId, appName, the icon URL, type, counters and requestId are not compared, so
		// this test differs from getCacheKey, which includes storeId but ignores the flags.
		return this.rank == creative.getRank() &&
				this.frequency == creative.getFrequency() &&
				this.videoDownloadUrl.equals(creative.getVideoDownloadUrl()) &&
				this.videoClickUrl.equals(creative.getVideoClickUrl()) &&
				this.imageDownloadUrl.equals(creative.getImageDownloadUrl()) &&
				this.imageClickUrl.equals(creative.getImageClickUrl()) &&
				this.gifDownloadUrl.equals(creative.getGifDownloadUrl()) &&
				this.gifClickUrl.equals(creative.getGifClickUrl()) &&
				this.dismissed == creative.isDismissed() &&
				this.shown == creative.isShown();
	}
}
