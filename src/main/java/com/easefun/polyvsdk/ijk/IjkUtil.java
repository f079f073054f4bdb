/*
 * Checks whether a downloaded video can be played from local storage, builds the URIs used to play
 * it, and sends playback statistics. validateM3U8Video runs a fixed chain of checks on the HLS
 * playlist, its segment files and its key file, with getTSFileList turning playlist entries into
 * local paths under the SDK download directory. validateMP4Video needs only one existence check.
 * The two stat methods sign their parameters and pass a GET URL to sendHttpRequest.
 */
package com.easefun.polyvsdk.ijk;

import android.net.Uri;
import android.util.Log;

import com.easefun.polyvsdk.PolyvQOSAnalytics;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.SDKUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class IjkUtil {
	private static final String TAG = "IjkUtil";
	
	/**
	 * 验证本地M3U8视频的完整性
	 *
	 * @param pvid              本地文件名使用的视频id
	 * @param bitRate           清晰度
	 * @param pid               账号ID
	 * @param vid               视频vid
	 * @param qosAnalyticsParam 上报视频播放时的业务上下文信息
	 *
	 * @return <b>错误码</b>
	 * <br>1  验证通过
	 * <br>2  SDK下载目录不存在或本地M3U8文件不存在
	 * <br>3  本地M3U8文件为空
	 * <br>4  本地M3U8文件没有发现ts列表
	 * <br>5  本地M3U8文件的ts列表文件检查失败
	 * <br>6  本地M3U8文件key文件检查失败
	 */
	static int validateM3U8Video(String pvid, int bitRate, String pid, String vid,
								 String qosAnalyticsParam) {
		// Starts at 2 so both early exits, no download directory or no playlist file, return the
		// same code without sending a QOS report.
		int result = 2; //file not found
		if (PolyvSDKClient.getInstance().getDownloadDir() == null) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		// The playlist path is <downloadDir>/<pvid>_<bitRate>.m3u8, e.g. pvid "abc" with bitRate 2
		// gives abc_2.m3u8; sb keeps this path, which the empty-content report below sends as its
		// detail.
		sb.append(PolyvSDKClient.getInstance().getDownloadDir().getAbsolutePath()).append(File.separator)
			.append(pvid).append("_").append(bitRate).append(".m3u8");
		File m3u8File = new File(sb.toString());
		if (!m3u8File.exists()) {
			return result;
		}
		//m3u8文件已下载
		String m3u8FileContent = SDKUtil.getFile2String(m3u8File);
		// Each failure returns at once, so only the first problem is reported, in this order:
		// empty content (3), no segments (4), a missing segment (5), a missing key (6).
		if (SDKUtil.isEmpty(m3u8FileContent)) {
			result = 3; //file empty
			//发送给QOS服务器
			PolyvQOSAnalytics.error(pid, vid, "LOCAL_M3U8_FILE_CONTENT_EMPTY", "", "", "", "", qosAnalyticsParam, sb.toString());
			return result;
		}
		List<String> tsList = getTSFileList(m3u8FileContent);
		if (tsList.size() == 0) {
			result = 4; //m3u8:no file
			//发送给QOS服务器
			PolyvQOSAnalytics.error(pid, vid, "LOCAL_M3U8_TS_LIST_EMPTY", "", "", "", "", qosAnalyticsParam, m3u8FileContent);
			return result;
		}
		//发现有file，检验file是否存在
		for (String fileName : tsList) {
			File file = new File(fileName);
			if (!file.exists()) {
				result = 5; //ts file not found
				//发送给QOS服务器
				PolyvQOSAnalytics.error(pid, vid, "LOCAL_M3U8_TS_FILE_NOT_FOUND", "", "", "", "", qosAnalyticsParam, fileName);
				return result;
			}
		}
		//判断key file是否存在
		sb.delete(0, sb.length());
		sb.append(PolyvSDKClient.getInstance().getDownloadDir().getAbsolutePath()).append(File.separator)
			.append(pvid).append("_").append(bitRate).append(".key");
		File keyFile = new File(sb.toString());
		if (!keyFile.exists()) {
			result = 6; //key file not found
			//发送给QOS服务器
			PolyvQOSAnalytics.error(pid, vid, "LOCAL_M3U8_KEY_FILE_NOT_FOUND", "", "", "", "", qosAnalyticsParam, sb.toString());
		} else {
			result = 1; //file ok
		}
		return result;
	}
	
	/**
	 * Each match runs from a slash to the last "ts" on the same line, because the dot does not
	 * cross newlines and the match is greedy; it becomes <downloadDir>/<vid>/<match>, where vid is
	 * what SDKUtil.getVpidFromTsUrl takes from the match. No match yields an empty list.
	 * getDownloadDir is not null-checked here, so callers must check it first, as
	 * validateM3U8Video does.
	 */
	private static List<String> getTSFileList(String m3u8data) {
		Pattern p = Pattern.compile("/.*ts");
		Matcher m = p.matcher(m3u8data);
		List<String> multimedias = new ArrayList<String>();
		PolyvSDKClient instance = PolyvSDKClient.getInstance();
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String tsUrl = m.group();
			String vid = SDKUtil.getVpidFromTsUrl(tsUrl);
			sb.delete(0, sb.length());
			sb.append(instance.getDownloadDir().getAbsolutePath()).append(File.separator)
				.append(vid).append(File.separator).append(tsUrl);
			multimedias.add(sb.toString());
		}
		return multimedias;
	}
	
	/**
	 * 验证本地MP4视频是否存在
	 *
	 * @param vid     视频vid
	 * @param bitrate 清晰度
	 *
	 * @return File null: 不存在 非null: 存在
	 */
	static File validateMP4Video(String vid, int bitrate) {
		// Null is returned both when no download directory is set and when
		// <downloadDir>/<vid>_<bitrate>.mp4 does not exist.
		File result = null;
		if (PolyvSDKClient.getInstance().getDownloadDir() == null) {
			return result;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(PolyvSDKClient.getInstance().getDownloadDir().getAbsolutePath()).append(File.separator)
			.append(vid).append("_").append(bitrate).append(".mp4");
		File file = new File(sb.toString());
		if (file.exists()) {
			result = file;
		}
		return result;
	}
	
	/**
	 * 获得本地视频服务器m3u8文件地址
	 *
	 * @param vid     视频vid
	 * @param bitRate 清晰度
	 *
	 * @return URL
	 */
	static Uri getLocalM3U8Uri(String vid, int bitRate) {
		// The timestamp and its signature from the SDK client go into the query, so each call
		// yields a different URI for the same video.
		String ts = String.valueOf(System.currentTimeMillis());
		String sign = PolyvSDKClient.getInstance().getSign(ts, vid);
		StringBuilder sb = new StringBuilder();
		// Targets the loopback host on the port the SDK client reports, asking for
		// <vid>_<bitRate>.m3u8 under /hls/.
		sb.append("http://127.0.0.1:").append(PolyvSDKClient.getInstance().getPort())
			.append("/hls/");
		sb.append(vid).append("_").append(bitRate).append(".m3u8?ts=")
			.append(ts).append("&sign=").append(sign);
		return Uri.parse(sb.toString());
	}
	
	/**
	 * 获得本地MP4文件的uri
	 *
	 * @param file 文件对象
	 *
	 * @return URI
	 */
	static Uri getLocalMP4Uri(File file) {
		// Parses the bare absolute path, so the resulting Uri has no scheme.
		return Uri.parse(file.getAbsolutePath());
	}
	
	//statistic
	static void statDemand(String pid, String vid, long flow, int pd,
						   int sd, int cts, int duration) {
		String ts = String.valueOf(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		// The signature input is a fixed prefix then pid, vid, flow and duration with no
		// separators; e.g. pid "p", vid "v", flow 10 and duration 5 give the prefix plus "pv105".
		sb.append("rtas.net").append(pid).append(vid).append(flow)
			.append(duration);
		String sign = SDKUtil.MD5(sb.toString());
		sb.delete(0, sb.length());
		// session_id and param1 to param4 are sent empty; the SDK name string follows "&param5="
		// directly, so it becomes param5's value.
		sb.append("http://prtas.videocc.net/v1/view").append("?pid=")
			.append(pid).append("&uid=")
			.append(PolyvSDKClient.getInstance().getUserId())
			.append("&vid=").append(vid).append("&flow=").append(flow)
			.append("&pd=").append(pd).append("&sd=").append(sd)
			.append("&ts=").append(ts).append("&sign=").append(sign)
			.append("&session_id=").append("&param1=").append("&param2=")
			.append("&param3=").append("&param4=").append("&param5=")
			.append("polyv-android-sdk").append("&cts=").append(cts)
			.append("&duration=").append(duration);
		sendHttpRequest(sb.toString());
	}
	
	static void statLive(String pid, String userId, String channelId, long flow, int pd,
						 int sd) {
		String ts = String.valueOf(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		// The live signature covers pid, channelId, flow and pd instead, and the uid comes from
		// the argument rather than from the SDK client.
		sb.append("rtas.net").append(pid).append(channelId).append(flow).append(pd);
		String sign = SDKUtil.MD5(sb.toString());
		sb.delete(0, sb.length());
		sb.append("http://rtas.videocc.net/v1/view").append("?pid=").append(pid).append("&uid=").append(userId).append("&cid=")
			.append(channelId).append("&flow=").append(flow).append("&pd=").append(pd).append("&sd=").append(sd).append("&ts=")
			.append(ts).append("&sign=").append(sign).append("&session_id=").append("&param1=").append("&param2=").append("&param3=")
			.append("&param4=").append("&param5=").append("polyv_liveplayer_android_sdk");
		sendHttpRequest(sb.toString());
	}
	
	/**
	 * Sends a GET on the calling thread and only logs the response code; the body is never read.
	 * Only a 30-second connect timeout is set, and URL or I/O failures are logged and swallowed,
	 * so callers never see them.
	 */
	private static void sendHttpRequest(String urlStr) {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", "polyv-android-sdk");
			conn.connect();
			int responseCode = conn.getResponseCode();
			Log.d(TAG, urlStr + " responseCode = " + responseCode);
			conn.disconnect();
			// no need to handle these data
		} catch (MalformedURLException e) {
			Log.e(TAG, SDKUtil.getExceptionFullMessage(e, -1));
		} catch (IOException e) {
			Log.e(TAG, SDKUtil.getExceptionFullMessage(e, -1));
		}
	}
	
}
