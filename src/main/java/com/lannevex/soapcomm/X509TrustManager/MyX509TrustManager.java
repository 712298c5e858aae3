/*
 * Wraps the X509TrustManager that the platform TrustManagerFactory produces, built either from a
 * key store read from a stream or, when the stream is null, from the default trust store, and
 * forwards every certificate check to it. A nested HostnameVerifier returns true for every host
 * name.
 */
package com.lannevex.soapcomm.X509TrustManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https证书信任管理类 未设置证书库时使用JDK默认证书库，设置证书库后只信任证书库认可的证书链
 * 
 */
public class MyX509TrustManager implements X509TrustManager {

	private X509TrustManager objTrustManager = null; // 证书库对应的信任管理类

	/**
	 * 构造函数
	 * 
	 * @param keyStoreIn
	 *            证书库输入流，为null时使用JDK默认证书库；支持mark/reset时读取后复位，以便再次使用
	 * @param keyStorePassword
	 *            证书库密码，可为null
	 * @throws Exception
	 */
	public MyX509TrustManager(InputStream keyStoreIn, String keyStorePassword)
			throws Exception {
		KeyStore ks = null;
		if (keyStoreIn != null) {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			if (keyStoreIn.markSupported()) {
				// Marking with the largest read limit lets reset rewind the whole stream after
				// loading, so the same stream can be loaded again by a later instance; streams
				// without mark support are left consumed.
				keyStoreIn.mark(Integer.MAX_VALUE);
			}
			try {
				ks.load(keyStoreIn, keyStorePassword == null ? null
						: keyStorePassword.toCharArray());
			} finally {
				if (keyStoreIn.markSupported()) {
					keyStoreIn.reset();
				}
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the default trust store.
		tmf.init(ks);
		// Only the first X509TrustManager is kept; if the factory returns none, the field stays
		// null.
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				objTrustManager = (X509TrustManager) tm;
				break;
			}
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		objTrustManager.checkClientTrusted(chain, authType);
	}

	/**
	 * 校验服务端证书链
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		objTrustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return objTrustManager.getAcceptedIssuers();
	}

	/**
	 * 信任任何主机名的校验类
	 */
	public static class TrustAnyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
