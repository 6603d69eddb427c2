/*
 * Shows a full-screen interstitial built from locally cached media: a looping video, a static
 * image, or the video first and then the image. The ad entry comes from AdRegistry under the unit
 * id passed in the intent. onCreate puts its own layout into the content view and hands the entry
 * to one of two bind paths, one for a NativeCustomFormatAd and one for an AdCreative; each sets
 * hasVideo/hasImage, wires close and click handlers, and starts playback or loads the image. A
 * close button appears only when a delayed 80001 message reaches CloseMessageHandler, optionally
 * after an on-screen countdown, and an ad click opens the store and queues an 80003 message that
 * finishes the activity. mStartTimer and onStartCount are shared by the visibility, close and
 * click paths to compute the view time sent with analytics events.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.base.AdDFF;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import app.ads.Analytics;
import ad.AdCreative;
import ad.AdEntry;
import ad.AdRegistry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import me.drakeet.support.toast.ToastCompat;

/**
 * The ad is read from AdRegistry, not from the intent, so its entry has to be registered under the
 * unit id before this activity starts; when it is absent the activity logs an error and finishes,
 * and onDestroy removes the entry again.
 */
public class DfpCustomCrossVideoInterstitialActivity extends AppCompatActivity{

    private String unit_id = null;
    private String adId = null;
    private VideoView mVideoView;
    private ImageView mImageView;
    private ViewGroup contentContainer;//上级的content view内容,也就是adView的父容器
    private String eventPrefix = "";// 事件前缀参数
    private int placementNum = 0;//插屏广告次数
    /**
     * Registry entry for unit_id; it supplies the ad id, the custom-format ad or creative, and the
     * listener told about shown, clicked and closed.
     */
    private AdEntry nativeBean = null;
    private boolean mediaLoaded = false;
    /**
     * Playback position in milliseconds saved in onPause; it stays -1 until the first pause, and
     * onResume seeks back only when it is above zero.
     */
    private int mVideoCurrentPosition = -1;
    /**
     * Sum of the positions reached each time the video completed and replayVideo rewound it, in
     * milliseconds; a clip that completes twice at 15000 ms gives 30000.
     */
    private int replayedPosition = 0;

    /**
     * Wall-clock milliseconds when the video started or the image was loaded or shown; zero means
     * nothing started yet, which makes both view-time getters return -1.
     */
    private long mStartTimer = 0;
    /**
     * Count of onResume calls; view time is reported only while it is below 2, and hiding the
     * video resets it to 0.
     */
    private int onStartCount = 0;

    /**
     * File names taken from the creative URLs and sent as video_name, image_name or creative_name
     * in analytics events.
     */
    private String videoName = "";
    private String imageName = "";

    /**
     * Close button over the video; clicking it switches to the image when one is cached, otherwise
     * reports close code 3 and finishes.
     */
    private ImageView closeView = null;

    /**
     * Close button over the image; clicking it reports close code 4 and finishes.
     */
    private ImageView staticClose = null;

    /**
     * Close-looking view whose visibility comes from the showFakeCloseBtn common key; no click
     * listener is set on it here.
     */
    private ImageView fake_close_btn = null;

    private TextView label;

    /**
     * Created lazily by scheduleCloseMessage; startCloseCountDown sends to it without a null
     * check, so scheduleCloseMessage has to create it first.
     */
    private CloseMessageHandler closeMsgHandler = null;

    /**
     * Set once an ad click has been handled; onPause then calls CustomActivityManager.clearRecord.
     */
    private boolean click = false;

    /**
     * Set in onPause while a video exists; the seek-complete listener restarts playback after the
     * seek done in onResume and clears it.
     */
    private boolean forceFlag = false;

    /**
     * Whether a cached image or video exists for this ad; set by the bind methods and used to
     * choose between switching to the image and closing.
     */
    private boolean hasImage = false;
    private boolean hasVideo = false;

    private TextView txtVideoCountDownTimer;
    private TextView txtImgCountDownTimer;
    /**
     * At most one countdown runs: startCloseCountDown cancels the previous one and onDestroy
     * cancels the last.
     */
    private CountDownTimer countDownTimer;

