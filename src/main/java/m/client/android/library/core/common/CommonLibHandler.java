/*
 * Process-wide singleton holding the network settings that update code reads: a map from server
 * name to its settings map, a flag for accepting self-signed certificates, one host name allowed
 * as an exception, and whether md5 checks run. The state lives as long as the process, so anything
 * that changes it must set it back.
 */
package m.client.android.library.core.common;

import java.util.HashMap;

public class CommonLibHandler {

	private static CommonLibHandler instance = null;

	/**
	 * 서버 이름 -> 해당 서버의 설정 (HashMap<String, Object>)
	 */
	public HashMap<String, Object> netConnInfos = new HashMap<String, Object>();

	public boolean g_bIsSelfCertificated = false;

	private String openSSLHostName = null;

	private boolean md5Validation = true;

	/**
	 * Created on first call; synchronized, so two threads cannot each create their own instance.
	 */
	public static synchronized CommonLibHandler getInstance() {
		if (instance == null) {
			instance = new CommonLibHandler();
		}
		return instance;
	}

	public String getOpenSSLHostName() {
		return openSSLHostName;
	}

	public void setOpenSSLHostName(String hostName) {
		openSSLHostName = hostName;
	}

	public boolean isOpenSSLHostName(String host) {
		// A null stored name matches nothing, and the match ignores case, so "LOCALHOST" matches a
		// stored "localhost".
		return openSSLHostName != null && openSSLHostName.equalsIgnoreCase(host);
	}

	public boolean getMd5Validation() {
		return md5Validation;
	}

	public void setMd5Validation(boolean value) {
		md5Validation = value;
	}

	/**
	 * 서버 설정에 앱이 넣어둔 "network_manager" 객체, 없으면 빈 Object (내부 모듈로 다운로드)
	 */
	public Object getNetworkManager(HashMap<String, Object> netInfo) {
		Object manager = (netInfo == null) ? null : netInfo.get("network_manager");
		// Never returns null: a null map, a missing key or a null value each give a new plain
		// Object.
		return (manager == null) ? new Object() : manager;
	}
}
