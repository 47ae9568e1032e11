/*
 * Builds and edits JSON text shaped as {header, body} with json-lib, and converts objects to and
 * from Java-serialized byte arrays. Every method parses its input again and returns new text, with
 * no state kept between calls, so the methods can be called in any order.
 */
package com.renrabex.becp.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import net.sf.json.JSONObject;

public class BSZJSONRequest {
	
	public BSZJSONRequest(){
		
	}
	
	public String getRequestJson(Map<String, Object> requestMap){
    	JSONObject jsonContent = JSONObject.fromObject(requestMap);
    	return jsonContent.toString();
	}

	/**
	 * body must exist or json-lib throws; an existing signData is replaced.
	 */
	public String addSignData(String signData, String sourceData){
		JSONObject jsonContent = JSONObject.fromObject(sourceData);
		JSONObject jsonBody = jsonContent.getJSONObject("body");
		jsonBody.put("signData", signData);
		return jsonContent.toString();
	}
	
	
	/**
	 * Unlike the other readers, this reads header.RET_CODE, not a body field; it throws if the key
	 * is missing.
	 */
	public String getErrorCode(String sourceData){
		JSONObject jsonContent = JSONObject.fromObject(sourceData);
		JSONObject jsonHeader = jsonContent.getJSONObject("header");	
		return jsonHeader.getString("RET_CODE");		
	}
	
	public String setSignFlag(String reqData, String signFlag){
		JSONObject jsonContent = JSONObject.fromObject(reqData);
		JSONObject jsonBody = jsonContent.getJSONObject("body");
		jsonBody.put("signFlag", signFlag);	
		return jsonContent.toString();
	}

	/**
	 * Used with getSignData, it splits a signed message into the text without body.signData and
	 * the signature itself.
	 */
	public String getPlainData(String sourceData){
		JSONObject jsonContent = JSONObject.fromObject(sourceData);
		JSONObject jsonBody = jsonContent.getJSONObject("body");
		jsonBody.remove("signData");
		return jsonContent.toString();
	}
	
	public String getSignData(String sourceData){
		JSONObject jsonContent = JSONObject.fromObject(sourceData);
		JSONObject jsonBody = jsonContent.getJSONObject("body");
		String signData = jsonBody.getString("signData");
		return signData;
	}
	
	public String getTrustCerts(String sourceData){
		JSONObject jsonContent = JSONObject.fromObject(sourceData);
		JSONObject jsonBody = jsonContent.getJSONObject("body");
		String trustCerts = jsonBody.getString("trustCerts");
		return trustCerts;
	}
	
	/**
	 * Any failure, such as an object that is not Serializable, is printed and gives null.
	 */
	public byte[] objectToByte(Object obj) {
		byte[] bytes = null;
		try {
			// object to bytearray
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			bytes = bo.toByteArray();
			bo.close();
			oo.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * Failures, such as a null array, corrupt bytes or a class missing from the classpath, are
	 * printed and give null.
	 */
	public Object byteToObject(byte[] bytes) {
		Object obj = null;
		try {
			// bytearray to object
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi);
			obj = oi.readObject();
			bi.close();
			oi.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}
}
