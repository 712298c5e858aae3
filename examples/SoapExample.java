/*
 * Runs a local order web service and calls it from the same process. main starts a JDK HttpServer
 * whose /order handler takes the request text out of the SOAP body, passes it to answer, and wraps
 * the reply in a new envelope. answer loads the order template through SSoapBase, copies each
 * request line into the response, sums the quantities into totalQty and sets code 0. The client
 * side fills orderNo and line records from the arguments, sends them to that URL and prints the
 * code, description, master fields and echoed lines. The server is stopped in finally whatever the
 * client outcome.
 */
import com.lannevex.soapcomm.SoapDetailNode;
import com.lannevex.soapcomm.SoapRecordNode;
import com.lannevex.soapcomm.SoapResponseClass;
import com.lannevex.soapcomm.client.CSoapBase;
import com.lannevex.soapcomm.server.SSoapBase;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;

/**
 * 示例：本机启动一个订单web服务(服务端SSoapBase)，再由客户端CSoapBase调用它
 * 用法：java -cp "target/classes:target/dependency/*" examples/SoapExample.java 订单号 sku:数量 ...
 */
public class SoapExample {

	/**
	 * 服务端：读取请求的订单，逐行回复sku和数量，并给出数量合计
	 */
	static String answer(String strRequest) throws Exception {
		SSoapBase objSoap = new SSoapBase();
		objSoap.LoadSoapXmlByDir("order", "examples/", strRequest);
		SoapResponseClass objResponse = objSoap.getObjResponse();
		SoapDetailNode objInLines = objSoap.getObjRequest().getDetailNodeByName("lines");
		SoapDetailNode objOutLines = objResponse.getDetailNodeByName("lines");
		int lTotal = 0;
		// Each incoming line becomes one new response record, so the response has as many lines as
		// the request.
		for (int i = 0; i < objInLines.getRecordLength(); i++) {
			SoapRecordNode objIn = objInLines.getRecordNodeByID(i);
			SoapRecordNode objOut = objOutLines.addRecord();
			objOut.setFieldValue("sku", objIn.getFieldValue("sku"));
			objOut.setFieldValue("qty", objIn.getFieldValue("qty"));
			// For lines P:2 and Q:3, lTotal ends at 5 and is sent as totalQty "5"; a qty that is
			// not an integer throws NumberFormatException, which the handler turns into HTTP 500.
			lTotal += Integer.parseInt(objIn.getFieldValue("qty"));
		}
		SoapRecordNode objMaster = objResponse.getMasterNode().getMasterRecord();
		objMaster.setFieldValue("orderNo", objSoap.getObjRequest().getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		objMaster.setFieldValue("totalQty", String.valueOf(lTotal));
		objResponse.setStrCode("0");
		objResponse.setStrDescription("accepted " + objInLines.getRecordLength() + " lines");
		return objSoap.getStrResponse();
	}

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from getAddress when
		// the client URL is built.
		HttpServer objServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		objServer.createContext("/order", ex -> {
			byte[] bOut;
			try {
				// The charset is taken from Content-Type by dropping everything up to "charset=";
				// with no such header getFirst returns null and the exchange ends with 500.
				String strCharset = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*charset=", "");
				// The request XML travels as the text of the request element, so it is read with
				// getText rather than as child elements.
				String strRequest = new SAXReader().read(new InputStreamReader(ex.getRequestBody(), strCharset))
						.selectSingleNode("//request").getText();
				Document doc = DocumentHelper.createDocument();
				doc.addElement("soapenv:Envelope", "http://schemas.xmlsoap.org/soap/envelope/")
						.addElement("soapenv:Body").addElement("response").setText(answer(strRequest));
				bOut = doc.asXML().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, bOut.length);
				ex.getResponseBody().write(bOut);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		objServer.start();
		try {
			CSoapBase objClient = new CSoapBase();
			objClient.LoadSoapXmlByDir("order", "examples/", "http://127.0.0.1:" + objServer.getAddress().getPort() + "/order");
			// With no arguments the order number is ORDER-1 and no lines are added; each later
			// argument is sku:qty, and qty defaults to 1 when there is no colon part.
			objClient.getObjRequest().getMasterNode().getMasterRecord().setFieldValue("orderNo", args.length > 0 ? args[0] : "ORDER-1");
			for (int i = 1; i < args.length; i++) {
				String[] strLine = args[i].split(":");
				SoapRecordNode objLine = objClient.getObjRequest().getDetailNodeByName("lines").addRecord();
				objLine.setFieldValue("sku", strLine[0]);
				objLine.setFieldValue("qty", strLine.length > 1 ? strLine[1] : "1");
			}
			System.out.println("request:\n" + objClient.getStrRequest());
			boolean bSucc = objClient.SendRequest();
			SoapResponseClass objResponse = objClient.getObjResponse();
			System.out.println("result: " + bSucc + "\ncode: " + objResponse.getStrCode());
			System.out.println("description: " + objResponse.getStrDescription());
			// On failure the code and description are still printed, but the master and line
			// fields are skipped.
			if (!bSucc) {
				return;
			}
			SoapRecordNode objMaster = objResponse.getMasterNode().getMasterRecord();
			System.out.println("orderNo: " + objMaster.getFieldValue("orderNo") + ", totalQty: " + objMaster.getFieldValue("totalQty"));
			SoapDetailNode objLines = objResponse.getDetailNodeByName("lines");
			for (int i = 0; i < objLines.getRecordLength(); i++) {
				System.out.println("line " + (i + 1) + ": " + objLines.getRecordNodeByID(i).getFieldValue("sku") + " x "
						+ objLines.getRecordNodeByID(i).getFieldValue("qty"));
			}
		} finally {
			objServer.stop(0);
		}
	}
}
