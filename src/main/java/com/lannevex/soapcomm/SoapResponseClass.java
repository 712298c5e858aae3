/*
 * Models a response document the same way as the request class, with an execution record holding
 * code and description instead of an access record. A template loaded by one of the LoadSoapXml
 * methods defines the execution record, the master and the named details. LoadData finds the
 * response element in an incoming message, parses its content as a second document and copies its
 * values in. When there is no response element, the message is read as a fault, and faultcode and
 * faultstring become the code and description. getNode writes all values back into the template
 * for getStrXML.
 */
package com.lannevex.soapcomm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Web返回对象
 */
public class SoapResponseClass {
    private String strWebFunName="";

    public String getStrWebFunName() {
        return strWebFunName;
    }
    
    private String strResponse="";

    public String getStrResponse() {
        return strResponse;
    }
    
    /**
     * Fallback code used only while no execution record exists; LoadErrData sets it.
     */
    private String strCode="";
    
    private String strDescription="";
    
    public String getStrCode() {
        if (executionNode == null) {
            return strCode;
        }
        // Once an execution record exists it is the only source, and the result is empty when that
        // record has no code field.
        return executionNode.getFieldValue("code");
    }

    public String getStrDescription() {
        if (executionNode == null) {
            return strDescription;
        }
        return executionNode.getFieldValue("description");
    }

    public void setStrCode(String strCode) {
        // Needs an execution record, and has an effect only when that record has a code field.
        executionNode.setFieldValue("code", strCode);
    }

    public void setStrDescription(String strDescription) {
        executionNode.setFieldValue("description", strDescription);
    }

    private Element nodeTem=null;
    
    private ArrayList<SoapDetailNode> detailNodes = new ArrayList();
    
    private SoapMasterNode masterNode =null;
    
    public SoapMasterNode getMasterNode() {
        return masterNode;
    }
    
    private SoapRecordNode executionNode =null;
    
    public SoapRecordNode getExecutionNode() {
        return executionNode;
    }
    
    public SoapResponseClass(){
    }
    
