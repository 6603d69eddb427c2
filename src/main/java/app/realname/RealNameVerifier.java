/*
 * Checks a name and ID number against a remote identity-authentication service and reports the
 * parsed outcome through a callback. verify starts a background thread that either builds a canned
 * reply (sandbox with a test account) or calls queryRemote, which reads the body via readStream.
 * The JSON is mapped onto Result, and respCode picks onSuccess or onFailure.
 */
package app.realname;

import android.text.TextUtils;

import com.common.android.utils.TLog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RealNameVerifier {
	/**
	 * Every field defaults to an empty string, so keys missing from the JSON reply read as ""
	 * rather than null.
	 */
	public static class Result{
		@SerializedName("name")
		public String name = "";
		@SerializedName("idNo")
		public String idNo = "";
		@SerializedName("respMessage")
		public String respMessage = "";
		@SerializedName("respCode")
		public String respCode = "";
		@SerializedName("province")
		public String province = "";
		@SerializedName("city")
		public String city = "";
		@SerializedName("county")
		public String county = "";
		@SerializedName("birthday")
		public String birthday = "";
		@SerializedName("sex")
		public String sex = "";
		@SerializedName("age")
		public String age = "";
	}

	public interface Callback {
		void onSuccess(Result result);
		void onFailure(Result result);
	}

	/**
	 * Returns the body only for HTTP 200 and an empty string otherwise; the caller treats that
	 * like a thrown IOException.
	 */
	private static String queryRemote(String appcode, String name, String idCard) throws IOException {
		String url = "https://idenauthen.market.alicloudapi.com/idenAuthentication?idNo=" + idCard + "&name=" + URLEncoder.encode(name, "UTF-8");
		URL realUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
		connection.setRequestProperty("Authorization", "APPCODE " + appcode);
		connection.setRequestProperty("Accept-Charset", "UTF-8");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		try {
			int respCode = connection.getResponseCode();
			if (respCode == 200) {
				return readStream(connection.getInputStream());
			}
			return "";
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns at once; the callback runs later on the new worker thread, not the caller's thread.
	 */
	public static void verify(final String appCode, final String name, final String personalId, final Callback callback){
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("idNo", personalId);
		headers.put("name", name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				// 沙箱环境下测试账号不请求接口，直接使用模拟的认证结果
				if (RealNameConfig.isSandbox() && IdValidator.isTestAccount(name, personalId)) {
					TLog.i("RealName", "Tester Info------->>:");
					result = buildTestResponse(name, personalId);
				} else {
					try {
						result = queryRemote(appCode, name, personalId);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				TLog.i("RealName", "result = " + result);
				if (!TextUtils.isEmpty(result)) {
					Result response = new Gson().fromJson(result, Result.class);
					// Only "0000" counts as a match; any other code, including the empty default
					// when respCode is absent, goes to onFailure.
					if ("0000".equals(response.respCode)) {
						if (callback != null)
							callback.onSuccess(response);
					} else {
						if (callback != null)
							callback.onFailure(response);
					}
				} else if (callback != null) {
					// Reached when result is null (IOException) or empty (non-200 status).
					Result response = new Result();
					response.respMessage = "网络请求失败";
					callback.onFailure(response);
				}
			}
		}).start();
	}

	/**
	 * Serialized to JSON so the canned reply passes through the same parsing and "0000" check as a
	 * real one; idCard is unused.
	 */
	private static String buildTestResponse(String name, String idCard){
		Result result = new Result();
		result.name = "张三";
		result.idNo = "510623199905064019";
		result.respMessage = "身份证信息匹配";
		result.respCode = "0000";
		result.province = "安徽省";
		result.city = "淮南市";
		result.county = "凤台县";
		result.birthday = "19990506";
		result.sex = "M";
		// Age is "20" only when the given name equals the canned name above, otherwise "10".
		result.age = "张三".equals(name) ? "20" : "10";
		return new Gson().toJson(result);
	}

	/**
	 * Lines are joined without separators because readLine drops terminators.
	 */
	private static String readStream(InputStream in) throws IOException {
		StringBuffer buffer = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(new String(line.getBytes(), "utf-8"));
			}
		}
		return buffer.toString();
	}


}
