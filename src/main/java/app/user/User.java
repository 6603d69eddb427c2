/*
 * Plain holder for one player's record as stored by UserDatabase: identity fields, the age used
 * for the adult check, and play-time counters. Defaults mark an unfilled record: uid "-1", age -1,
 * empty names and a zeroed date string.
 */
package app.user;

import android.text.TextUtils;

public class User {
	private String uid = "-1";
	private String nickName = "";
	private String realName = "";
	// 身份证号
	private String personalId = "";
	// 防沉迷中记录的年龄
	private Long age = -1L;
	// 账号第一次进入游戏时间
	private Long firstInTime = 0L;
	// 最近活跃日期
	private String activeDate = "0000-00-00";
	// 日在线时间
	private Long dailyActiveTime = 0L;
	//总在线时间
	private Long totalActiveTime = 0L;

	public String getActiveDate() {
		return activeDate;
	}

	public void setPersonalId(String personalId) {
		this.personalId = personalId;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getRealName() {
		return realName;
	}

	public Long getTotalActiveTime(){
		return totalActiveTime;
	}

	public String getUid() {
		return uid;
	}
	/**
	 * Age defaults to -1, so a record whose age was never set counts as not adult; the boundary is
	 * inclusive, e.g. 18 is adult and 17 is not.
	 */
	public boolean isAdult(){
		return age >= 18;
	}

	/**
	 * True only for a non-null, non-empty real name; the default empty string gives false.
	 */
	public boolean hasRealName() {
		return !TextUtils.isEmpty(getRealName());
	}

	public void setActiveDate(String activeDate) {
		this.activeDate = activeDate;
	}
	
	public void setDailyActiveTime(Long dailyActiveTime) {
		this.dailyActiveTime = dailyActiveTime;
	}

	public void setFirstInTime(Long firstInTime){
		this.firstInTime = firstInTime;
	}

	public Long getFirstInTime(){
		return firstInTime;
	}

	public String getPersonalId(){
		return personalId;
	}

	public void setAge(Long age){
		this.age = age;
	}

	public Long getAge(){
		return age;
	}

	public Long getDailyActiveTime() {
		return dailyActiveTime;
	}

	public void setTotalActiveTime(Long totalActiveTime) {
		this.totalActiveTime = totalActiveTime;
	}
}
