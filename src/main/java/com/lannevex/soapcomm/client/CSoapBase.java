/*
 * Builds a SOAP envelope around request XML produced by SoapRequestClass, POSTs it over HTTP or
 * HTTPS, and parses the reply into a SoapResponseClass. Callers first call one of the LoadSoapXml*
 * methods, which set the function name and request object and then call LoadSoapURL to build the
 * envelope and target URL. They then fill fields through getObjRequest and call SendRequest.
 * IniSoapData copies the request XML into the envelope's request node before each send. The raw
 * reply stays in strResponse, and IniResponse parses it into objResponse.
 */
package com.lannevex.soapcomm.client;

import com.lannevex.soapcomm.SoapRequestClass;
import com.lannevex.soapcomm.SoapResponseClass;
import com.lannevex.soapcomm.X509TrustManager.MyX509TrustManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * InBox客户端SOAP协议基类 本类通过加载配置的soapclient.xml文件或者xml字符串进行对应功能的SOAP协议请求及返回解析
 * 
 * 
 */
public class CSoapBase {

	// 版本号
	public static final String gStrJarVersion = "JAR1.0.7";

	/**
	 * Milliseconds, used as both the connect and the read timeout; 10 * 1000 gives 10 seconds.
	 */
	private int timeOut = 10 * 1000; // 超时时间

	private String gStrUriNS = "http://impl.ws.com/";
	/**
	 * Format template: %1$s is the namespace and %2$s the function name, used for both the opening
	 * and closing tag, e.g. function "Query" yields <ns:Query><request></request></ns:Query>.
	 */
	private String gStrSoapHead = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"%1$s\"><soapenv:Header/><soapenv:Body><ns:%2$s><request></request></ns:%2$s></soapenv:Body></soapenv:Envelope>";
	/**
	 * Filled by the constructor and sent as request properties on every call; the charset in
	 * Content-Type also selects how the request body is encoded.
	 */
	private Map<String, String> gMapHeads = new HashMap<String, String>(); // 请求头设置

	private URL URLHttpName = null; // 链接地址
	private String strSoapHead = "";
	private String strFormData = "";
	private String strResponse = "";

	/**
	 * Root of the parsed envelope; its request node is rewritten by IniSoapData before each send.
	 */
	private Element objSoap = null; // soap配置文档管理类
	private SoapRequestClass objRequest = null; // soap请求数据xml解析管理类
	private SoapResponseClass objResponse = null; // soap返回数据xml解析管理类

	private String strFuncName = "";

	/**
	 * Passed with the password to MyX509TrustManager, and only when the URL scheme is https.
	 */
	private InputStream keyStoreIn = null;
	private String keyStorePassword = null;

	/**
	 * 获取请求数据赋值类
	 * 
	 * @return
	 */
	public SoapRequestClass getObjRequest() {
		return objRequest;
	}

	/**
	 * 设置请求数据赋值类
	 * 
	 * @param objRequest
	 */
	public void setObjRequest(SoapRequestClass objRequest) {
		this.objRequest = objRequest;
	}

	/**
	 * 获取返回数据赋值类
	 * 
	 * @return
	 */
	public SoapResponseClass getObjResponse() {
		return objResponse;
	}

	/**
	 * 获取请求数据xml字符串
	 * 
	 * @return
	 */
	public String getStrRequest() {
		// Has a side effect: refreshes the envelope's request node; returns "" if no Load method
		// has succeeded yet.
		if (IniSoapData()) {
			return objRequest.getStrXML();
		}
		return "";
	}

	/**
	 * 获取返回数据xml字符串
	 * 
	 * @return
	 */
	public String getStrResponse() {
		return strResponse;
	}

	/**
	 * soap协议对应名称
	 * 
	 * @return
	 */
	public String getStrFuncName() {
		return strFuncName;
	}

	/**
	 * 构造函数
	 */
	public CSoapBase() {
		gMapHeads.put("Content-Type", "text/xml;charset=GB2312");
		gMapHeads.put("Accept", "text/xml");
		gMapHeads.put("Connection", "close");
	}

	/**
	 * 获取请求头信息
	 * 
	 * @return
	 */
	public Map<String, String> getgMapHeads() {
		return gMapHeads;
	}

