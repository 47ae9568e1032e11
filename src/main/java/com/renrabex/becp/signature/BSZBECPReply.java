/*
 * Holds the outcome of one JSON reply: parseJSON keeps the raw text, reads body.errorCode, and
 * also reads body.errorMsg when the code is not "0". lastErr and TRAN_REF_NO are set only through
 * their setters.
 */
package com.renrabex.becp.signature;

import net.sf.json.JSONObject;

public class BSZBECPReply
{
	private String  retCode;
	private String  errMsg;
	private String  TRAN_REF_NO;

	private String  lastErr;
	
	private String  signData;
	private String  opRepData;
	
	public BSZBECPReply(){
		
	}
	
	/**
	 * Returns 0 only when errorCode is exactly "0". If body or errorCode is missing, json-lib
	 * throws, and opRepData has already been set by then.
	 */
	public int parseJSON(String jsonContent){
		opRepData = jsonContent;
		JSONObject jsonObj = JSONObject.fromObject(jsonContent);
		JSONObject jsonBody = jsonObj.getJSONObject("body");
		retCode = jsonBody.getString("errorCode");
		if (!retCode.equals("0")) {
			errMsg = jsonBody.getString("errorMsg");
			return -1;
		}
		return 0;
	}

	public String getErrorMessage() {
		return errMsg;
	}

	public String getLastErr() {
		return lastErr;
	}

	public void setLastErr(String err) {
		lastErr = err;
	}
	
	public String getRetCode(){
		return this.retCode;
	}
	
	public String getTRAN_REF_NO() {
		return TRAN_REF_NO;
	}

	public void setTRAN_REF_NO(String tRANREFNO) {
		TRAN_REF_NO = tRANREFNO;
	}
	
	public String getSignData(){
		return signData;
	}

	public String getOpRepData() {
		return opRepData;
	}
	
	public static void main(String[] args) {
		BSZBECPReply reply = new BSZBECPReply();
		// Here errorCode is not "0", so parseJSON stores errorMsg and returns -1; the result is
		// not used.
		reply.parseJSON("{\"header\":{\"customerId\":\"999999\",\"version\":\"1.0\"},\"body\":{\"showqrcodeUrl\":\"&quot;http:\\/\\/test.bank.example\\/WechatXcx\\/images\\/erweima\\/null.png&quot;\",\"errorCode\":\"成功\",\"errorMsg\":\"000000\"}}");
		
	}
}
