/*
 * Server-side counterpart: given a function name, a configuration source and the raw client
 * request, it parses the request into a SoapRequestClass and prepares a SoapResponseClass from the
 * same configuration for the caller to fill. The three Load methods differ only in where the
 * configuration comes from: a package directory, a disk path or an XML string. Each one stores the
 * raw request and function name, replaces both objects, and returns true unless an exception
 * propagates. getStrResponse then serializes whatever the caller has set on objResponse.
 */
package com.lannevex.soapcomm.server;

import com.lannevex.soapcomm.SoapRequestClass;
import com.lannevex.soapcomm.SoapResponseClass;

/**
 * InBox服务端SOAP协议基类
 * 本类通过加载配置的soapclient.xml文件或者xml字符串及客户端的请求xml数据内容进行对应功能的SOAP协议对应返回xml数据封装
 * 
 */
public class SSoapBase {

	/**
	 * The request text exactly as received, kept for callers even after parsing.
	 */
	private String strRequest = "";
	// soap请求数据xml解析管理类
	private SoapRequestClass objRequest = null;
	// soap返回数据xml解析管理类
	private SoapResponseClass objResponse = null;
	private String strFuncName = "";

	/**
	 * 获取客户端请求xml数据
	 * 
	 * @return
	 */
	public SoapRequestClass getObjRequest() {
		return objRequest;
	}

	/**
	 * 获取xml数据封装到的本地对象
	 * @return
	 */
	public SoapResponseClass getObjResponse() {
		return objResponse;
	}

	/**
	 * 获取请求数据原始xml字符串
	 * 
	 * @return
	 */
	public String getStrRequest() {
		return strRequest;
	}

	/**
	 * 获取返回数据xml字符串
	 * 
	 * @return
	 */
	public String getStrResponse() {
		// Returns "" until a Load method has created the response object.
		if (objResponse != null) {
			return objResponse.getStrXML();
		}
		return "";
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
	 * 加载对应的soapclient.xml并通过客户端请求xml协议数据获取业务回复返回数据协议结构
	 * @param pFuncName webservice协议名
	 * @param pStrXmlDir 相对于包根目录的路径，读取其中{pFuncName}.xml文件，通过DOM4j文档对象读取
	 * @param pStrRequest 客户端请求xml字符串
	 * @return
	 * @throws Exception
	 */
	public boolean LoadSoapXmlByDir(String pFuncName, String pStrXmlDir,
			String pStrRequest) throws Exception {
		strFuncName = pFuncName;
		strRequest = pStrRequest;

		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByDir(pFuncName, pStrXmlDir);
		// The configuration must be loaded before LoadData so the request is parsed against that
		// function's structure.
		objRequest.LoadData(strRequest);
		objResponse = new SoapResponseClass();
		// Built from the same function name and directory as the request, so both describe the
		// same protocol.
		objResponse.LoadSoapXmlByDir(pFuncName,pStrXmlDir);

		return true;
	}

	/**
	 * 加载对应的soapclient.xml并通过客户端请求xml协议数据获取业务回复返回数据协议结构
	 * 
	 * @param pFuncName
	 *            webservice协议名
	 * @param pStrXmlPath
	 *            本地磁盘xml文件路径(绝对路径：D:\xml\183.xml或相对路径：../../xml/183.xml)
	 * @param pStrRequest
	 *            客户端请求xml字符串
	 * @return
	 * @throws Exception
	 */
	public boolean LoadSoapXmlByPath(String pFuncName, String pStrXmlPath,
			String pStrRequest) throws Exception {
		strFuncName = pFuncName;
		strRequest = pStrRequest;

		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXmlByPath(pFuncName, pStrXmlPath);
		// Same order as the directory variant: configuration first, then the client data.
		objRequest.LoadData(strRequest);
		objResponse = new SoapResponseClass();
		objResponse.LoadSoapXmlByPath(pFuncName,pStrXmlPath);

		return true;
	}

	/**
	 * 
	 * @param pFuncName
	 *            webservice协议名
	 * @param pStrXml
	 *            按对应soapclient.xml文件格式写的字符串
	 * @param pStrRequest
	 *            客户端请求xml字符串
	 * @return
	 * @throws Exception
	 */
	public boolean LoadSoapXml(String pFuncName, String pStrXml,
			String pStrRequest) throws Exception {
		strFuncName = pFuncName;
		strRequest = pStrRequest;

		objRequest = new SoapRequestClass();
		objRequest.LoadSoapXml(pFuncName, pStrXml);
		objRequest.LoadData(strRequest);
		objResponse = new SoapResponseClass();
		// Reuses the same configuration string for the response structure.
		objResponse.LoadSoapXml(pFuncName, pStrXml);

		return true;
	}
}