    /**
     * rootView is the inflated layout placed into android.R.id.content; the two containers inside
     * it hold the video and image stages, and switchToImageAd hides the video one before showing
     * the image one.
     */
    private FrameLayout rootView = null;
    private FrameLayout videoAdsContainer = null;
    private FrameLayout staticAdsContainer = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every system service lookup of this activity goes through MyContextWrapper.
        super.attachBaseContext(new MyContextWrapper(newBase));
    }

    /**
     * Hands out the audio and input-method services obtained through the application context
     * rather than the activity's base context; every other service name resolves normally through
     * the base.
     */
    class MyContextWrapper extends ContextWrapper {
        Context mContext;
        public MyContextWrapper(Context base) {
            super(base);
            mContext = base;
        }

        @Override
        public Object getSystemService(String name) {
            if (Context.AUDIO_SERVICE.equals(name) || Context.INPUT_METHOD_SERVICE.equals(name)) {
                return mContext.getApplicationContext().getSystemService(name);
            }
            return super.getSystemService(name);
        }
    }

    /**
     * Back is ignored until a close button is reachable: in the video stage the video close button
     * must be visible, in the image stage the image container must be visible; any other state
     * swallows the press.
     */
    @Override
    public void onBackPressed(){
        if(videoAdsContainer!=null && videoAdsContainer.getVisibility() == View.VISIBLE && closeView!=null && closeView.getVisibility() == View.VISIBLE){
            // With a cached image the back press moves to the image stage instead of leaving, the
            // same as the video close button.
            if(hasImage){
                switchToImageAd();
            }else{
                super.onBackPressed();
                // Code 3 reports a video close and code 4 below an image close, each with its view
                // time.
                reportViewClosed(3);
            }
        }else if(hasImage && staticAdsContainer!=null && staticAdsContainer.getVisibility() == View.VISIBLE){
            super.onBackPressed();
            reportViewClosed(4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UNIT_ID keys the registry lookup, AD_EVENT_PREFIX is prepended to the ads_showed event
        // name, and AD_PLACEMENT_NUM_KEY defaults to 0.
        unit_id = getIntent().getStringExtra("UNIT_ID");
        eventPrefix = getIntent().getStringExtra("AD_EVENT_PREFIX");
        placementNum = getIntent().getIntExtra("AD_PLACEMENT_NUM_KEY", 0);
        // A missing prefix becomes "" so the event name concatenation never contains "null".
        if(TextUtils.isEmpty(eventPrefix)){
            eventPrefix = "";
        }


        // Without a unit id there is nothing to look up; the reason is logged, the activity
        // finishes 300 ms later, and the method returns before any layout is added.
        if (TextUtils.isEmpty(unit_id)) {
            reportErrorAndFinish("mUnitID_null");
            return;
        }

        // A null result ends the activity the same way, with NativeBean_null as the reason.
        nativeBean = AdRegistry.getInstance().findEntry(unit_id);

        if (null != nativeBean) {
            adId = nativeBean.getAdId();
        } else {
            reportErrorAndFinish("NativeBean_null");
            return;
        }

        // No setContentView is used: the content frame is emptied and the inflated root added, so
        // rootView becomes its only child.
        contentContainer = findViewById(android.R.id.content);

        LayoutInflater inflater = getLayoutInflater();
        rootView = (FrameLayout) inflater.inflate(R.layout.layout_video_native_interstitial, null);
        staticAdsContainer = rootView.findViewById(R.id.staicAdsContainer);
        videoAdsContainer = rootView.findViewById(R.id.videoAdsContainer);
        txtVideoCountDownTimer = rootView.findViewById(R.id.txtVideoCountDownTimer);
        txtImgCountDownTimer = rootView.findViewById(R.id.txtImgCountDownTimer);
        contentContainer.removeAllViews();
        contentContainer.addView(rootView);

        // report event
        Bundle originBundle = new Bundle();
        // ads_showed is logged before binding, so it fires even when binding later fails and
        // finishes the activity; is_new_creative is "1" for every show from this activity.
        originBundle.putString("is_new_creative", "1");
        originBundle.putInt("ads_number", this.placementNum);
        long periodTime = Analytics.getTimeInterval();
        originBundle.putLong("time_interval", periodTime);
        Analytics.logAdEvent(eventPrefix+"ads_showed", this.adId, originBundle );

        // A custom-format ad takes precedence; only when the entry has none is its AdCreative
        // bound.
        if(nativeBean.getNativeAd()!=null){
            bindCustomFormatAd( nativeBean.getNativeAd());
        }else{
            bindNativeAd(nativeBean.getCreative());
        }
        // report event
        reportAdShown();
    }

    @Override
    protected void onDestroy() {
        // When an entry with a listener was found, the listener hears onAdClosed on destroy, also
        // after a binding error finished the activity.
        if (null != nativeBean && nativeBean.getListener() != null) {
            nativeBean.getListener().onAdClosed(adId);
        }
        // Drops this unit id's registry entry; a later launch for the same id needs a new entry.
        AdRegistry.getInstance().removeEntry(unit_id);
        // releaseVideoView empties the video view's own parent before the content frame is
        // cleared.
        releaseVideoView();
        if(contentContainer != null){
            contentContainer.removeAllViews();
        }
        // Removing pending callbacks keeps a queued close-button or finish message from reaching
        // the handler after destroy.
        if(closeMsgHandler != null){
            closeMsgHandler.removeCallbacksAndMessages(null);
            closeMsgHandler = null;
        }
        // A running countdown would otherwise send 80001 when it finishes.
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The position is saved before pausing, and forceFlag marks that playback must restart
        // after the seek done in onResume.
        if(mVideoView != null){
            mVideoCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            forceFlag = true;
        }
        // Only after an ad click has been handled.
        if(click){
            CustomActivityManager.getInstance().clearRecord();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The first onResume brings the count to 1; resuming again after a pause makes it 2, after
        // which view times are reported as empty strings.
        onStartCount++;
        // A saved position of 0 or -1 means nothing to restore; after this seek completes the
        // prepared player's listener restarts playback when forceFlag is set.
        if(mVideoCurrentPosition > 0 && mVideoView!=null){
            TLog.d("HouseLog","Seek to "+mVideoCurrentPosition/1000+"s");
            mVideoView.seekTo(mVideoCurrentPosition);
        }
    }

    // target: 3 = video ad, 4 = image ad
    private void showCloseButton(int target){
        // Reached through an 80001 message carrying the stage type: 3 reveals the video close and
        // hides the video countdown text, 4 does the same for the image; any other value only
        // resizes.
        if(target==3){
            if(closeView != null){
                TLog.d("House","videoCloseBtn is not null");
                closeView.setVisibility(View.VISIBLE);
            }
            if(txtVideoCountDownTimer !=null && txtVideoCountDownTimer.getVisibility() == View.VISIBLE) {
                txtVideoCountDownTimer.setVisibility(View.GONE);
            }
        }
        if(target==4){
            if(staticClose != null){
                TLog.d("House","imageCloseBtn is not null");
                staticClose.setVisibility(View.VISIBLE);
            }
            if(txtImgCountDownTimer!=null && txtImgCountDownTimer.getVisibility() == View.VISIBLE) {
                txtImgCountDownTimer.setVisibility(View.GONE);
            }
        }
        // Both buttons are resized on each call; adjustCloseButtonSize returns at once for a
        // button not yet looked up.
        adjustCloseButtonSize(closeView);
        adjustCloseButtonSize(staticClose);
    }

    private void releaseVideoView(){
        if(null != mVideoView){
            // suspend releases the player, and the listeners are cleared so no callback reaches
            // this view afterwards.
            mVideoView.suspend();
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);
            mVideoView.setOnCompletionListener(null);

            // The parent is the videoVideoContent frame the bind method added the view to;
            // emptying it removes the view, and the null field makes later calls, onPause and
            // onResume skip the video.
            FrameLayout parent = (FrameLayout)mVideoView.getParent();
            parent.removeAllViews();
            mVideoView = null;
        }
    }

    private void replayVideo(){
        if(mVideoView != null){
            TLog.d("HouseLog", "Video replayed!");
            // Adds the position reached at completion, then rewinds to 0 and restarts, so the
            // video loops until it is released.
            replayedPosition += mVideoView.getCurrentPosition();
            mVideoView.seekTo(0);
            mVideoView.start();
        }
    }

    private void reportAdShown() {
        Bundle bdl = new Bundle();
        bdl.putString("ads_id", adId);
        if (hasVideo){
            bdl.putString("creative_name",videoName);
        }else{
            bdl.putString("creative_name",imageName);
        }

        Analytics.logEvent("vitial_show", bdl);
    }

    private void switchToImageAd(){
        // Hiding the video container also logs the video close with its view time and resets
        // onStartCount.
        onViewVisibilityChanged(3,View.GONE,videoAdsContainer);

        // Slides the image container from one own height below its place (fromY 1, toY 0, relative
        // to itself) up into position over 200 ms.
        final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        // After 100 ms the image container is shown, the video released and the slide started.
        staticAdsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                onViewVisibilityChanged(4,View.VISIBLE,staticAdsContainer);
                // For an image-only ad the image close is hidden and a type 4 delay is scheduled;
                // after a video, the image close button's visibility is left as it is and no new
                // delay is scheduled.
                if(!hasVideo){
                    staticClose.setVisibility(View.GONE);
                    scheduleCloseMessage(4);
                }
                releaseVideoView();
                staticAdsContainer.startAnimation(animation);
            }
        },100);
    }

    private void scheduleWindowClose(){
        // Marks the click so onPause clears the record.
        click = true;
        // Finishes the activity 500 ms after the click by sending 80003 to the handler; with no
        // handler nothing is posted and the activity stays open.
        if(closeMsgHandler != null){
            closeMsgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TLog.d("House","sned Constants.MSG_VIDEO_ADS_WINDOW_CLOSE");
                    closeMsgHandler.sendEmptyMessage(80003);
                }
            },500);
        }
    }

    private String getFileName(String url){
        String fileName = AppUtils.getFileNameFromUrl(url);
        TLog.d("HouseLog","getCustomCrossAdFileName = "+fileName);
        return fileName;
    }

    /**
     * Logs cv_ads_show_exception, adding reason only when it is non-empty, then finishes 300 ms
     * later on the main looper; callers return right after because the activity keeps running
     * until then.
     */
    private void reportErrorAndFinish(String reason) {
        Bundle bdl = new Bundle();
        if (!TextUtils.isEmpty(reason)) {
            bdl.putString("reason", reason);
        }
        Analytics.logEvent("cv_ads_show_exception", bdl);


        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears BaseApplication.isFullScreenAdShowing just before finishing.
                BaseApplication.isFullScreenAdShowing = false;
                finish();
            }
        },300);
    }

    private String getFileExtension(String url){
        String fileExtension = AppUtils.getFileExtFromUrl(url);
        TLog.d("HouseLog","getCustomCrossAdFileExt = "+fileExtension);
        return fileExtension;
    }

    /**
     * True only when video_url is present, non-empty and a file named MD5(url) plus the URL's
     * extension exists in getFilesDir(); the bind method plays from the same path.
     */
    private boolean hasVideoCached(NativeCustomFormatAd ad){
        if(ad!=null && ad.getText("video_url")!=null){
            String videoUrl = ad.getText("video_url").toString();
            if(TextUtils.isEmpty(videoUrl)){
                return false;
            }

            String cachedVideoName = MD5Util.encodeByMD5(videoUrl)+getFileExtension(videoUrl);
            String cacheVideoPath = this.getFilesDir().getAbsolutePath()+File.separator+cachedVideoName;
            File videoFile = new File(cacheVideoPath);
            if(videoFile.exists()){
                return true;
            }else {
                return false;
            }

        }else{
            return false;
        }
    }

    private String getClickTargetUrl(NativeCustomFormatAd ad,int type){
        if(ad!=null && ad.getText("target_txt")!=null){
            String target_txt = ad.getText("target_txt").toString();
            if(!TextUtils.isEmpty(target_txt)){
                int index = target_txt.indexOf("market://");
                if(index == -1) return null;
                String config = target_txt.substring(index);
                if(!TextUtils.isEmpty(config)){
                    String[] bundleArray = config.split("\n");
                    String targetUrl= null;
                    if(bundleArray.length > 0 && type < bundleArray.length){
                        targetUrl = bundleArray[type];
                        if(!TextUtils.isEmpty(targetUrl)){
                            //获取拼接后缀
                            String appendStr = "";
                            TLog.d("HouseLog", "getClickTargetUrl: by index = " + type +" original url=" + targetUrl);
                            if(!TextUtils.isEmpty(adId)){
                                String channelId_source = adId.substring(0,adId.indexOf("-"));
                                if(!TextUtils.isEmpty(channelId_source)){
                                    String querySource = channelId_source.substring(channelId_source.lastIndexOf("/")+1);
                                    if(!TextUtils.isEmpty(querySource)){
                                        appendStr = "-"+querySource;
                                        targetUrl = targetUrl+appendStr;
                                    }
                                }
                            }

                        }
                        TLog.d("HouseLog", "getClickTargetUrl: by index = " + type +" url=" + targetUrl);
                        // An empty selected line comes back as ""; callers treat it like null and
                        // show the "no target url" toast.
                        return targetUrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same check as hasVideoCached, applied to the image_url asset.
     */
    private boolean hasImageCached(NativeCustomFormatAd ad){
        if(ad!=null && ad.getText("image_url")!=null){
            String imgUrl = ad.getText("image_url").toString();
            if(TextUtils.isEmpty(imgUrl)){
                return false;
            }

            String cachedImgName = MD5Util.encodeByMD5(imgUrl)+getFileExtension(imgUrl);
            String cachedMoreImgPath = this.getFilesDir().getAbsolutePath()+File.separator+cachedImgName;

            File imgFile = new File(cachedMoreImgPath);
            if(imgFile.exists()){
                return true;
            }else {
                return false;
            }

        }else{
            return false;
        }
    }

    private long getVideoViewTime(){
        // Whole seconds since mStartTimer, truncated: a start at 1000 ms read at 13500 ms gives
        // 12. Returns -1 once onStartCount reaches 2 or while no media has started.
        if(onStartCount<2 && mStartTimer!=0){
            long totalSeconds = (System.currentTimeMillis()-mStartTimer)/1000;
            TLog.d("HouseLog","video view total time = "+totalSeconds+"s");
           return totalSeconds;
        }
        return -1;
    }

    // 3: video closed; 1, 2, 4: image closed
    private void reportViewClosed(int actionResult){
        String viewTime = "";
        switch (actionResult){
            case 3:
            {
                Bundle bundle = new Bundle();
                bundle.putString("ads_id", adId);
                bundle.putString("video_name", videoName);
                // The getter is called twice, so the logged value comes from the second clock
                // read.
                if(getVideoViewTime()!=-1) viewTime = viewTime + getVideoViewTime();
                if(!TextUtils.isEmpty(viewTime)){
                    TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                }else{
                    TLog.d("HouseLog","InValid View time , Video resumed more times");
                }
                bundle.putString("view_time", viewTime);
                Analytics.logEvent("moki_vitial_video_closed", bundle);
            }
                break;
            case 1:
            case 2:
            case 4:
            {
                Bundle bundle = new Bundle();
                bundle.putString("ads_id", adId);
                bundle.putString("image_name", imageName);
                if(getImageViewTime()!=-1) viewTime = viewTime + getImageViewTime();
                if(!TextUtils.isEmpty(viewTime)){
                    TLog.d("HouseLog","Image View time = "+viewTime+"s");
                }else{
                    TLog.d("HouseLog","InValid View time , Image resumed more times");
                }
                bundle.putString("view_time", viewTime);
                Analytics.logEvent("moki_vitial_image_closed", bundle);
            }
                break;

        }
    }

    /**
     * Same formula as getVideoViewTime; mStartTimer is reset when the image container is shown, so
     * after a video this counts from the switch.
     */
    private long getImageViewTime(){
        if(onStartCount<2 && mStartTimer!=0){
            long totalSeconds = (System.currentTimeMillis()-mStartTimer)/1000;
            TLog.d("HouseLog","Image view total time = "+totalSeconds+"s");
            return totalSeconds;
        }

        return -1;
    }

    private void showDebugLabel(String text){
        // Debug builds only. The text is padded with "=" to 40 characters before creative stats
        // are appended; the log replaces newlines with commas, while the on-screen label drops
        // every "=".
        if(AppUtils.isDebug()) {
            label = findViewById(R.id.label);
            label.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder(text);
            // The stats exist only on the AdCreative path; a custom-format ad shows the bare name.
            if(nativeBean.getCreative()!=null){
                // No padding is added when the text already has 40 or more characters.
                for (int i = 0; i < 40-text.length(); i++) {
                    sb.append("=");
                }
                sb.append("\n");
                sb.append(" Frequency:");
                sb.append(nativeBean.getCreative().getFrequency());
                sb.append("\n");
                sb.append(" showed count:");
            sb.append(nativeBean.getCreative().getClickCount());
            sb.append("\n");
            sb.append(" rank:");
            sb.append(nativeBean.getCreative().getRank());
            }
            TLog.e("HouseLog", "Promo Vitial:"+sb.toString().replace("\n",","));
            label.setText(sb.toString().replace("=",""));
        }
    }

    /**
     * 设置FakeClose按钮是否展示
     */
    private void setupFakeCloseButton(){
        String commonKeyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        boolean show_fake_close_btn = false;
        // The showFakeCloseBtn common key, compared case-insensitively with "true", decides
        // visibility; an empty common-key string, a null bean or an empty value leaves the view
        // hidden.
        if(!TextUtils.isEmpty(commonKeyValue)){
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonKeyValue, CommonKeyBean.class) ;
            if (commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.showFakeCloseBtn)){
                show_fake_close_btn = "true".equals(commonKeyBean.showFakeCloseBtn.toLowerCase());
            }
        }
        TLog.i("HouseLog", "show_fake_close_btn = "+show_fake_close_btn);
        // Called only while binding a video, after rootView exists.
        if(rootView!=null){
            fake_close_btn = rootView.findViewById(R.id.fakeClose);
            fake_close_btn.setVisibility(show_fake_close_btn?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Counts down delayMillis in 50 ms ticks on the countdown text of the given stage (4 for the
     * image, anything else the video), then sends 80001 carrying type so that stage's close button
     * appears.
     */
    private void startCloseCountDown(int type,long delayMillis){

        if(countDownTimer!=null){
            countDownTimer.cancel();
        }

        final TextView txtCountDownTimer = type==4?txtImgCountDownTimer:txtVideoCountDownTimer;

        countDownTimer = new CountDownTimer(delayMillis, 50) {//毫秒
            @Override
            public void onTick(long millisUntilFinished) {
                if(txtCountDownTimer!=null){
                    DecimalFormat df = new DecimalFormat( "#" );
                    // Shows whole seconds plus one: 9999 ms and 9000 ms both show 10, 8999 ms
                    // shows 9, and the last tick below 1000 ms shows 1, so the label never reads
                    // 0.
                    String time = df.format(millisUntilFinished/1000+1);
                    txtCountDownTimer.setText(time);
                    if(txtCountDownTimer.getVisibility()==View.GONE){
                        txtCountDownTimer.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFinish() {
                if(txtCountDownTimer!=null){
                    txtCountDownTimer.setVisibility(View.GONE);
                }
                TLog.d("House","send MSG_VIDEO_ADS_SHOW_CLOSE");
                // scheduleCloseMessage creates the handler before starting the countdown, and
                // onDestroy cancels the timer before nulling the handler.
                Message msg = closeMsgHandler.obtainMessage();
                msg.what = 80001;
                msg.obj = type;
                closeMsgHandler.sendMessage(msg);
            }
        }.start();
    }

    private void scheduleCloseMessage(int type){
        String commonKeyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        // The close button stays hidden 4500 ms for design-for-family apps, else 10000 ms; a
        // videoDelayTime key in seconds overrides this unless empty or "-1". "2.5" gives 2500 ms,
        // "-3" gives -3000 which becomes 4500, and an unparsable value keeps the default.
        long closeDelayMillis = AdDFF.getInstance().isDesignForFamily()?4500:10000;
        boolean showCountDownTimerFlag = false;
        // Created on the first call; both bind methods call this method before anything else, so
        // later posts and sends find a handler.
        if(closeMsgHandler == null){
            closeMsgHandler = new CloseMessageHandler(this);
        }
        if(!TextUtils.isEmpty(commonKeyValue)){
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonKeyValue, CommonKeyBean.class) ;
            if(commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.videoDelayTime) && !"-1".equals(commonKeyBean.videoDelayTime)){
                try{
                    closeDelayMillis = (long)(Float.parseFloat(commonKeyBean.videoDelayTime)*1000);
                }catch (Exception e){
                    TLog.e("HouseLog",e.getMessage());
                }
                if(closeDelayMillis<0){
                    closeDelayMillis = 4500;
                }
            }
            if(commonKeyBean != null && !TextUtils.isEmpty(commonKeyBean.showCountDownTimer)){
                showCountDownTimerFlag = "true".equalsIgnoreCase(commonKeyBean.showCountDownTimer);
            }
        }
        // With showCountDownTimer equal to "true" in any case the countdown shows the seconds and
        // sends the message itself; otherwise the same 80001 message is posted after the delay.
        if(showCountDownTimerFlag) {
            startCloseCountDown(type,closeDelayMillis);
        }else{
            closeMsgHandler.postDelayed(() -> {
                TLog.d("House", "sned MSG_VIDEO_ADS_SHOW_CLOSE");
                Message msg = closeMsgHandler.obtainMessage();
                msg.what = 80001;
                msg.obj = type;
                closeMsgHandler.sendMessage(msg);
            }, closeDelayMillis);
        }
    }
    /**
     * setup Close button size
     */
    private void adjustCloseButtonSize(ImageView target){
        // Size starts at 30 dp on tablets and 25 dp otherwise; a common-key size other than -1
        // replaces it, also in dp. Alpha is 0.6 unless the key supplies a value other than -1.
        if(target == null) return;
        float alpha = -1;
        String commonKeyValue = InternalInterfaceManager.getInstance().getCommonKeyValue();
        int closeBtnSize = 0;
        FrameLayout.LayoutParams p = null;
        // Size is applied only when the button sits in a FrameLayout; with other layout params
        // only the alpha changes.
        if(target.getLayoutParams() instanceof FrameLayout.LayoutParams ){
            p = (FrameLayout.LayoutParams) target.getLayoutParams();
            TLog.i("HouseLog","close btn size1 ="+p.width+","+p.height);
        }

        if(AppUtils.isTablet(this)){
            closeBtnSize = (int) AppUtils.convertDpToPixel(30);
        }else{
            closeBtnSize = (int) AppUtils.convertDpToPixel(25);
        }

        if(!TextUtils.isEmpty(commonKeyValue)){
            CommonKeyBean commonKeyBean = AppUtils.fromJson(commonKeyValue, CommonKeyBean.class) ;
            if (commonKeyBean != null){

                int dps = commonKeyBean.getAdCloseBtnSize(this);
                if(dps!=-1) closeBtnSize = (int)AppUtils.convertDpToPixel(dps);
                alpha = commonKeyBean.getAdCloseBtnAlpha(this);

            }
        }
        target.setAlpha(alpha == -1 ? 0.6f:alpha);//设置view的透明度
        if(p!=null){
            p.width = closeBtnSize;
            p.height = closeBtnSize;
            target.setLayoutParams(p);
        }
        TLog.i("HouseLog","close btn size2 ="+p.width+","+p.height);
    }

    private void bindNativeAd(AdCreative interstitialBean){
        // scheduleCloseMessage runs before the null check so the handler exists even when the
        // method ends early; the close delay starts counting now, whatever stage shows.
        scheduleCloseMessage(3);
        if(interstitialBean == null){
            reportErrorAndFinish("nativeAd_null");
            return;
        }
        // The stages come from the creative's cached-file flags; isCached below is the creative's
        // own check that something can be shown.
        hasImage = interstitialBean.isVitalImageCached();
        hasVideo = interstitialBean.isVitalVideoCached();

        if(!interstitialBean.isCached()){
            reportErrorAndFinish("Video_And_Image_Null");
            return;
        }

        // onAdShown is sent only after the media check passes.
        if (null != nativeBean && nativeBean.getListener() != null) {
            nativeBean.getListener().onAdShown(adId);
        }

        //url获取拼接后缀
        String appendStr = "";
        // Same suffix rule as getClickTargetUrl: for adId "p/q/abc-12" appendStr is "-abc",
        // appended to both click URLs.
        if(!TextUtils.isEmpty(adId)){
            String channelId_source = adId.substring(0,adId.indexOf("-"));
            if(!TextUtils.isEmpty(channelId_source)){
                String querySource = channelId_source.substring(channelId_source.lastIndexOf("/")+1);
                if(!TextUtils.isEmpty(querySource)){
                    appendStr = "-"+querySource;
                }
            }
        }

        if(contentContainer!=null){

            //加载视频广告
            if(hasVideo){
                setupFakeCloseButton();
                String videoUrl = interstitialBean.getVideoDownloadUrl();
                videoName = getFileName(videoUrl);
                closeView = rootView.findViewById(R.id.close);
                closeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(hasImage){
                            switchToImageAd();
                        }else{
                            reportViewClosed(3);
                            // All Close buttons calls finish()
                            finish();
                        }
                    }
                });
                // Copied into an effectively final local so the listener can capture it.
                String finalAppendStr = appendStr;
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at the first click so one ad cannot open the store twice;
                        // nothing here makes it clickable again.
                        videoAdsContainer.setClickable(false);
                        String targetUrl = interstitialBean.getVideoClickUrl();
                        if(!TextUtils.isEmpty(targetUrl)){

                            targetUrl = targetUrl+ finalAppendStr;

                            TLog.i("HouseLog","target Url :"+targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            if (null != nativeBean && nativeBean.getListener() != null) {
                                nativeBean.getListener().onAdClicked(DfpCustomCrossVideoInterstitialActivity.this.adId);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                            bundle.putString("video_name", videoName);
                            String viewTime = "";
                            if(getVideoViewTime()!=-1) viewTime = viewTime + getVideoViewTime();
                            if(!TextUtils.isEmpty(viewTime)){
                                TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                            }else{
                                TLog.d("HouseLog","InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", viewTime);
                            Analytics.logEvent("moki_vitial_video_clicked", bundle);
                            // >>>>>>>> 已点击 >>>>>>>>
                            scheduleWindowClose();
                        }else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Built with the application context and added in code to videoVideoContent; on
                // phones it gets a 30 dp top margin, on tablets none.
                mVideoView = new VideoView(getApplicationContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if(AppUtils.isTablet(this)){
                    lp.topMargin = 0;
                }else{
                    lp.topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                mVideoView.setLayoutParams(lp);
                FrameLayout videoContent = findViewById(R.id.videoVideoContent);
                videoContent.addView(mVideoView);

                String downloadDir = this.getFilesDir().getAbsolutePath();
                // With an empty video URL nothing plays and the video container is not shown.
                if(!TextUtils.isEmpty(videoUrl)){
                    mediaLoaded = true;
                    String mediaName = MD5Util.encodeByMD5(videoUrl)+getFileExtension(videoUrl);
                    String localUrl = downloadDir+ File.separator+mediaName;
                    // Plays the cached copy in getFilesDir() named MD5(url) plus extension, not
                    // the remote URL.
                    mVideoView.setVideoPath(localUrl);
                    mVideoView.start();
                    // The video view timer starts when playback is requested.
                    mStartTimer = System.currentTimeMillis();
                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {

                            // Once onResume's seek completes, playback restarts only if forceFlag
                            // was set by onPause.
                            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if(forceFlag){
                                        mVideoView.start();
                                        forceFlag = false;
                                    }
                                }
                            });
                        }
                    });
                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // Completion rewinds and restarts through replayVideo, so the video
                            // loops.
                            replayVideo();
                        }
                    });
                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Returning true marks the error handled, so VideoView shows no error
                            // dialog and no completion callback follows.
                            return true;
                        }
                    });

                    // Shows the video container and logs the video show event; the close button
                    // still waits for the scheduled delay.
                    onViewVisibilityChanged(3,View.VISIBLE,videoAdsContainer);
                }
            }

            // Image setup runs whenever an image is cached, even after a video, so its view and
            // handlers are ready when switchToImageAd runs.
            if(hasImage){
                String imgUrl = interstitialBean.getImageDownloadUrl();
                imageName = getFileName(imgUrl);
                staticClose = rootView.findViewById(R.id.imageClose);
                staticClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reportViewClosed(4);
                        // All Close buttons calls finish()
                        finish();
                    }
                });

                String finalAppendStr = appendStr;
                staticAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        staticAdsContainer.setClickable(false);
                        String targetUrl = interstitialBean.getImageClickUrl();
                        if(!TextUtils.isEmpty(targetUrl)){

                            targetUrl = targetUrl+ finalAppendStr;

                            TLog.i("HouseLog","target Url :"+targetUrl);
                            AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            if (null != nativeBean && nativeBean.getListener() != null) {
                                nativeBean.getListener().onAdClicked(DfpCustomCrossVideoInterstitialActivity.this.adId);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                            bundle.putString("image_name", imageName);
                            String viewTime = "";
                            if(getImageViewTime()!=-1) viewTime = viewTime + getImageViewTime();
                            if(!TextUtils.isEmpty(viewTime)){
                                TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                            }else{
                                TLog.d("HouseLog","InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", viewTime);
                            Analytics.logEvent( "moki_vitial_image_clicked", bundle);
                            // >>>>>>>> 已点击 >>>>>>>>
                            scheduleWindowClose();
                        }else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                String downloadDir = this.getFilesDir().getAbsolutePath();

                mImageView = findViewById(R.id.imageView);
                if(!TextUtils.isEmpty(imgUrl)){
                    mediaLoaded = true;
                    String imgExt = getFileExtension(imgUrl);
                    String imgName = MD5Util.encodeByMD5(imgUrl)+imgExt;
                    String imgLocalUrl = downloadDir+ File.separator+imgName;
                    mStartTimer = System.currentTimeMillis();
                    // Glide loads the cached file into imageView.
                    Glide.with(this).load(new File(imgLocalUrl)).into(mImageView);
                    // Without a video the image stage starts at once; otherwise it waits for the
                    // video close button or a back press.
                    if(!hasVideo){
                        switchToImageAd();
                    }
                }

            }
        }
    }

    private void bindCustomFormatAd(NativeCustomFormatAd customFormatAd){
        // Same flow as bindNativeAd for a NativeCustomFormatAd: cached media is detected from the
        // video_url and image_url assets, and click links come from target_txt.
        scheduleCloseMessage(3);
        if(customFormatAd == null){
            reportErrorAndFinish("nativeAd_null");
            return;
        }
        hasImage = hasImageCached(customFormatAd);
        hasVideo = hasVideoCached(customFormatAd);

        if(!hasVideo && !hasImage){
            reportErrorAndFinish("Video_And_Image_Null");
            return;
        }

        if (null != nativeBean && nativeBean.getListener() != null) {
            nativeBean.getListener().onAdShown(adId);
        }

        if(contentContainer!=null){

            //加载视频广告
            if(hasVideo){

                // Checks the file again right before use; a missing file ends the activity with
                // Video_Null.
                if(!hasVideoCached(customFormatAd)){
                    reportErrorAndFinish("Video_Null");
                    return;
                }

                setupFakeCloseButton();
                String videoUrl = customFormatAd.getText("video_url").toString();
                videoName = getFileName(videoUrl);
                closeView = rootView.findViewById(R.id.close);
                closeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(hasImage){
                            switchToImageAd();
                        }else{
                            reportViewClosed(3);
                            // All Close buttons calls finish()
                            finish();
                        }
                    }
                });
                videoAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        videoAdsContainer.setClickable(false);
                        String targetUrl = getClickTargetUrl(customFormatAd,0);
                        if(!TextUtils.isEmpty(targetUrl)){

                            AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            if (null != nativeBean && nativeBean.getListener() != null) {
                                nativeBean.getListener().onAdClicked(DfpCustomCrossVideoInterstitialActivity.this.adId);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                            bundle.putString("video_name", videoName);
                            String viewTime = "";
                            if(getVideoViewTime()!=-1) viewTime = viewTime + getVideoViewTime();
                            if(!TextUtils.isEmpty(viewTime)){
                                TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                            }else{
                                TLog.d("HouseLog","InValid View time , Video resumed more times");
                            }
                            bundle.putString("view_time", viewTime);
                            Analytics.logEvent("moki_vitial_video_clicked", bundle);
                            // >>>>>>>> 已点击 >>>>>>>>
                            scheduleWindowClose();
                        }else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                mVideoView = new VideoView(getApplicationContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                if(AppUtils.isTablet(this)){
                    lp.topMargin = 0;
                }else{
                    lp.topMargin = (int) AppUtils.convertDpToPixel(30);
                }
                mVideoView.setLayoutParams(lp);
                FrameLayout videoContent = findViewById(R.id.videoVideoContent);
                videoContent.addView(mVideoView);

                String downloadDir = this.getFilesDir().getAbsolutePath();
                if(!TextUtils.isEmpty(videoUrl)){
                    mediaLoaded = true;
                    String mediaName = MD5Util.encodeByMD5(videoUrl)+getFileExtension(videoUrl);
                    String localUrl = downloadDir+ File.separator+mediaName;
                    mVideoView.setVideoPath(localUrl);
                    mVideoView.start();
                    mStartTimer = System.currentTimeMillis();
                    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {

                            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if(forceFlag){
                                        mVideoView.start();
                                        forceFlag = false;
                                    }
                                }
                            });
                        }
                    });
                    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            replayVideo();
                        }
                    });
                    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            return true;
                        }
                    });

                    onViewVisibilityChanged(3,View.VISIBLE,videoAdsContainer);
                }
            }

            if(hasImage){

                // A missing image file ends the activity with Image_Null, even if the video stage
                // is already set up.
                if(!hasImageCached(customFormatAd)){
                    reportErrorAndFinish("Image_Null");
                    return;
                }

                String imgUrl = customFormatAd.getText("image_url").toString();
                imageName = getFileName(imgUrl);
                staticClose = rootView.findViewById(R.id.imageClose);
                staticClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reportViewClosed(4);
                        // All Close buttons calls finish()
                        finish();
                    }
                });

                staticAdsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        staticAdsContainer.setClickable(false);
                        String targetUrl = getClickTargetUrl(customFormatAd,1);
                        if(!TextUtils.isEmpty(targetUrl)){

                            AppUtils.openAppStore(getApplicationContext(), targetUrl);
                            if (null != nativeBean && nativeBean.getListener() != null) {
                                nativeBean.getListener().onAdClicked(DfpCustomCrossVideoInterstitialActivity.this.adId);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                            bundle.putString("image_name", imageName);
                            String viewTime = "";
                            if(getImageViewTime()!=-1) viewTime = viewTime + getImageViewTime();
                            if(!TextUtils.isEmpty(viewTime)){
                                TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                            }else{
                                TLog.d("HouseLog","InValid View time , Image resumed more times");
                            }
                            bundle.putString("view_time", viewTime);
                            Analytics.logEvent("moki_vitial_image_clicked", bundle);
                            // >>>>>>>> 已点击 >>>>>>>>
                            scheduleWindowClose();
                        }else {
                            ToastCompat.makeText(DfpCustomCrossVideoInterstitialActivity.this, "no target url", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                String downloadDir = this.getFilesDir().getAbsolutePath();

                mImageView = findViewById(R.id.imageView);
                if(!TextUtils.isEmpty(imgUrl)){
                    mediaLoaded = true;
                    String imgExt = getFileExtension(imgUrl);
                    String imgName = MD5Util.encodeByMD5(imgUrl)+imgExt;
                    String imgLocalUrl = downloadDir+ File.separator+imgName;
                    mStartTimer = System.currentTimeMillis();
                    Glide.with(this).load(new File(imgLocalUrl)).into(mImageView);
                    if(!hasVideo){
                        switchToImageAd();
                    }
                }

            }
        }
    }

    // target: 3 = video ad; 1, 2, 4 = image ad
    private void onViewVisibilityChanged(int target, int visible, View view){
        // Visibility is set before the flag checks, so a stage without media still changes
        // visibility but logs nothing; code 3 is the video stage, 1, 2 and 4 the image stage.
        if(view == null) return;

        view.setVisibility(visible);
        String viewTime = "";
        switch (target){
            case 3: {
                if(!hasVideo) return;
                if(visible == View.VISIBLE){
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                    bundle.putString("video_name", videoName);
                    Analytics.logEvent("moki_vitial_video_showed", bundle);
                    // The debug label shows the name of the stage now visible.
                    showDebugLabel(videoName);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                    bundle.putString("video_name", videoName);
                    if(getVideoViewTime()!=-1) viewTime = viewTime + getVideoViewTime();
                    if(!TextUtils.isEmpty(viewTime)){
                        TLog.d("HouseLog","Valid View time = "+viewTime+"s");
                    }else{
                        TLog.d("HouseLog","InValid View time , Video resumed more times");
                    }
                    bundle.putString("view_time", viewTime);
                    Analytics.logEvent("moki_vitial_video_closed", bundle);
                    // Resetting makes the image stage's view time valid again even if the video
                    // stage was resumed more than once.
                    onStartCount = 0;
                }
            }
                break;

            case 1:
            case 2:
            case 4: {
                            if(!hasImage) return;
                if(visible == View.VISIBLE){
                    // The image view timer starts when its container becomes visible, not when the
                    // image was loaded.
                    mStartTimer = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                    bundle.putString("image_name", imageName);
                    Analytics.logEvent("moki_vitial_image_showed", bundle);
                    showDebugLabel(imageName);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", DfpCustomCrossVideoInterstitialActivity.this.adId);
                    bundle.putString("image_name", imageName);
                    if(getImageViewTime()!=-1) viewTime = viewTime + getImageViewTime();
                    if(!TextUtils.isEmpty(viewTime)){
                        TLog.d("HouseLog","Image View time = "+viewTime+"s");
                    }else{
                        TLog.d("HouseLog","InValid View time , Image resumed more times");
                    }
                    bundle.putString("view_time", viewTime);
                    Analytics.logEvent("moki_vitial_image_closed", bundle);
                }
            }
                break;
        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep the activity reachable;
     * messages arriving after it is collected are dropped. It is created from onCreate on the main
     * thread and so runs on the main looper.
     */
    private static class CloseMessageHandler extends Handler {
        private final WeakReference<DfpCustomCrossVideoInterstitialActivity> activityRef;

        public CloseMessageHandler(DfpCustomCrossVideoInterstitialActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DfpCustomCrossVideoInterstitialActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // show close button
                    case 80001:
                        TLog.d("House","received MSG_VIDEO_ADS_SHOW_CLOSE");
                        // msg.obj is the boxed stage type set by scheduleCloseMessage or the
                        // countdown, unboxed by the cast.
                        activity.showCloseButton((int) msg.obj);
                        break;
                    // close window
                    case 80003:
                        // Sent 500 ms after an ad click by scheduleWindowClose.
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
