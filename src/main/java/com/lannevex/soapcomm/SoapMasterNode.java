/*
 * Wraps a named master element and one record object built from the first record below it. Load
 * must run, through the element constructor or LoadData, before getNode. getNode refreshes the
 * record's field values in place inside the template and returns the template element.
 */
package com.lannevex.soapcomm;

import org.dom4j.Element;

/**
 * Soap Master 节点对象
 */
public class SoapMasterNode {
    private String strMasterName="";

    public String getStrMasterName() {
        return strMasterName;
    }
    
    private Element nodeTem=null;

    private SoapRecordNode masterRecord=null;

    public SoapRecordNode getMasterRecord() {
        return masterRecord;
    }

    public void setMasterRecord(SoapRecordNode masterRecord) {
        this.masterRecord = masterRecord;
    }
    
    public SoapMasterNode(){
    }
    
    public SoapMasterNode(Element pNode){
        this.Load(pNode);
    }
    
    public boolean Load(Element pNode){
        if (pNode!=null) {
            nodeTem=(Element)(pNode.selectSingleNode("."));
            strMasterName=nodeTem.attributeValue("name","");
            // Takes the first record at any depth below the master; when there is none, the record
            // object is still created but holds no element or fields.
            masterRecord =new SoapRecordNode((Element)(nodeTem.selectSingleNode(".//record")));
            return true;
        }
        return false;
    }

    public boolean LoadData(Element pElemNode){
         if (pElemNode != null) {
            if (this.masterRecord==null) {
                this.Load(pElemNode);
            }
            // The path starts with //, so it searches the whole document holding pElemNode and
            // takes the first master record found there.
            Element lNode=(Element)(pElemNode.selectSingleNode("//master/record"));
            masterRecord.LoadData(lNode);
            return true;
        }
        return false;
    }
    
    public Element getNode(){
        if (masterRecord!=null) {
            masterRecord.getNode();
        }
        return nodeTem;
    }
    
    public String getStrXML(){
        return this.getNode().getDocument().asXML();
    }
}