    /**
     * 创建不解析外部实体的 SAXReader
     */
    private static SAXReader newSafeReader(){
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持这些特性时保持默认设置
        }
        return reader;
    }
    
    /**
     * 获取明细节点个数
     * @return 
     */
    public int getDetailLength(){
        return detailNodes.size();
    }
    
    /**
     * 根据Name获取明细节点对象
     * @param pStrName
     * @return 
     */
    public SoapDetailNode getDetailNodeByName(String pStrName){
        SoapDetailNode detailNode=null;
        for (int i = 0; i < this.getDetailLength(); i++) {
            if (detailNodes.get(i).getStrDetailName().equals(pStrName)) {
                detailNode=detailNodes.get(i);
                break;
            }
        }
        return detailNode;
    }
    
    /**
     * 根据ID获取明细节点对象
     * @param pid
     * @return 
     */
    public SoapDetailNode getDetailNodeByID(int pid){
        return detailNodes.get(pid);
    }
    
    /**
     * Web返回Xml目录装载Xml返回文件
     * @param pStrXmlDir Xml文件目录
     * @return 
     * @throws java.lang.Exception 
     */
    public boolean LoadSoapXmlByDir(String pFuncName,String pStrXmlDir) throws Exception{
        StringBuffer strXmlPath=new StringBuffer();
        // Plain concatenation: "tpl/" and "Query" give "tpl/Query_response.xml", so the directory
        // must end with a separator.
        strXmlPath.append(pStrXmlDir).append(pFuncName).append("_response.xml");
        return LoadSoapXmlByPath(pFuncName,strXmlPath.toString());
    }
    
    /**
     * Web返回Xml文件路径装载Xml返回文件
     * @param pStrXmlPath Xml文件路径
     * @param pFuncName 请求函数名称
     * @return
     * @throws Exception 
     */
    public boolean LoadSoapXmlByPath(String pFuncName,String pStrXmlPath) throws Exception{
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        Document doc = reader.read(new File(pStrXmlPath));
        nodeTem=doc.getRootElement();
        strWebFunName=pFuncName;
        return initMasterAndDetail();
    }
    
    public boolean LoadSoapXml(String pFuncName,String pStrXml) throws Exception{
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        Document doc = reader.read(new ByteArrayInputStream(pStrXml.getBytes()));
        nodeTem=doc.getRootElement();
        strWebFunName=pFuncName;
        return initMasterAndDetail();
    }
    
    public boolean LoadData(String pStrXml) throws DocumentException{
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        Document pDoc=null;
        Element responseNode=null;
        strResponse=pStrXml;
        // Unlike the request class, a parse error here propagates as a DocumentException.
        pDoc = reader.read(new ByteArrayInputStream(pStrXml.getBytes()));
        
        responseNode=(Element)(pDoc.selectSingleNode("//response"));
        if (responseNode==null) {
            return LoadErrData(pDoc.getRootElement());
        }
        // The response element's text is parsed as an embedded XML document; when it has no text,
        // the element's own markup is used, so escaped-string and inline responses both parse.
        strResponse=responseNode.getText();
        if (strResponse.isEmpty()) {
            strResponse=responseNode.asXML();
        }
        
        // Second parse of the extracted text; its root is the response payload, not the outer
        // message.
        pDoc=reader.read(new ByteArrayInputStream(strResponse.getBytes()));
        
        // With no template yet, the payload root becomes the template, and later calls fill the
        // objects built from this first payload.
        if (nodeTem==null) {
            nodeTem=pDoc.getRootElement();
            initMasterAndDetail();
        }
        
        LoadExecutionData(pDoc.getRootElement());
        LoadMasterData(pDoc.getRootElement());
        LoadDetailData(pDoc.getRootElement());
        pDoc=null;
        responseNode=null;
        return true;
    }
    
    /**
     * Needs executionNode and masterNode, which exist only after a template load or a LoadData
     * that reached the payload.
     */
    public Element getNode(){
        executionNode.getNode();
        masterNode.getNode();
        for (int i = 0; i < this.getDetailLength(); i++) {
            detailNodes.get(i).getNode();
        }
        return nodeTem;
    }
    
    public String getStrXML(){
        return this.getNode().getDocument().asXML();
    }
    
    private boolean LoadMasterData(Element pNode){
        if (pNode == null) {
            return false;
        }
        
        Element lNode=(Element) (pNode.selectSingleNode("//recordSet"));
        if (lNode==null) {
            return false;
        }
        
        // The path starts with //, so this search ignores the recordSet found above and takes the
        // first master in the whole payload.
        lNode=(Element)(lNode.selectSingleNode("//master"));
        if (lNode==null) {
            return false;
        }
        
        masterNode.LoadData(lNode);
        
        lNode=null;
        return true;
    }
    
    private boolean LoadDetailData(Element pNode){
        if (pNode == null) {
            return false;
        }
        
        Element lNode=(Element) (pNode.selectSingleNode("//recordSet"));
        SoapDetailNode ldnc = null;
        if (lNode==null) {
            return false;
        }
        
        // Only direct detail children are read, and details whose names are not in the template
        // are skipped.
        List lNodes = lNode.selectNodes("detail");
        if (lNodes.size() == 0) {
            return false;
        }
        
        for (int i = 0; i < lNodes.size(); i++) {
            lNode = (Element)(lNodes.get(i));

            ldnc = this.getDetailNodeByName(lNode.attributeValue("name", ""));
            if (ldnc != null) {
                ldnc.LoadData(lNode);
            }
        }
        ldnc=null;
        lNode=null;
        lNodes=null;
        return true;
    }
    
    private boolean LoadErrData(Element pNode){
        // Reset first, so a fault without a code or a string leaves them empty.
        strCode="";
        strDescription="";
        if (pNode == null) {
            return false;
        }
        
        Element domCode= (Element)pNode.selectSingleNode("//faultcode");
        Element domDes= (Element)pNode.selectSingleNode("//faultstring");
        if (domCode!=null) {
            this.strCode=domCode.getText();
            // A fault code of "0" is stored as "0-", so a fault never reports the plain value "0".
            if (this.strCode.equals("0")) {
                strCode+="-";
            }
            // The value is also copied into the execution record when one exists; setFieldValue
            // ignores it if that record has no code field.
            if (this.executionNode != null) {
                executionNode.setFieldValue("code", strCode);
            }
        }
        if (domDes!=null) {
            strDescription=domDes.getText();
            if (strDescription.isEmpty()) {
                // An empty faultstring is replaced by a fixed default message, so a fault always
                // carries a description.
                strDescription="未定义错误";
            }
            if (this.executionNode != null) {
                executionNode.setFieldValue("description", strDescription);
            }
        }
        // Returns false when neither fault element is present, so the caller can tell an
        // unrecognised message from a fault.
        if (domCode==null&&domDes==null) {
            return false;
        }
        domCode=null;
        domDes=null;
        return true;
    }
    
    private boolean LoadExecutionData(Element pNode){
        if (pNode == null) {
            return false;
        }
        
        // The path starts with //, so the first execution record anywhere in the payload document
        // is used.
        Element lNode=(Element) (pNode.selectSingleNode("//execution/record"));
        if (lNode==null) {
            return false;
        }
        
        executionNode.LoadData(lNode);
        lNode=null;
        return true;
    }
    
    /**
     * Execution and master objects are created even when their elements are missing. Returns false
     * without reading details when master or details are absent. The details of an earlier load are
     * dropped first.
     */
    private boolean initMasterAndDetail(){
        Element lNode=null;
        detailNodes.clear();
        // The execution record object is created even without its element; it then has no fields,
        // so the code and description getters return empty values.
        lNode=(Element)(nodeTem.selectSingleNode("//execution/record"));
        executionNode=new SoapRecordNode(lNode);
        
        lNode=(Element) (nodeTem.selectSingleNode("//document/recordSet/master"));
        masterNode=new SoapMasterNode(lNode);
        if (lNode==null) {
            return false;
        }
        
        List lNodes = nodeTem.selectNodes("//document/recordSet/detail");
        if (lNodes.size() == 0) {
            return false;
        }
        
        SoapDetailNode ldnc = null;
        for (int i = 0; i < lNodes.size(); i++) {
            lNode = (Element)(lNodes.get(i));

            ldnc = new SoapDetailNode(lNode);
            detailNodes.add(ldnc);
            ldnc=null;
        }
        lNode=null;
        lNodes=null;
        return true;
    }
}
