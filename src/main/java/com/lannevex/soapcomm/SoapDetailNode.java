/*
 * Holds one named detail element as a template, plus a list of record objects built from it. Load
 * keeps the element and a detached copy of its first record child, and addRecord clones that copy
 * into a new SoapRecordNode, so no two records share an element. LoadData replaces the list with
 * one record per incoming record child. getNode rebuilds the template's children from the list, in
 * list order, before it is serialised.
 */
package com.lannevex.soapcomm;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Soap Detail 节点对象
 */
public class SoapDetailNode {
    
    /**
     * Set from the name attribute and left empty when the attribute is missing; callers find
     * details by comparing this value.
     */
    private String strDetailName="";
    
    /**
     * 明细节点名称
     * @return 
     */
    public String getStrDetailName() {
        return strDetailName;
    }

    private Element nodeTem=null;

    private Element nodeRecordTem = null;
    
    private ArrayList<SoapRecordNode> detailRecords = new ArrayList();

    public SoapDetailNode(){
    }
    
    public SoapDetailNode(Element pNodeTem){
        Load(pNodeTem);
    }
    
    public boolean Load(Element pNodeTem){
        if (pNodeTem != null) {
            nodeTem=(Element)(pNodeTem.selectSingleNode("."));
            strDetailName=nodeTem.attributeValue("name", "");
            // The copy is detached from the template, so clearing nodeTem in getNode keeps the
            // record shape; it is null when the detail has no record child.
            nodeRecordTem = CloneNodeByNode((Element)(nodeTem.selectSingleNode("record")));
            return true;
        }
        return false;
    }

    public boolean LoadData(Element pElemNode){
        if (pElemNode != null) {
            // Load runs only when no template exists yet. A template without a record takes the
            // incoming record shape but stays the element that getNode writes to.
            if (this.nodeTem==null) {
                this.Load(pElemNode);
            } else if (this.nodeRecordTem==null) {
                this.nodeRecordTem = CloneNodeByNode((Element)(pElemNode.selectSingleNode("record")));
            }
            this.detailRecords.clear();
            
            // Only direct record children count, and each one becomes a new record in document
            // order; three record children give getRecordLength 3.
            List lNodes=pElemNode.selectNodes("record");
            for (int i = 0; i < lNodes.size(); i++) {
                SoapRecordNode lr=addRecord();
                Element lNode=(Element) lNodes.get(i);
                lr.LoadData(lNode);
                lNode=null;
            }
            return true;
        }
        return false;
    }
    
    public SoapRecordNode addRecord(){
        SoapRecordNode lr=null;
        if (nodeRecordTem!=null) {
            lr=new SoapRecordNode(CloneNodeByNode(nodeRecordTem));
            detailRecords.add(lr);
        }
        return lr;
    }
    
    public int getRecordLength(){
        return detailRecords.size();
    }
    
    public SoapRecordNode getRecordNodeByID(int pid){
        return detailRecords.get(pid);
    }
    
    public void removeRecordAt(int pid){
        detailRecords.remove(pid);
    }
    
    public Element getNode(){
        // Removes every child of the template, not only records, then appends each record's
        // refreshed element.
        nodeTem.clearContent();
        for (int i = 0; i < this.getRecordLength(); i++) {
            nodeTem.add(detailRecords.get(i).getNode());
        }
        return nodeTem;
    }
    
    public String getStrXML(){
        return this.getNode().getDocument().asXML();
    }

    private Element CloneNodeByNode(Element pNode) {
        if (pNode == null) {
            return null;
        }
        return pNode.createCopy();
    }
    
}
