/*
 * Tests CSoapBase against real local servers. start registers three contexts on a JDK HttpServer
 * or HttpsServer bound to a free loopback port and returns the base URL, and stop shuts that
 * server down after each test. /order answers through SSoapBase with the same order templates,
 * echoing orderNo and putting the request's comVersion field in the description so the client can
 * check both; /err and /fault cover failure codes. The HTTPS test checks that a key store given to
 * the client makes the self-signed certificate trusted, while access by IP and the default trust
 * store both fail.
 */
package com.lannevex.soapcomm.client;

import static org.junit.Assert.*;

import com.lannevex.soapcomm.SoapDetailNode;
import com.lannevex.soapcomm.SoapResponseClass;
import com.lannevex.soapcomm.server.SSoapBase;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.junit.After;
import org.junit.Test;

public class CSoapBaseTest {

	private HttpServer objServer;

	/**
	 * 启动测试服务：/order 按请求头的字符集读取请求，经 SSoapBase 按请求内容回复；/err 返回 HTTP 500，/fault 另带fault内容
	 */
	private String start(HttpServer pServer, String strScheme) {
		// The server is kept in a field so the @After method can stop it even when an assertion
		// fails.
		objServer = pServer;
		objServer.createContext("/order", ex -> {
			try {
				String strReq = new SAXReader().read(new InputStreamReader(ex.getRequestBody(),
						ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*charset=", ""))).selectSingleNode("//request").getText();
				SSoapBase objSoap = new SSoapBase();
				objSoap.LoadSoapXmlByDir("order", "examples/", strReq);
				objSoap.getObjResponse().setStrCode("0");
				objSoap.getObjResponse().setStrDescription(
						objSoap.getObjRequest().getAccessNode().getFieldValue("comVersion"));
				objSoap.getObjResponse().getMasterNode().getMasterRecord().setFieldValue("orderNo",
						objSoap.getObjRequest().getMasterNode().getMasterRecord().getFieldValue("orderNo"));
				org.dom4j.Document doc = DocumentHelper.createDocument();
				// This envelope is written without any namespace, and the passing tests show the
				// client reads the response from it all the same.
				doc.addElement("Envelope").addElement("Body").addElement("response").setText(objSoap.getStrResponse());
				byte[] bOut = doc.asXML().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, bOut.length);
				ex.getResponseBody().write(bOut);
			} catch (Exception e) {
				// Any parse or template failure becomes a 500 with no body, which failedCalls
				// shows the client reports as code -500.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		objServer.createContext("/err", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		objServer.createContext("/fault", ex -> {
			// The fault body is sent with status 500, so the client has to take faultcode and
			// faultstring from an error response; failedCalls expects E42 and "bad order".
			byte[] bOut = "<Envelope><Body><Fault><faultcode>E42</faultcode><faultstring>bad order</faultstring></Fault></Body></Envelope>".getBytes();
			ex.sendResponseHeaders(500, bOut.length);
			ex.getResponseBody().write(bOut);
			ex.close();
		});
		objServer.start();
		return strScheme + "://127.0.0.1:" + objServer.getAddress().getPort();
	}

	@After
	public void stop() {
		if (objServer != null) {
			objServer.stop(0);
		}
	}

	/** 连续发送两次不同主记录的请求，返回各自的结果 */
	private void sendTwice(CSoapBase objClient) throws Exception {
		// Two sends on one client check that the second request carries the new orderNo and that
		// the second response replaces the first.
		for (String strOrderNo : new String[] { "订单1", "订单2" }) {
			objClient.getObjRequest().getMasterNode().getMasterRecord().setFieldValue("orderNo", strOrderNo);
			assertTrue(objClient.SendRequest());
			SoapResponseClass objResponse = objClient.getObjResponse();
			assertEquals("0", objResponse.getStrCode());
			// The server copies comVersion into the description, so this checks that the client
			// sent gStrJarVersion as that field.
			assertEquals(CSoapBase.gStrJarVersion, objResponse.getStrDescription());
			assertEquals(strOrderNo, objResponse.getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		}
	}

	@Test
	public void callOverHttp() throws Exception {
		String strUrl = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		CSoapBase objClient = new CSoapBase();
		assertTrue(objClient.LoadSoapXmlByDir("order", "examples/", strUrl + "/order"));
		// The headers are copied into a new map before Content-Type is added; the server reads the
		// request charset from this header.
		Map<String, String> mapHeads = new HashMap<String, String>(objClient.getgMapHeads());
		mapHeads.put("Content-Type", "text/xml;charset=UTF-8");
		objClient.setgMapHeads(mapHeads);
		objClient.setTimeOut(5000);
		SoapDetailNode objLines = objClient.getObjRequest().getDetailNodeByName("lines");
		objLines.addRecord().setFieldValue("sku", "S1");
		assertTrue(objClient.getStrRequest().contains("value=\"S1\""));
		sendTwice(objClient);
	}

	@Test
	public void failedCalls() throws Exception {
		String strUrl = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		CSoapBase objClient = new CSoapBase();
		objClient.LoadSoapXmlByDir("order", "examples/", strUrl + "/err");
		assertFalse(objClient.SendRequest());
		assertEquals("-500", objClient.getObjResponse().getStrCode());
		objClient.LoadSoapXmlByDir("order", "examples/", strUrl + "/fault");
		assertFalse(objClient.SendRequest());
		assertEquals("E42", objClient.getObjResponse().getStrCode());
		assertEquals("bad order", objClient.getObjResponse().getStrDescription());
		int port;
		// Binding and then closing a socket gives a port with nothing listening, so the connection
		// fails and the client reports code "0-".
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		objClient.LoadSoapXmlByDir("order", "examples/", "http://127.0.0.1:" + port + "/order");
		assertFalse(objClient.SendRequest());
		assertEquals("0-", objClient.getObjResponse().getStrCode());
	}

	@Test
	public void callOverHttps() throws Exception {
		byte[] bStore = Files.readAllBytes(Paths.get("src/test/resources/localhost.p12"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(bStore), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the JDK defaults; the server only
		// needs its key managers.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer objHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		objHttps.setHttpsConfigurator(new HttpsConfigurator(ctx));
		String strUrl = start(objHttps, "https") + "/order";

		CSoapBase objClient = new CSoapBase();
		// The same key store that holds the server's key is given to the client, so the
		// self-signed certificate is trusted when the host is localhost.
		objClient.LoadSoapXmlByDir("order", "examples/", strUrl.replace("127.0.0.1", "localhost"));
		objClient.setKeyStoreIn(new ByteArrayInputStream(bStore));
		objClient.setKeyStorePassword("changeit");
		sendTwice(objClient);

		// 证书为localhost所发，按IP访问时主机名不符
		objClient.LoadSoapXmlByDir("order", "examples/", strUrl);
		assertFalse(objClient.SendRequest());
		// 未设置证书库时使用JDK默认证书库，不信任自签名证书
		objClient.LoadSoapXmlByDir("order", "examples/", strUrl.replace("127.0.0.1", "localhost"));
		objClient.setKeyStoreIn(null);
		assertFalse(objClient.SendRequest());
	}
}