	/**
	 * 设置请求头信息
	 * 
	 * @param gMapHeads
	 */
	public void setgMapHeads(Map<String, String> gMapHeads) {
		this.gMapHeads = gMapHeads;
	}

	/**
	 * 加载对应的soapclient.xml获取soap请求头
	 * 
	 * @param pFuncName
	 *            webservice协议名
	 * @param pStrXmlDir
	 *            相对于包根目录的路径，读取其中{pFuncName}.xml文件，通过DOM4j文档对象读取
	 * @param pUrl
	 *            webservice的访问地址
	 * @return true: 加载成功，false: 加载失败
	 * @throws Exception
	 */
	public boolean LoadSoapXmlByDir(String pFuncName, String pStrXmlDir,
			String pUrl) throws Exception {
		// Must be set before LoadSoapURL, which formats this field into the envelope element name.
		strFuncName = pFuncName;
		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByDir(pFuncName, pStrXmlDir);
		return LoadSoapURL(pUrl, gStrUriNS);
	}

	/**
	 * 加载对应的soapclient.xml获取soap请求头
	 * 
	 * @param pFuncName
	 *            webservice协议名
	 * @param pStrXmlPath
	 *            本地磁盘xml文件路径，绝对路径(D:\xml\183.xml)或相对路径(../../xml/183.xml)
	 * @param pUrl
	 *            webservice的访问地址
	 * @return true: 加载成功，false: 加载失败
	 * @throws Exception
	 */
	public boolean LoadSoapXmlByPath(String pFuncName, String pStrXmlPath,
			String pUrl) throws Exception {
		strFuncName = pFuncName;
		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByPath(pFuncName, pStrXmlPath);
		return LoadSoapURL(pUrl, gStrUriNS);
	}

	/**
	 * 加载对应的soapclient.xml获取soap请求头
	 * 
	 * @param pFuncName
	 *            webservice协议名
	 * @param pStrXml
	 *            对应的soapclient.xml字符串
	 * @param pUrl
	 *            webservice的访问地址
	 * @return
	 * @throws Exception
	 */
	public boolean LoadSoapXml(String pFuncName, String pStrXml, String pUrl)
			throws Exception {
		strFuncName = pFuncName;
		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXml(pFuncName, pStrXml);
		return LoadSoapURL(pUrl, gStrUriNS);
	}

