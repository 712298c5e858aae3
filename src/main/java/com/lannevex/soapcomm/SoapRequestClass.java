/*
 * Models a request document that is built from a template and then filled with data. One of the
 * LoadSoapXml methods parses the template, and initMasterAndDetail builds the access record, the
 * master and the named details from it. LoadData parses an incoming request and copies its access,
 * master and detail values into those objects, matching details by name. getNode pushes every
 * current value back into the template tree, and getStrXML serialises the whole owning document.
 * accessNode and masterNode are set only by initMasterAndDetail, so getNode needs a template load
 * or LoadData first.
 */
package com.lannevex.soapcomm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Web请求对象
 */
public class SoapRequestClass {
    /**
     * Only stored and returned here; LoadSoapXmlByDir also uses it to pick the template file.
     */
    private String strWebFunName="";
    
    public String getStrWebFunName(){
        return this.strWebFunName;
    }
    
    /**
     * Raw text last passed to LoadData.
     */
    private String strRequest="";

    

    private Element nodeTem=null;
    
    /**
     * Set from the template's xmlVersion access field when data is loaded onto an existing
     * template; otherwise null unless set directly.
     */
    private String strTemXMLVersion=null;
    
    private ArrayList<SoapDetailNode> detailNodes = new ArrayList();
    
    private SoapMasterNode masterNode =null;
    
    public SoapMasterNode getMasterNode() {
        return masterNode;
    }
    
    private SoapRecordNode accessNode =null;
    
    public SoapRecordNode getAccessNode() {
        return accessNode;
    }

    /**
     * 获取请求模板XML版本号
     * @return 
     */
    public String getStrTemXMLVersion() {
        return strTemXMLVersion;
    }

    public void setStrTemXMLVersion(String strTemXMLVersion) {
        this.strTemXMLVersion = strTemXMLVersion;
    }
    
    public SoapRequestClass(){
    }
    
    /**
     * 创建不解析外部实体的 SAXReader
     */
    private static SAXReader newSafeReader(){
        SAXReader reader = new SAXReader();
        try {
            // Turns off external general entities, external parameter entities and external DTD
            // loading during parsing.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持这些特性时保持默认设置
        }
        return reader;
    }
    
    /**
     * Web请求Xml目录装载Xml请求文件
     * @param pStrXmlDir Xml文件目录
     * @return 
     * @throws java.lang.Exception 
     */
    public boolean LoadSoapXmlByDir(String pFuncName,String pStrXmlDir) throws Exception{
        StringBuffer strXmlPath=new StringBuffer();
        // Plain concatenation, so the directory must end with a separator: "tpl/" and "Login" give
        // "tpl/Login_request.xml".
        strXmlPath.append(pStrXmlDir).append(pFuncName).append("_request.xml");
        return LoadSoapXmlByPath(pFuncName,strXmlPath.toString());
    }
    
    /**
     * Web请求Xml文件路径装载Xml请求文件
     * @param pStrXmlPath Xml文件路径
     * @param pFuncName 请求函数名称
     * @return
     * @throws Exception 
     */
    public boolean LoadSoapXmlByPath(String pFuncName,String pStrXmlPath) throws Exception{
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        Document doc = reader.read(new File(pStrXmlPath));
        // Replacing nodeTem drops the previous template, and initMasterAndDetail rebuilds the
        // record, master and detail objects from the new one.
        nodeTem=doc.getRootElement();
        strWebFunName=pFuncName;
        return initMasterAndDetail();
    }
    
    public boolean LoadSoapXml(String pFuncName,String pStrXml) throws Exception{
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        // The reader's encoding and getBytes both use the platform default charset, so the bytes
        // and their decoding agree.
        Document doc = reader.read(new ByteArrayInputStream(pStrXml.getBytes()));
        nodeTem=doc.getRootElement();
        strWebFunName=pFuncName;
        return initMasterAndDetail();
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
            // Returns the first detail with this name, or null if none matches; a null name never
            // matches, because equals is called on the stored name.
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
        // Index follows template order; it throws IndexOutOfBoundsException outside 0 to
        // getDetailLength()-1.
        return detailNodes.get(pid);
    }
    
    public Element getNode(){
        // Each call updates elements inside the nodeTem tree in place, so the returned root
        // reflects all current values.
        accessNode.getNode();
        masterNode.getNode();
        for (int i = 0; i < getDetailLength(); i++) {
            detailNodes.get(i).getNode();
        }
        return nodeTem;
    }
    
    
    
    public String getStrXML(){
        // Serialises the full document that owns the template, including the XML declaration.
        return this.getNode().getDocument().asXML();
    }
    
    public boolean LoadData(String pStrXml){
        SAXReader reader = newSafeReader();
        reader.setEncoding(Charset.defaultCharset().name());
        Document pDoc=null;
        boolean bCheckXMLVer= true;
        strRequest=pStrXml;
        
        try {
            pDoc = reader.read(new ByteArrayInputStream(strRequest.getBytes()));
        } catch (Exception ee) {
            ee.printStackTrace();
            pDoc=null;
            return false;
        }
        
        
        // Without a prior template, the incoming root itself becomes the template and the
        // version check is skipped.
        if (nodeTem==null) {
            nodeTem=pDoc.getRootElement();
            initMasterAndDetail();
            bCheckXMLVer=false;
        }
        
        // Each loader searches the incoming document by path and quietly returns false when its
        // part is missing, so a partial request fills only what it contains.
        LoadAccessData(pDoc.getRootElement());
        LoadMasterData(pDoc.getRootElement());
        LoadDetailData(pDoc.getRootElement());
        
        if (bCheckXMLVer) {
            // Reads the value attribute in the template tree, which LoadAccessData does not
            // change; it holds the template's own version unless getNode has written values back
            // earlier.
            Element eTem=(Element)(nodeTem.selectSingleNode("//access/record/field[@name=\"xmlVersion\"]"));
            strTemXMLVersion=eTem.attributeValue("value", "");
        }
        return true;
    }
    
    
    /**
     * Access and master objects are created even when their elements are missing, so the getters
     * are non-null after any load. Returns false without reading details when there is no master
     * or no detail. The details of an earlier load are dropped first.
     */
    private boolean initMasterAndDetail(){
        Element lNode=null;
        detailNodes.clear();
        // The path starts with //, so the first access record anywhere in the template document is
        // used.
        lNode=(Element)(nodeTem.selectSingleNode("//access/record"));
        accessNode=new SoapRecordNode(lNode);
        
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
    
    private boolean LoadAccessData(Element pNode){
        if (pNode == null) {
            return false;
        }
        
        // The path starts with //, so the search covers pNode's whole document, not just pNode.
        Element lNode=(Element) (pNode.selectSingleNode("//access/record"));
        if (lNode==null) {
            return false;
        }
        accessNode.LoadData(lNode);
        
        lNode=null;
        return true;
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
        // first master in the whole document.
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
        
        // This path is relative, so only direct detail children of the first recordSet are read;
        // details whose names are not in the template are skipped.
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
    
}
