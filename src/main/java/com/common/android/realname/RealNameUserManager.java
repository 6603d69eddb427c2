/*
 * Enforces real-name registration and play-time limits for the current player of a game app,
 * keeping per-player records in a local user database keyed by a UUID stored in shared preferences
 * under "CurrentRealNameUserUUID". startWithGameWarning is the entry point: it shows a warning
 * overlay and then calls initialize, which loads or creates the player and chooses a welcome
 * banner, a player list or the verification dialog. A one-minute heartbeat adds played time to the
 * stored record, classifies the player with checkToggleAvoidDropInGame and posts the resulting
 * 90000–90005 code to a main-thread handler. That handler shows a blocking dialog and can end the
 * process through exitApp. Dialogs, the countdown timer, the heartbeat timer and the database are
 * shared instance state, and release tears them all down.
 */
package com.common.android.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import app.user.User;
import app.user.UserDatabase;

import app.realname.IdValidator;
import app.realname.RealNameConfig;
import app.realname.RealNameVerifier;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class RealNameUserManager {
	
	private static String TAG = "RealNameUserManager";
	private static volatile RealNameUserManager instance;
	
	/**
	 * Heartbeat period and the two play limits are static and not final so initialize can shorten
	 * them in debug sandbox mode; every heartbeat adds exactly HEART_BEAT_RATE to the stored
	 * counters.
	 */
	private static long HEART_BEAT_RATE = 60 * 1000;
	private static long LIMIT_ONE_HOUR = 60 * 60 * 1000;
	/**
	 * One and a half hours in milliseconds, 5,400,000; showRemainingTime doubles it to 10,800,000
	 * for holidays, the same value as LIMIT_ONE_HOUR*3 in checkToggleAvoidDropInGame.
	 */
	private static long LIMIT_ONE_HALF_HOUR = (long) (1.5 * 60 * 60 * 1000);
	private boolean enabled = true;
	private Timer heartBeatTimer;
	private Handler messageHandler;
	private UserDatabase userStore;
	/**
	 * Volatile because the verification callback writes it off the UI thread while other paths
	 * read it.
	 */
	private volatile User currentUser;
	private CountDownTimer countdownTimer;
	/**
	 * Single dialog slot shared by the real-name dialog and showAvoidDropDialog; both skip showing
	 * a new dialog while this one is showing.
	 */
	private AlertDialog dialog = null;
	/**
	 * True from the moment a verification request is sent until its success or failure callback
	 * runs on the UI thread; while true the real-name dialog's cancel button does nothing.
	 */
	private boolean verifying = false;
	/**
	 * Set while showAvoidDropDialog has scheduled a dialog that is not built yet, so a second call
	 * during the one-second delay is dropped.
	 */
	private boolean dialogPending = false;
	
	/**
	 * Public NTP host queried by getNetworkTime.
	 */
	public static final String TIME_SERVER = "time-a.nist.gov";
	
	/**
	 * Releases timers, the handler and the database of the current singleton and clears it, so the
	 * next getInstance builds a fresh manager that must be initialized again.
	 */
	public static void destory() {
		if (instance != null) {
			instance.release();
			instance = null;
		}
	}
	
	public static RealNameUserManager getInstance() {
		createInstance();

		return instance;
	}
	
    /**
     * Queries the NTP host with a five-second timeout and returns the server's receive timestamp
     * in epoch milliseconds; any failure, including checked network exceptions, is thrown
     * unwrapped through rethrow, and the client is always closed.
     */
    public static long getNetworkTime(){
        NTPUDPClient timeClient = new NTPUDPClient();
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(TIME_SERVER);
            timeClient.setDefaultTimeout(5000);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            return timeInfo.getMessage().getReceiveTimeStamp().getTime();
        }catch (Exception e){
            throw rethrow(e);
        }finally {
            timeClient.close();
        }
    }
    
    /**
     * 获取当前时间(系统时间)
     *
     * @return 当前时间戳
     */
    public static long getTime() {
        // Uses the device clock, not network time; the formatted date is only logged.
        long now = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(now);
        String strTime = sdf.format(date);

        TLog.i(TAG, "Current Date is :" + strTime);
        return now;
    }
    
	/**
	 * @param beginHour 开始的小时
	 * @param beginMin  开始的分钟
	 * @param endHour   结束的小时
	 * @param endMin    结束的分钟
	 * @return true in the scope
	 */
	public static boolean isCurrentInTimeScope(int beginHour, int beginMin, int endHour, int endMin) {

		// Builds three Time values on today's date: now, today at begin and today at end; both
		// bounds are inclusive.
		long now = getTime();
		Time currentNowTime = new Time();
		currentNowTime.set(now);

		Time beginTime = new Time();
		beginTime.set(now);
		beginTime.hour = beginHour;
		beginTime.minute = beginMin;
		
		Time endTime = new Time();
		endTime.set(now);
		endTime.hour = endHour;
		endTime.minute = endMin;
		
		boolean result = false;
		// Same-day range such as 9:00–17:00: now must lie between the two bounds.
		if (beginTime.before(endTime)) {
			result = !currentNowTime.before(beginTime) && !currentNowTime.after(endTime);
		} else {
			// Range crossing midnight, e.g. 22:00–8:00: begin moves back to yesterday 22:00, so
			// 07:00 today lies between yesterday 22:00 and today 08:00 and yields true, while
			// 12:00 yields false.
			beginTime.set(beginTime.toMillis(true) - 24*60*60*1000);
			result = !currentNowTime.before(beginTime) && !currentNowTime.after(endTime);
			Time nextDay = new Time();
			nextDay.set(beginTime.toMillis(true) + 24*60*60*1000);
			// nextDay is today at the begin time again; at 23:30 now is after today's 08:00 end so
			// result is false, but it is not before today 22:00, so this returns true.
			if (!currentNowTime.before(nextDay)) {
				return true;
			}
		}
		return result;
	}
	
	/**
	 * Stopping first guarantees at most one heartbeat timer exists, since initialize,
	 * startGuestPlay, checkRemainingTime and the new-player action can each call this.
	 */
	private void startHeartBeat() {
		stopHeartBeat();
		
		heartBeatTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				TLog.i(TAG, "mAvoidDropInGameTimer running....");
				// Reads the player fresh from the store by the saved UUID on each tick, so
				// switching players through preferences changes whose time is counted.
				User user = userStore.queryUserByUuid(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
				if (userStore == null || user == null) return;
				// Time spent with the app in the background is not counted and produces no check.
				if (CustomActivityManager.getInstance().isAppBackground()) {
					return;
				}

				// Daily and total counters both grow by one period per tick;
				// checkToggleAvoidDropInGame then compares these stored totals to the limits.
				userStore.addDailyActiveTime(HEART_BEAT_RATE, user.getUid());
				userStore.addTotalActiveTime(HEART_BEAT_RATE, user.getUid());
				assert user != null;
				// The resulting code is posted to the main-thread handler even when it is 90000,
				// which the handler ignores.
				int messageId = RealNameUserManager.this.checkToggleAvoidDropInGame(user);
				if (messageHandler != null) {
					Message message = messageHandler.obtainMessage();
					message.what = messageId;
					messageHandler.sendMessage(message);
				}
			}
		};
		// First tick comes one full period after start, then repeats every period on the Timer's
		// own background thread.
		heartBeatTimer.schedule(task, HEART_BEAT_RATE, HEART_BEAT_RATE);
	}
	
	private void stopHeartBeat() {
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
	}
	
	/**
	 * Switches to a stored player by real name by saving that player's UUID and exiting the app,
	 * so the next launch's initialize loads that player; an unknown name does nothing and calls no
	 * listener.
	 */
	public void changePlayer(final String name, final OnActionListener listener) {
		if (TextUtils.isEmpty(name)){
			Log.e(TAG, "changePlayer: Player real name can not be a null obect!");
			return;
		}
		
		// Choosing the player who is already current only shows a toast.
		if (currentUser != null && name.equals(currentUser.getRealName())) {
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastCompat.makeText(CustomActivityManager.getInstance().getTopActivity() ,AppUtils.getString(R.string.realname_msg_already_current_user), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		
		final User user = userStore.queryUserByRealName(name);
		if (user != null) {
			final String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
			final String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
			final String negative = AppUtils.getString(R.string.realname_dlg_cancel);
			final String content =  AppUtils.getString(R.string.realname_dlg_change_account);
			
			showAvoidDropDialog(title, content, positive, new OnActionListener() {
				@Override
				public void onAction() {
					// The UUID must be saved before exitApp, which ends the process after about
					// one second.
					BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", user.getUid());
					exitApp();
				}
			}, negative, listener);
		}
	}
	
	/**
	 * Returns 90001 for a verified adult, 90002 during night hours for anyone else, 90003 for a
	 * guest whose total time reached one hour, 90004 or 90005 for a minor over the holiday or
	 * normal daily limit, and 90000 otherwise. Example: a verified minor on a normal day with
	 * 5,400,000 ms played today gets 90005.
	 */
	public int checkToggleAvoidDropInGame(final User user) {
		int result = 90000;//key means need not anything
		// Checks are ordered so verified adults are never limited and the night rule applies to
		// guests and minors before any time limit.
		if (user.hasRealName() && user.isAdult()) {
			//已经实名并成年, 可以关闭防沉迷
			result = 90001;
		} else if (isNightTime()) {
			//处于晚间10点到次日上午8点的睡眠时间
			result = 90002;
		} else {
			//对于尚未实名的账号，游客累计游戏1小时即强制下线。
			if (!user.hasRealName()) {
				// Guests are limited by total time across all days, not by today's time.
				if (userStore.getTotalActiveTime(user.getUid()) >= LIMIT_ONE_HOUR) {
					result = 90003;
				}
			} else {
				//对于未成年玩家，法定节假日可以游玩3小时，其他时间1.5小时
				Long dailyActiveTime = userStore.getDailyActiveTime(user.getUid());
				// Minors get LIMIT_ONE_HOUR*3 on a holiday and LIMIT_ONE_HALF_HOUR otherwise;
				// reaching the limit exactly already counts.
				if (isHoliday()){
					if (dailyActiveTime >= LIMIT_ONE_HOUR*3) {
						result = 90004;
					}
				} else {
					if (dailyActiveTime >= LIMIT_ONE_HALF_HOUR) {
						result = 90005;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * After confirmation removes the saved UUID and exits, so the next initialize generates a new
	 * UUID and starts as a new guest.
	 */
	public void logout() {
		final String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title4);
		final String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
		final String negative = AppUtils.getString(R.string.realname_dlg_cancel);
		final String content =	AppUtils.getString(R.string.realname_dlg_logout);
		
		showAvoidDropDialog(title, content, positive, new OnActionListener() {
			@Override
			public void onAction() {
				InternalInterfaceManager.cleanLocalValuce("CurrentRealNameUserUUID");
				exitApp();
			}
		}, negative, null);
	}
	
	/**
	 * Shows a full-screen overlay banner on the top activity that closes itself after duration
	 * milliseconds; when the timer runs out, cancelListener runs, so a timeout acts like pressing
	 * cancel. Empty button texts hide those buttons, and with no activity nothing is shown and no
	 * listener runs.
	 */
	public void showMessageBanner(final long duration,
								  final String content,
								  final String confirmText,
								  final OnActionListener confirmListener,
								  final String cancelText,
								  final OnActionListener cancelListener) {
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null) return;
		BaseApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
				if (rootView != null) {
					LayoutInflater inflater = LayoutInflater.from(activity);
					final View msgView = inflater.inflate(R.layout.layout_msg_banner, rootView, false);
					// Clickable so the transparent overlay absorbs touches meant for the game
					// underneath.
					msgView.setClickable(true);
					rootView.addView(msgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					
					final ViewGroup contentView = (ViewGroup) msgView.findViewById(R.id.msgBannerContent);
					contentView.setVisibility(View.INVISIBLE);
					TextView bodyV = (TextView) msgView.findViewById(R.id.msgBannerContentBody);
					bodyV.setText(content);
					
					// Slides the content in from one own-height above its final place over 200 ms,
					// started 100 ms after layout while the content is kept invisible.
					final TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f
					);
					animation.setDuration(200);
					contentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							contentView.setVisibility(View.VISIBLE);
							contentView.startAnimation(animation);
						}
					}, 100);
					
					final TextView confirmBtn = (TextView) msgView.findViewById(R.id.msgBannerOK);
					// Button clicks hide the overlay and cancel the countdown so onFinish cannot
					// also fire the cancel listener.
					if (TextUtils.isEmpty(confirmText)) {
						confirmBtn.setVisibility(View.GONE);
					} else {
						confirmBtn.setText(confirmText);
						confirmBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								msgView.setVisibility(View.GONE);
								countdownTimer.cancel();
								if (confirmListener != null) confirmListener.onAction();
							}
						});
					}

					TextView cancelBtn = (TextView) msgView.findViewById(R.id.msgBannerCancel);
					if (TextUtils.isEmpty(cancelText)) {
						cancelBtn.setVisibility(View.GONE);
					} else {
						cancelBtn.setText(cancelText);
						cancelBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								msgView.setVisibility(View.GONE);
								countdownTimer.cancel();
								if (cancelListener != null) cancelListener.onAction();
							}
						});
					}
					
					// Ticks every 50 ms; only the confirm label shows the countdown.
					countdownTimer = new CountDownTimer(duration, 50) {
						@Override
						public void onTick(long millisUntilFinished) {
							if (!TextUtils.isEmpty(confirmText)) {
								// Rounds seconds up, e.g. 4,950 ms left shows "(5)s" and 10 ms
								// left shows "(1)s".
								confirmBtn.setText(String.format(confirmText + "(%d)s", millisUntilFinished / 1000 + 1));
							}
						}
						
						@Override
						public void onFinish() {
							msgView.setVisibility(View.GONE);
							if (cancelListener != null) cancelListener.onAction();
						}
					};
					countdownTimer.start();
				}
			}
		});
	}
	
	/**
	 * Shows an overlay listing every stored real name, split from the comma-joined string the
	 * store returns; with no activity or no stored names it returns without calling listener. It
	 * touches views directly, so callers run it on the UI thread.
	 */
	public synchronized void showPlayerList(final boolean haveNew, final OnActionListener listener) {
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null) return;
		final String names = userStore.getAllRealNames();
		if (TextUtils.isEmpty(names)) return;
		
		final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
		if (rootView != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View msgView = inflater.inflate(R.layout.layout_change_player, rootView, false);
			msgView.setClickable(true);
			rootView.addView(msgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			final ViewGroup contentView = (ViewGroup) msgView.findViewById(R.id.realNameContent);
			contentView.setVisibility(View.INVISIBLE);
			final TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
			);
			animation.setDuration(200);
			contentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					contentView.setVisibility(View.VISIBLE);
					contentView.startAnimation(animation);
				}
			}, 100);
			
			TextView btn = (TextView) msgView.findViewById(R.id.realNameNew);
			// Only when haveNew is true does the "new" button stay visible and lead to a
			// confirmation for starting a fresh player.
			if (haveNew){
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
						final String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
						final String negative = AppUtils.getString(R.string.realname_dlg_cancel);
						final String content =	AppUtils.getString(R.string.realname_dlg_change_account2);
						
						showAvoidDropDialog(title, content, positive, new OnActionListener() {
							@Override
							public void onAction() {
								msgView.setVisibility(View.GONE);
								// Order matters: the new UUID is saved first because
								// createUserRecord reads it from preferences, and currentUser is
								// then reloaded from that record before timing and verification
								// start.
								String uuid = UUID.randomUUID().toString();
								BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", uuid);
								createUserRecord();
								currentUser = userStore.queryUserByUuid(uuid);
								startHeartBeat();
								showRealNameDialog();
							}
						}, negative, listener);
					}
				});
			} else {
				btn.setVisibility(View.GONE);
			}
			
			// Cancel hides the list and hands control back to the caller through listener.
			btn = (TextView) msgView.findViewById(R.id.realNameCancel);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					msgView.setVisibility(View.GONE);
					if (listener != null) listener.onAction();
				}
			});
			
			// Positions in the list match indices in realNames, so a tap maps straight to a name
			// for changePlayer.
			final String[] realNames = names.split(",");
			ListView listView = (ListView) msgView.findViewById(R.id.realNameUsers);
			listView.setAdapter(new ArrayAdapter<> (activity, android.R.layout.simple_list_item_1, realNames));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String name = realNames[position];
					changePlayer(name, listener);
				}
			});
		}
	}
	
	/**
	 * Covers the top activity with the warning overlay for three seconds, then hides it and runs
	 * initialize; nothing else in this class starts the flow.
	 */
	public synchronized void startWithGameWarning() {
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null) return;
		
		final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
		if (rootView != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View warningView = inflater.inflate(R.layout.layout_game_warning, rootView, false);
			warningView.setClickable(true);
			rootView.addView(warningView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			countdownTimer = new CountDownTimer(3000, 50) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					warningView.setVisibility(View.GONE);
					initialize();
				}
			};
			countdownTimer.start();
		}
	}
	
	/**
	 * Creates an empty guest record for the UUID currently in preferences with zero age and
	 * counters, first-in time now and today's yyyy-MM-dd as the active date; nothing is inserted
	 * if the store is not open yet.
	 */
	private void createUserRecord() {
		User user = new User();
		user.setUid(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
		user.setNickName("");
		user.setRealName("");
		user.setPersonalId("");
		user.setAge(0L);
		Long time = getTime();
		user.setFirstInTime(time);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
		user.setActiveDate(date);
		user.setDailyActiveTime(0L);
		user.setTotalActiveTime(0L);
		if (userStore != null){
			userStore.insertUser(user);
		}
	}
	
	/**
	 * Double-checked locking; instance being volatile lets the unlocked first check see a fully
	 * built object.
	 */
	private static void createInstance() {

		if (instance == null) {
			synchronized (RealNameUserManager.class) {
				if (instance == null) {
					instance = new RealNameUserManager();
				}
			}
		}
	}
	
	/**
	 * After a one-second pause on a pool thread, shows a non-cancelable dialog asking for name and
	 * ID number on the UI thread, unless a dialog already occupies the shared slot or no activity
	 * is on top.
	 */
	private void showRealNameDialog() {
		BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				BaseApplication.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()){
							return;
						}
						final Activity activity = CustomActivityManager.getInstance().getTopActivity();
						if (activity == null) return;
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
						LayoutInflater inflater = LayoutInflater.from(activity);
						View layout = inflater.inflate(R.layout.dlg_layout_realname, null);
						final EditText nameInput = (EditText) layout.findViewById(R.id.dialog_input_name);
						final EditText personalIdInput = (EditText) layout.findViewById(R.id.dialog_input_personal_id);
						final FrameLayout progress = (FrameLayout) layout.findViewById(R.id.dlg_progress);
						// ID input accepts only digits and uppercase X, with a phone-style keypad.
						personalIdInput.setKeyListener(new NumberKeyListener() {
							@Override
							protected char[] getAcceptedChars() {
								return new char[]{'1','2','3','4','5','6','7','8','9','0', 'X'};
							}

							@Override
							public int getInputType() {
								return android.text.InputType.TYPE_CLASS_PHONE;
							}
						});
						builder.setView(layout);
						builder.setCancelable(false);
						// Buttons get null listeners here and real ones after show(), because
						// getButton only returns them once the dialog is shown, and replacing the
						// listener keeps the dialog open when validation or verification fails.
						builder.setPositiveButton(AppUtils.getString(R.string.realname_dlg_ok), null);
						builder.setNegativeButton(AppUtils.getString(R.string.realname_dlg_cancel), null);
						dialog = builder.create();
						if (dialog.isShowing()) return;
						dialog.show();
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String name = nameInput.getText().toString();
								final String personalId = personalIdInput.getText().toString();
								// Invalid input shows a toast from validateInput and leaves the
								// dialog open.
								if (!validateInput(name, personalId)) return;
								// verifying is set and the progress overlay is shown right after
								// the request is sent, so the cancel button is blocked until a
								// callback runs.
								RealNameVerifier.verify(RealNameConfig.getAppCode(), name, personalId, new RealNameVerifier.Callback() {
									@Override
									public void onSuccess(final RealNameVerifier.Result result) {
										BaseApplication.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												verifying = false;
												progress.setVisibility(View.GONE);
												if ("0000".equals(result.respCode)) {
													RealNameUserManager.this.showMessageBanner(2000,
															AppUtils.getString(R.string.realname_dlg_success), null, null, null, null);
												} else {
													RealNameUserManager.this.showMessageBanner(2000,
															AppUtils.getString(R.string.realname_dlg_error) + result.respMessage, null, null, null, null);
												}
												dialog.dismiss();
												dialog = null;
											}
										});
										
										// UI work above is posted to the UI thread; the database
										// updates below run on the callback's own thread, and only
										// response code "0000" updates records.
										if (!"0000".equals(result.respCode)) return;
										
										// If this ID number already belongs to a stored player,
										// that record becomes current and the temporary guest
										// record under the current UUID is deleted, so one person
										// keeps one record and their accumulated time.
										User verifiedUser = userStore.queryUserByPersonalId(personalId);
										if (verifiedUser != null) {
											currentUser = verifiedUser;
											String currentUuid = BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID");
											userStore.deleteByUuid(currentUuid);
											BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", verifiedUser.getUid());
										} else {
											currentUser = userStore.queryUserByUuid(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
										}
										
										if (currentUser != null){
											// Age comes from the verification result and must
											// parse as an int; isAdult in later checks depends on
											// it.
											currentUser.setAge((long) Integer.parseInt(result.age));
											currentUser.setRealName(name);
											currentUser.setPersonalId(personalId);
											userStore.updateUser(currentUser);
										}
									}
									
									@Override
									public void onFailure(final RealNameVerifier.Result result) {
										// On failure the dialog stays open so the player can
										// correct input and retry.
										BaseApplication.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												verifying = false;
												progress.setVisibility(View.GONE);
												RealNameUserManager.this.showMessageBanner(2000,
														AppUtils.getString(R.string.realname_dlg_failed) + "\n" + result.respMessage, null, null, null, null);
											}
										});
									}
								});
								verifying = true;
								BaseApplication.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.setVisibility(View.VISIBLE);
									}
								});
							}
						});

						// Closing the dialog exits the app only when guest time is already used
						// up; otherwise the guest keeps playing under the heartbeat limits.
						dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!verifying) {
									dialog.dismiss();
									dialog = null;
									if (isGuestTimeUp()){
										exitApp();
									}
								}
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Starts counting time for a guest, then either posts 90003 when the hour is used up or offers
	 * verification, and stamps today as the active date; currentUser must be loaded before this is
	 * called.
	 */
	private void startGuestPlay() {
		startHeartBeat();
		if (isGuestTimeUp()) {
			//游客累计游戏已达1小时
			if (messageHandler != null) {
				Message message = messageHandler.obtainMessage();
				message.what = 90003;
				messageHandler.sendMessage(message);
			}
		} else {
			showRealNameDialog();
		}
		String dateTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime()));
		userStore.updateActiveDate(dateTime, currentUser.getUid());
	}
	
	/**
	 * Chooses the start-up flow for the saved player: a verified adult gets a welcome banner
	 * without timing, a verified minor gets a remaining-time check, a guest gets timing plus
	 * verification, optionally after a player list, and an unknown UUID gets a new guest record.
	 */
	private void initialize() {
		// Debug sandbox uses a 10-second heartbeat, a one-minute guest limit and a 1.5-minute
		// minor limit, so limits trigger within minutes.
		if (AppUtils.isDebug() && RealNameConfig.isSandbox()) {
			HEART_BEAT_RATE = 10000;
			LIMIT_ONE_HOUR = 60 * 1000;
			LIMIT_ONE_HALF_HOUR = (long) (1.5 * 60 * 1000);
		}
		createMessageHandler();
		final Context context = CustomActivityManager.getInstance().getApplicationContext();
		if (userStore == null) {
			userStore = new UserDatabase(context);
		}
		
		// First launch, or after logout, has no saved UUID, so a random one is generated and
		// stored before lookup.
		String userId = BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID");
		if (TextUtils.isEmpty(userId)) {
			userId = UUID.randomUUID().toString();
			BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", userId);
		}
		
		currentUser = userStore.queryUserByUuid(userId);
		if (currentUser != null) {
			if (currentUser.hasRealName()) {
				if (currentUser.isAdult()) {
					stopHeartBeat();
					// Adults get no heartbeat; the banner shows the first eight characters of the
					// UUID, and its confirm button opens the player list with the option to start
					// a new player.
					RealNameUserManager.this.showMessageBanner(5000,
							String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:" + currentUser.getUid().substring(0, 8)),
							AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new OnActionListener() {
						@Override
						public void onAction() {
							BaseApplication.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showPlayerList(true, null);
								}
							});
						}
					}, AppUtils.getString(R.string.realname_dlg_thanks), null);
				} else {
					// For minors both the thanks button and the banner timeout lead to
					// checkRemainingTime, and so does cancelling the player list.
					RealNameUserManager.this.showMessageBanner(5000,
							String.format(AppUtils.getString(R.string.realname_msg_welcome_back), "用户:" + currentUser.getUid().substring(0, 8)),
							AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new OnActionListener() {
						@Override
						public void onAction() {
							BaseApplication.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RealNameUserManager.this.showPlayerList(true, new OnActionListener() {
										@Override
										public void onAction() {
											checkRemainingTime();
										}
									});
								}
							});
						}
					}, AppUtils.getString(R.string.realname_dlg_thanks), new OnActionListener() {
						@Override
						public void onAction() {
							checkRemainingTime();
						}
					});
				}
			} else {
				// A guest with no verified players on this device goes straight into timed guest
				// play, repeating the steps of startGuestPlay inline.
				if (TextUtils.isEmpty(userStore.getAllRealNames())) {
					RealNameUserManager.this.showMessageBanner(2000,
							String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)),
							null, null, null, null);
					startHeartBeat();
					if (isGuestTimeUp()) {
						//游客累计游戏已达1小时
						if (messageHandler != null) {
							Message message = messageHandler.obtainMessage();
							message.what = 90003;
							messageHandler.sendMessage(message);
						}
					} else {
						showRealNameDialog();
					}
					String dateTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime()));
					userStore.updateActiveDate(dateTime, currentUser.getUid());
				} else {
					// When verified players exist, the guest may pick one from a list that has no
					// "new" button; the banner timeout, thanks or list cancel continues as a
					// guest.
					RealNameUserManager.this.showMessageBanner(5000,
							String.format(AppUtils.getString(R.string.realname_msg_welcome_back), AppUtils.getString(R.string.realname_msg_welcome_guest)),
							AppUtils.getString(R.string.avoid_drop_in_dlg_title3), new OnActionListener() {
						@Override
						public void onAction() {
							BaseApplication.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									RealNameUserManager.this.showPlayerList(false, new OnActionListener() {
										@Override
										public void onAction() {
											startGuestPlay();
										}
									});
								}
							});
						}
					}, AppUtils.getString(R.string.realname_dlg_thanks), new OnActionListener() {
						@Override
						public void onAction() {
							startGuestPlay();
						}
					});
				}
			}
		} else {
			// Unknown UUID: heartbeat, a blank record and the verification dialog; currentUser
			// stays null here.
			startHeartBeat();
			createUserRecord();
			showRealNameDialog();
		}
	}
	
	/**
	 * Creates the main-looper handler once, turning heartbeat and start-up codes into actions;
	 * code 90000 has no case and is ignored.
	 */
	private void createMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					final String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
					switch (msg.what) {
						// A verified adult only stops the heartbeat, with no dialog.
						case 90001: {
							//实名成年,可以触发关闭防沉迷
							TLog.i(TAG, "实名成年,可以触发关闭防沉迷");
							stopHeartBeat();
						}
						break;
						case 90002: {
							//处于晚间10点到次日上午8点的睡眠时间
							TLog.i(TAG, "触发防沉迷：夜间时间");
							String content = AppUtils.getString(R.string.avoid_drop_in_dlg_content_resttime);
							String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
							
							showAvoidDropDialog(title, content, positive, new OnActionListener() {
								@Override
								public void onAction() {
									exitApp();
								}
							}, null, null);
						}
						break;
						case 90003: {
							//游客累计游戏已达一小时
							TLog.i(TAG, "触发防沉迷：游客模式已经超过一小时体验游戏时间");
							final String title2 = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
							// The guest dialog offers verification or OK, and OK exits the app;
							// the remaining time inserted into the text is 0.
							final String content = String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest), 0);
							final String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
							final String negative = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
							showAvoidDropDialog(title2, content, positive, new OnActionListener() {
								@Override
								public void onAction() {
									showRealNameDialog();
								}
							}, negative, new OnActionListener() {
								@Override
								public void onAction() {
									exitApp();
								}
							});
						}
						break;
						// 90004 has no break and falls into 90005, so both show the same quit-only
						// dialog.
						case 90004:
							//未成年玩家在法定节假日可以游玩3小时
							TLog.i(TAG, "触发防沉迷：未成年节假日模式已经超过三小时游戏时间");
						case 90005: {
							//未成年玩家在非节假日可以游玩1.5小时
							TLog.i(TAG, "触发防沉迷：未成年平常日模式已经超过一小时游戏时间");
							String content = String.format(AppUtils.getString(R.string.avoid_drop_in_dlg_content_child), 0);
							String positive = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
							showAvoidDropDialog(title, content, positive, new OnActionListener() {
								@Override
								public void onAction() {
									exitApp();
								}
							}, null, null);
						}
						break;
					}
				}
			};
		}
	}
	
	/**
	 * Reads the record fresh from the store; only guests without a real name can run out, e.g. a
	 * total of 3,600,000 ms against the one-hour limit gives 0 and returns true.
	 */
	private boolean isGuestTimeUp() {
		User user = userStore.queryUserByUuid(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
		if (user != null && !user.hasRealName()) {
			if (LIMIT_ONE_HOUR - user.getTotalActiveTime() <= 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Night is 22:00 up to and including 08:00 the next morning on the device clock.
	 */
	private boolean isNightTime() {
		//夜间时间
		return isCurrentInTimeScope(22, 0, 8, 0);
	}
	
	/**
	 * A day counts as a holiday when its yyyy-MM-dd form matches a listed full date or its MM-dd
	 * form matches a listed recurring date; the list is comma-separated and mixes both forms.
	 */
	private boolean isHoliday() {
		Long time = getTime();
		Date date = new Date(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
		String today = dateFormat.format(date);
		String monthDay = monthDayFormat.format(date);
		String dateStr = new StringBuffer().append("2018-04-05,2019-04-05,2020-04-04,2021-04-04,2022-04-05")
			.append(",").append("2019-02-04,2019-02-05,2019-02-06,2020-01-24,2020-01-25,2020-01-26,2021-02-11,2021-02-12,2021-02-13,2022-01-31,2022-02-01,2022-02-02,2023-01-21,2023-01-22,2023-01-23")
			.append(",").append("2018-06-18,2019-06-07,2020-06-25,2021-06-14,2022-06-03")
			.append(",").append("2018-09-24,2019-09-13,2020-10-01,2021-09-21,2022-09-10")
			.append(",").append("01-01,05-01,10-01,10-02,10-03").toString();
		
		List<String> days = Arrays.asList(dateStr.split(","));
		return days.contains(today) || days.contains(monthDay);
	}
	
	/**
	 * Waits one second on a pool thread, then tears the singleton down and ends the process with
	 * status 1.
	 */
	private void exitApp() {
		BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				RealNameUserManager.destory();
				System.exit(1);
			}
		});
	}
	
	/**
	 * Continues a verified minor's session: stamps today as the active date, starts counting time
	 * and shows how much is left.
	 */
	private void checkRemainingTime() {
		userStore.updateActiveDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(getTime())), currentUser.getUid());
		startHeartBeat();
		showRemainingTime();
	}

	/**
	 * Expects userStore to have been opened by initialize, since it is closed without a null
	 * check.
	 */
	private void release() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
			messageHandler = null;
		}
		stopHeartBeat();
		userStore.close();
	}
	
	/**
	 * At night posts 90002; otherwise shows the minutes left today, and when none are left the
	 * only button exits the app.
	 */
	private void showRemainingTime() {
		if (isNightTime()) {
			if (messageHandler != null) {
				Message message = messageHandler.obtainMessage();
				message.what = 90002;
				messageHandler.sendMessage(message);
			}
		} else {
			final String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
			String content = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
			Long dailyActiveTime = userStore.getDailyActiveTime(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
			long limit = LIMIT_ONE_HALF_HOUR;
			if (isHoliday()) {
				limit = LIMIT_ONE_HALF_HOUR * 2;
			}
			// Whole minutes left, floored; e.g. a normal day with 3,600,000 ms played gives
			// (5,400,000 − 3,600,000)/1000/60 = 30, and anything past the limit is clamped to 0.
			long delta = (limit - dailyActiveTime)/1000/60;
			if (delta < 0) {
				delta = 0;
			}
			content = String.format(content, delta);
			final long remaining = delta;
			// remaining is captured as final so the click listener can decide between just closing
			// and exiting.
			String positive = remaining == 0 ? AppUtils.getString(R.string.avoid_drop_in_dlg_quit) : AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
			
			showAvoidDropDialog(title, content, positive, new OnActionListener() {
				@Override
				public void onAction() {
					if (remaining == 0) {
						exitApp();
					}
				}
			}, null, null);
		}
	}
	
	/**
	 * Shows a custom non-cancelable dialog after a one-second pause, built on the UI thread; an
	 * empty title hides the title and centers the content, and an empty button text hides that
	 * button. Calls are dropped while another dialog is pending or the shared dialog is showing.
	 */
	private synchronized void showAvoidDropDialog(final String title,
												  final String content,
												  final String positive,
												  final OnActionListener positiveListener,
												  final String negative,
												  final OnActionListener negativeListener) {
		// synchronized plus dialogPending means only one dialog can be scheduled at a time; every
		// early return resets the flag.
		if (dialogPending) return;
		dialogPending = true;
		if (dialog != null && dialog.isShowing()) {
			dialogPending = false;
			return;
		}
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null) {
			dialogPending = false;
			return;
		}
		BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				BaseApplication.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared on the UI thread before building, so later calls are accepted
						// again once this dialog exists and the isShowing check takes over.
						dialogPending = false;
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
						LayoutInflater inflater = LayoutInflater.from(activity);
						View layout = inflater.inflate(R.layout.dlg_layout_avoid_drop_in, null);
						TextView titleV = (TextView) layout.findViewById(R.id.dialog_title);
						TextView contentV = (TextView) layout.findViewById(R.id.dialog_content);
						TextView positiveV = (TextView) layout.findViewById(R.id.btnOK);
						TextView negativeV = (TextView) layout.findViewById(R.id.btnCancel);
						titleV.setText(title);
						contentV.setText(content);
						
						// Both buttons dismiss and clear the shared dialog before running their
						// listener, so a listener that opens another dialog is not blocked by the
						// isShowing check.
						if (TextUtils.isEmpty(title)) {
							contentV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
							titleV.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(negative)) {
							negativeV.setText(negative);
							negativeV.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									dialog = null;
									if (negativeListener != null) negativeListener.onAction();
								}
							});
						} else {
							negativeV.setVisibility(View.GONE);
						}
						
						if (!TextUtils.isEmpty(positive)) {
							positiveV.setText(positive);
							positiveV.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									dialog = null;
									if (positiveListener != null) positiveListener.onAction();
								}
							});
						} else {
							positiveV.setVisibility(View.GONE);
						}
						builder.setView(layout);
						builder.setCancelable(false);
						dialog = builder.create();
						if (dialog.isShowing()) return;
						dialog.show();
					}
				});
			}
		});
	}
	
	/**
	 * Returns true when IdValidator accepts the pair; otherwise it picks one message in order:
	 * empty name, empty ID, then an invalid ID, with a parse failure treated as invalid, and shows
	 * it as a toast on the UI thread. With no top activity it returns false without a toast.
	 */
	private boolean validateInput(final String name, final String personalId) {
		if (IdValidator.isValid(name, personalId)) return true;
		
		final Activity activity = CustomActivityManager.getInstance().getTopActivity();
		if (activity == null) return false;
		String msg = "";
		if (TextUtils.isEmpty(name)) {
			msg = AppUtils.getString(R.string.realname_dlg_empty_name);
		} else if (TextUtils.isEmpty(personalId)) {
			msg = AppUtils.getString(R.string.realname_dlg_empty_person_id);
		} else {
			try {
				if (!IdValidator.isValidPersonalId(personalId)) {
					msg = AppUtils.getString(R.string.realname_dlg_error_person_id);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				msg = AppUtils.getString(R.string.realname_dlg_error_person_id);
			}
		}
		
		if (!TextUtils.isEmpty(msg)) {
			final String message = msg;
			BaseApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastCompat.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
		return true;
	}

	// 原样抛出受检异常，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, and T is inferred as RuntimeException at the
		// call site, so any throwable, checked or not, propagates as-is; callers write "throw
		// rethrow(e)" to satisfy the compiler's need for a thrown value.
		throw (T) thrown;
	}

	/**
	 * Callback with no arguments for banner, dialog and list buttons; every call site checks for
	 * null before invoking it.
	 */
	public interface OnActionListener {
		
		void onAction();
	}
}