	/**
	 * 通过pUrl和pNsName构建固定的soap请求头
	 * 
	 * @param pUrl
	 * @param pNsName
	 * @return
	 */
	public boolean LoadSoapURL(String pUrl, String pNsName) {
		SAXReader reader = new SAXReader();
		reader.setEncoding(Charset.defaultCharset().name());
		Document doc = null;
		// Uses the strFuncName field, not a parameter, so a Load method must run first.
		this.strSoapHead = String.format(gStrSoapHead, pNsName, strFuncName);
		try {
			// getBytes() uses the platform charset, matching the reader encoding set above.
			doc = reader.read(new ByteArrayInputStream(strSoapHead.getBytes()));
			objSoap = doc.getRootElement();
			// Parsed after the envelope, so a malformed URL returns false while objSoap is already
			// set.
			URLHttpName = new URL(pUrl); // 根据url获取链接对象
			return true;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return false;
	}

	/**
	 * 向webservice接口发送请求设置的数据，执行完会自动把返回数据解析到objResponse中
	 * 
	 * @return true:成功，false：失败
	 * @throws DocumentException
	 */
	public boolean SendRequest() throws DocumentException {
		// Cleared first so that if IniSoapData fails, getObjResponse returns null instead of a
		// stale reply.
		objResponse = null;
		if (IniSoapData()) {
			// dom4j escapes the request XML held as text inside the request element when it
			// serializes.
			return SendRequestStr(objSoap.asXML());
		}
		return false;
	}

	/**
	 * 向webservice接口发送请求数据，执行完会自动把返回数据解析到objResponse中
	 * 
	 * @param pStrRequest
	 *            xml请求字符串
	 * @return
	 * @throws DocumentException
	 */
	public boolean SendRequestStr(String pStrRequest) throws DocumentException {
		StringBuffer strSentence = new StringBuffer();
		HttpURLConnection con = null;
		boolean bSucc = false;
		int dwStatus = 0;
		strFormData = pStrRequest;
		strResponse = "";
		try {
			con = (HttpURLConnection) URLHttpName.openConnection();
			// Only https URLs get the custom SSL context and trust manager.
			if (URLHttpName.getProtocol().equalsIgnoreCase("https")) {
				TrustManager[] tm = { new MyX509TrustManager(keyStoreIn,
						keyStorePassword) };
				SSLContext sslContext = SSLContext.getInstance("SSL",
						"SunJSSE");
				sslContext.init(null, tm, new SecureRandom());
				SSLSocketFactory ssf = sslContext.getSocketFactory();
				((HttpsURLConnection) con).setSSLSocketFactory(ssf);
				((HttpsURLConnection) con).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()); // 校验证书与主机名相符
			}
			con.setRequestMethod("POST");
			con.setDoOutput(true); // 是否输出参数
			con.setDoInput(true);
			con.setUseCaches(false); // 设置是否使用缓存
			con.setConnectTimeout(timeOut);
			con.setReadTimeout(timeOut);
			for (Map.Entry<String, String> ee : gMapHeads.entrySet()) {
				con.setRequestProperty(ee.getKey(), ee.getValue());
			}
			// 按请求头Content-Type声明的字符集编码请求内容，未声明时用平台字符集
			Matcher lCharset = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(String.valueOf(gMapHeads.get("Content-Type")));
			con.getOutputStream().write(lCharset.find() ? strFormData.getBytes(lCharset.group(1)) : strFormData.getBytes());
			con.getOutputStream().flush();
			con.getOutputStream().close();
			// Only codes 200 through 299 count as success; a 500 still has its body read below.
			dwStatus = con.getResponseCode();
			if (dwStatus >= HttpURLConnection.HTTP_OK
					&& dwStatus < HttpURLConnection.HTTP_MULT_CHOICE) {
				bSucc = true;
			}
		} catch (Exception e) {
		}
		try {
			// getErrorStream is used when the server sent an error body, otherwise the normal
			// stream; lines are joined without separators.
			InputStream lIn = con.getErrorStream(); // 错误状态时读取服务端返回的fault内容
			BufferedReader br = new BufferedReader(new InputStreamReader(
					lIn == null ? con.getInputStream() : lIn));
			String temp = null;
			while ((temp = br.readLine()) != null) {
				strSentence.append(temp);
			}
			br.close();
		} catch (Exception ee) {
			// Fallback fault XML: the faultcode is the negated status, e.g. 500 becomes -500, or 0
			// when no status was read. The exception text is escaped so the XML still parses.
			strSentence.append("<soap><faultcode>");
			strSentence.append(-dwStatus);
			strSentence.append("</faultcode><faultstring>请求webservice时出错:"
					+ ee.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</faultstring></soap>");
			bSucc = false;
		} finally {
			if (null != con) {
				con.disconnect();
			}
		}
		// An empty body is replaced with a generic fault, so IniResponse always has text to parse.
		if (strSentence.toString().isEmpty()) {
			strSentence
					.append("<soap><faultcode>ERROR</faultcode><faultstring>未知错误</faultstring></soap>");
		}
		strResponse = strSentence.toString();
		// IniResponse runs before the status check, so objResponse is loaded even when the call
		// returns false and callers can inspect the fault.
		if (IniResponse() && bSucc) {
			return true;
		}
		return false;
	}

	/**
	 * 初始化对应数据
	 * 
	 * @return
	 */
	private Boolean IniSoapData() {
		if (objSoap == null || objRequest == null) {
			return false;
		}
		// Stamps the library version into the comVersion field each time the envelope is rebuilt.
		objRequest.getAccessNode().setFieldValue("comVersion", gStrJarVersion);
		// setText replaces the previous content, so repeated calls do not accumulate request data.
		objSoap.selectSingleNode("//request").setText(objRequest.getStrXML());
		return true;
	}

	/**
	 * 解析返回对应的数据
	 * 
	 * @return
	 * @throws DocumentException
	 */
	private boolean IniResponse() throws DocumentException {
		// A new response object for each send, so results from an earlier call are not mixed in.
		objResponse = new SoapResponseClass();
		if (strResponse.isEmpty() || objResponse == null) {
			return false;
		}
		return objResponse.LoadData(strResponse);
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public InputStream getKeyStoreIn() {
		return keyStoreIn;
	}

	public void setKeyStoreIn(InputStream keyStoreIn) {
		this.keyStoreIn = keyStoreIn;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

}
