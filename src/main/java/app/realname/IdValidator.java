/*
 * Accepts a non-empty name with the sandbox test ID, or with an 18-character ID whose weighted
 * check digit matches and whose birth date is real and not in the future.
 */
package app.realname;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Desc     : 实名信息校验：18位居民身份证号（GB 11643 校验码 + 真实出生日期）与沙箱测试身份
 */
public class IdValidator {
	// 沙箱测试身份证号（RealNameVerifier.buildTestResponse 的应答），姓名"张三"为成年，其他姓名为未成年
	private static final String TEST_PERSONAL_ID = "510623199905064019";
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CODES = "10X98765432";

	public static boolean isValid(String name, String personalId) {
		// An empty name rejects even the test ID.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(personalId)) return false;
		if (isTestAccount(name, personalId)) return true;
		try {
			return isValidPersonalId(personalId);
		} catch (ParseException e) {
			return false;
		}
	}

	public static boolean isValidPersonalId(String personalId) throws ParseException {
		// Only an uppercase X is accepted as the last character.
		if (personalId == null || !personalId.matches("\\d{17}[\\dX]")) return false;
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (personalId.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted sum of the first 17 digits mod 11 indexes CHECK_CODES: remainder 0 expects
		// '1', and remainder 2 expects 'X'.
		if (CHECK_CODES.charAt(sum % 11) != personalId.charAt(17)) return false;
		String birthday = personalId.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Date date = format.parse(birthday);
		// Lenient parsing rolls 19990230 over to 1999-03-02, which formats as 19990302; the
		// mismatch rejects such dates.
		return birthday.equals(format.format(date)) && !date.after(new Date());
	}

	public static boolean isTestAccount(String name, String personalId) {
		return !TextUtils.isEmpty(name) && TEST_PERSONAL_ID.equals(personalId);
	}
}
