/*
 * Exercises the request and response template classes against the order templates in the examples
 * directory. The tests cover building XML from a loaded template, reading XML back with and
 * without a template, the code and description of responses, the server-side SSoapBase round trip,
 * and faults and malformed input. The request helper produces the request XML that most tests feed
 * back into LoadData, and envelope wraps a body in a SOAP envelope as a remote server would.
 */
package com.lannevex.soapcomm;

import static org.junit.Assert.*;

import com.lannevex.soapcomm.server.SSoapBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.dom4j.DocumentException;
import org.junit.Test;

public class SoapTemplateTest {

	static final String DIR = "examples/";

	/**
	 * Builds request XML from the order template with user bob, the given order number and one
	 * lines record per sku, so tests can load realistic input.
	 */
	static String request(String strOrderNo, String... pSkus) throws Exception {
		SoapRequestClass objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByDir("order", DIR);
		objRequest.getAccessNode().setFieldValue("user", "bob");
		objRequest.getMasterNode().getMasterRecord().setFieldValue("orderNo", strOrderNo);
		for (String strSku : pSkus) {
			objRequest.getDetailNodeByName("lines").addRecord().setFieldValue("sku", strSku);
		}
		return objRequest.getStrXML();
	}

	static String envelope(String strBody) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ strBody + "</soapenv:Body></soapenv:Envelope>";
	}

	@Test
	public void buildRequest() throws Exception {
		SoapRequestClass objRequest = new SoapRequestClass();
		assertTrue(objRequest.LoadSoapXmlByDir("order", DIR));
		objRequest.getAccessNode().setFieldValue("user", "bob");
		objRequest.getMasterNode().getMasterRecord().setFieldValue("orderNo", "A1");
		SoapDetailNode objLines = objRequest.getDetailNodeByID(0);
		objLines.addRecord().setFieldValue("sku", "X");
		objLines.addRecord().setFieldValue("sku", "Y");
		objLines.addRecord().setFieldValue("sku", "Z");
		// Removing index 1 drops Y, leaving X and Z in their original order.
		objLines.removeRecordAt(1);
		String str = objRequest.getStrXML();
		assertTrue(str.contains("name=\"user\" value=\"bob\""));
		assertTrue(str.contains("name=\"orderNo\" value=\"A1\""));
		assertTrue(str.contains("value=\"X\"") && str.contains("value=\"Z\"") && !str.contains("value=\"Y\""));
		// This holds only when the XML contains exactly four record tags, two of them the
		// remaining lines: four occurrences split into five parts, and 5 minus 3 is 2.
		assertEquals(2, str.split("<record>").length - 3);
	}

	@Test
	public void readRequestIntoTemplate() throws Exception {
		SoapRequestClass objRequest = new SoapRequestClass();
		// The template is loaded here by explicit file path rather than by directory.
		objRequest.LoadSoapXmlByPath("order", DIR + "order_request.xml");
		assertTrue(objRequest.LoadData(request("A2", "P", "Q")));
		assertEquals("1.0", objRequest.getStrTemXMLVersion());
		assertEquals("bob", objRequest.getAccessNode().getFieldValue("user"));
		assertEquals("A2", objRequest.getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		assertEquals("Q", objRequest.getDetailNodeByName("lines").getRecordNodeByID(1).getFieldValue("sku"));
		// A truncated document makes LoadData return false, and the next assertion shows the
		// values loaded earlier are kept.
		assertFalse(objRequest.LoadData("<soap><access>"));
		assertEquals("A2", objRequest.getMasterNode().getMasterRecord().getFieldValue("orderNo"));
	}

	@Test
	public void readRequestWithoutTemplate() throws Exception {
		String strXml = request("A3", "P", "Q");
		SoapRequestClass objRequest = new SoapRequestClass();
		assertTrue(objRequest.LoadData(strXml));
		assertEquals("bob", objRequest.getAccessNode().getFieldValue("user"));
		assertEquals("A3", objRequest.getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		assertEquals(2, objRequest.getDetailNodeByName("lines").getRecordLength());
		// Without a template the structure comes from the data itself, and writing it back gives
		// exactly the input text.
		assertEquals(strXml, objRequest.getStrXML());
	}

	@Test
	public void buildResponse() throws Exception {
		SoapResponseClass objResponse = new SoapResponseClass();
		objResponse.LoadSoapXml("order", new String(Files.readAllBytes(Paths.get(DIR + "order_response.xml")), StandardCharsets.UTF_8));
		objResponse.setStrCode("0");
		objResponse.setStrDescription("成功");
		objResponse.getMasterNode().getMasterRecord().setFieldValue("totalQty", "7");
		objResponse.getDetailNodeByName("lines").addRecord().setFieldValue("sku", "K");
		String str = objResponse.getStrXML();
		assertTrue(str.contains("name=\"code\" value=\"0\""));
		assertTrue(str.contains("name=\"description\" value=\"成功\""));
		assertTrue(str.contains("name=\"totalQty\" value=\"7\""));
		assertTrue(str.contains("name=\"sku\" value=\"K\""));
	}

	@Test
	public void readResponse() throws Exception {
		SoapResponseClass objBuild = new SoapResponseClass();
		objBuild.LoadSoapXmlByDir("order", DIR);
		objBuild.setStrCode("0");
		objBuild.setStrDescription("ok");
		objBuild.getMasterNode().getMasterRecord().setFieldValue("orderNo", "A4");
		objBuild.getDetailNodeByName("lines").addRecord().setFieldValue("qty", "3");
		// The response XML is escaped by hand so it can sit as text inside the response element,
		// as the example server embeds it; & is replaced first so the new &lt; entities are not
		// escaped twice.
		String strText = objBuild.getStrXML().replace("&", "&amp;").replace("<", "&lt;");
		SoapResponseClass objResponse = new SoapResponseClass();
		assertTrue(objResponse.LoadData(envelope("<response>" + strText + "</response>")));
		assertEquals("0", objResponse.getStrCode());
		assertEquals("ok", objResponse.getStrDescription());
		assertEquals("A4", objResponse.getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		assertEquals("3", objResponse.getDetailNodeByName("lines").getRecordNodeByID(0).getFieldValue("qty"));
	}

	@Test
	public void answerOnServer() throws Exception {
		SSoapBase objServer = new SSoapBase();
		assertTrue(objServer.LoadSoapXmlByDir("order", DIR, request("A5", "P")));
		assertEquals("A5", objServer.getObjRequest().getMasterNode().getMasterRecord().getFieldValue("orderNo"));
		assertEquals("P", objServer.getObjRequest().getDetailNodeByName("lines").getRecordNodeByID(0).getFieldValue("sku"));
		objServer.getObjResponse().setStrCode("0");
		objServer.getObjResponse().getMasterNode().getMasterRecord().setFieldValue("orderNo", "A5");
		String str = objServer.getStrResponse();
		assertTrue(str.contains("name=\"code\" value=\"0\"") && str.contains("name=\"orderNo\" value=\"A5\""));
	}

	@Test
	public void fieldRules() throws Exception {
		SoapRequestClass objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByDir("order", DIR);
		SoapRecordNode objMaster = objRequest.getMasterNode().getMasterRecord();
		// Setting an undefined field returns false and adds nothing to the output, so only fields
		// declared in the template exist.
		assertFalse(objMaster.setFieldValue("nosuch", "1"));
		assertFalse(objRequest.getStrXML().contains("nosuch"));
		objMaster.setFieldValue("customer", "C9");
		// Loading new data clears fields the data does not set: customer, set just before, reads
		// back as empty after loading a request that leaves it unset.
		objRequest.LoadData(request("A6"));
		assertEquals("", objMaster.getFieldValue("customer"));
	}

	@Test
	public void detailRecordsReplacedOnLoad() throws Exception {
		SoapRequestClass objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByDir("order", DIR);
		SoapDetailNode objLines = objRequest.getDetailNodeByName("lines");
		objLines.addRecord().setFieldValue("sku", "OLD");
		// LoadData replaces the detail records instead of appending to them; the OLD record is
		// gone, and the same objLines object now holds the three loaded lines.
		objRequest.LoadData(request("A7", "N1", "N2", "N3"));
		assertEquals(3, objLines.getRecordLength());
		assertEquals("N1", objLines.getRecordNodeByID(0).getFieldValue("sku"));
		// Two calls to getStrXML must give equal text, so writing the XML does not change the
		// loaded state.
		assertEquals(objRequest.getStrXML(), objRequest.getStrXML());
	}

	@Test
	public void faultReading() throws Exception {
		SoapResponseClass objResponse = new SoapResponseClass();
		// A faultcode of 0 with an empty faultstring is read as code "0-" with a default
		// description.
		assertTrue(objResponse.LoadData("<soap><faultcode>0</faultcode><faultstring></faultstring></soap>"));
		assertEquals("0-", objResponse.getStrCode());
		assertEquals("未定义错误", objResponse.getStrDescription());
		// A well-formed envelope with neither response nor fault returns false and resets the code
		// to empty, while text that is not well-formed throws DocumentException instead.
		assertFalse(objResponse.LoadData(envelope("<nothing/>")));
		assertEquals("", objResponse.getStrCode());
		try {
			objResponse.LoadData("<soap>");
			fail();
		} catch (DocumentException e) {
		}
		objResponse = new SoapResponseClass();
		// A response whose only record holds just the code field still loads, giving code 9.
		assertTrue(objResponse.LoadData(envelope("<response><soap><execution><record><field name=\"code\" value=\"9\"/>"
				+ "</record></execution></soap></response>")));
		assertEquals("9", objResponse.getStrCode());
	}
}
