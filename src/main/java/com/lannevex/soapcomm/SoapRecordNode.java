/*
 * Maps the field children of one record element to name-value pairs. Load fixes the set of names
 * from the template's field elements, and LoadData and setFieldValue only change the values of
 * names already in that set. getNode writes the current values back into the template's value
 * attributes. The master, detail, request and response objects produce their XML this way.
 */
package com.lannevex.soapcomm;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Soap Record 节点对象
 */
public class SoapRecordNode {
    private Element nodeTem=null;
    /**
     * Keys are field names from the template; a field without a name attribute is stored under the
     * empty key.
     */
    private HashMap<String, String> fieldMap = new HashMap();
    
    public SoapRecordNode(){
    }
    
    public SoapRecordNode(Element pNode){
        this.Load(pNode);
    }
    
    public Element getNode(){
        List nodes=null;
        Element lNode=null;
        String str=null;
        if (nodeTem!=null) {
            nodes=nodeTem.selectNodes("field");
            for (int i = 0; i < nodes.size(); i++) {
                lNode=(Element)(nodes.get(i));
                str= getFieldValue(lNode.attributeValue("name",""));
                // A field whose name is not in the map gets an empty value, because getFieldValue
                // returns an empty result for unknown keys.
                lNode.addAttribute("value", str);
            }
            lNode=null;
            nodes=null;
        }
        return nodeTem;
    }
    
    public String getStrXML(){
        return this.getNode().getDocument().asXML();
    }
    
    public boolean setFieldValue(String pKey,String pVal){
        if (pKey==null||pVal==null) {
            return false;
        }
        // Returns false for an unknown key instead of adding it, so the set of fields stays as the
        // template defined it.
        if (fieldMap.containsKey(pKey)) {
            fieldMap.put(pKey, pVal);
            return true;
        }
        return false;
    }

    public String getFieldValue(String pKey){
        String rVal ="";
        if (pKey == null) {
            return rVal;
        }
        if (fieldMap.containsKey(pKey)) {
            rVal = fieldMap.get(pKey);
        }
        return rVal;
    }

    public void ClearData(){
        Set<String> setKey= fieldMap.keySet();
        for (int i = 0; i < setKey.size(); i++) {
            // Keeps every key but blanks its value, so fields missing from the next data load read
            // as empty.
            fieldMap.put(setKey.toArray()[i].toString(), "");
        }
    }

    public boolean Load(Element pNode){
        if (pNode!=null) {
            nodeTem=(Element)(pNode.selectSingleNode("."));
            IniFieldSet();
            return true;
        }
        return false;
    }

    public boolean LoadData(Element pNode){
        if (pNode==null) {
            return false;
        }

        // Clearing first stops values from an earlier load surviving; with template fields a and b
        // and incoming data holding only a, b ends up empty.
        this.ClearData();

        Element lNode=null;
        List nodes=pNode.selectNodes("field");
        for (int i = 0; i < nodes.size(); i++) {
            lNode=(Element)(nodes.get(i));
            setFieldValue(lNode.attributeValue("name",""), lNode.attributeValue("value",""));
        }
        lNode=null;
        nodes=null;
        return true;
    }
    
    private boolean AddFieldSet(String pKey,String pVal){
        if (pKey==null||pVal==null) {
            return false;
        }
        // When a name occurs twice, the first occurrence sets the initial value and later ones are
        // skipped.
        if (!fieldMap.containsKey(pKey)) {
            fieldMap.put(pKey, pVal);
            return true;
        }
        return false;
    }
    
    private boolean IniFieldSet(){
        if (nodeTem==null) {
            return false;
        }
        List nodes=null;
        Element lNode=null;
        nodes=nodeTem.selectNodes("field");
        for (int i = 0; i < nodes.size(); i++) {
            lNode=(Element)(nodes.get(i));
            AddFieldSet(lNode.attributeValue("name",""), lNode.attributeValue("value",""));
        }
        lNode=null;
        nodes=null;
        return true;
    }
    
    private boolean RemoveFieldSet(String pKey){
        if (pKey==null) {
            return false;
        }
        if (fieldMap.containsKey(pKey)) {
            fieldMap.remove(pKey);
            return true;
        }
        return false;
    }
}
