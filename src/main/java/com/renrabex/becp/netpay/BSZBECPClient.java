/*
 * Builds a request envelope with a header and a body from a caller's map, optionally encrypts and
 * signs the body, posts it to the configured URL and converts the reply into one header/body JSON
 * string. sendAndReceive validates the header fields and builds the envelope. executeOperation
 * sends it through a lazily created connection, running getEncryption before the send and
 * setDecrypt after it when SignFlag is on. All settings are static fields of BSZBCEPSetting, which
 * initialize must fill first. Every failure is returned as JSON carrying RET_CODE and RET_MSG in
 * the header, not thrown.
 */
package com.renrabex.becp.netpay;

import cn.win_trust_erpc.GMCrypto;
import cn.win_trust_erpc.bouncycastle.util.encoders.Base64;

import com.renrabex.becp.signature.B2CConnection;
import com.renrabex.becp.signature.BSZBCEPSetting;
import com.renrabex.becp.signature.BSZJSONRequest;
import com.renrabex.becp.util.Util;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class BSZBECPClient {
	/**
	 * Created on first use in executeOperation and reused by later calls on the same instance.
	 */
	private B2CConnection connection;
	private static DateFormat dateFormat14 = new SimpleDateFormat("yyyyMMddHHmmss");
	private static DateFormat dateFormat8 = new SimpleDateFormat("yyyyMMdd"); 
	
	/**
	 * 发送报文并接收返回
	 * @param bodyMap请求体Map
	 * @return  加密返回或错误代码返回
	 */
	public String sendAndReceive(Map<String, Object> bodyMap) {

		// isAPIInitialize becomes true only after initializeReal has finished loading the
		// settings, so every call before a successful initialize gets API000000.
		if (!BSZBCEPSetting.isAPIInitialize) {
			return sendReturnError("API000000", "未初始化配置或初始化配置异常请查看日志");	
		}
		GMCrypto crypto =new GMCrypto();
		// These start as empty strings, so an absent key fails the blank checks below just as a
		// blank value does. A present value must be a String, or the cast throws out of this
		// method.
		String SERVICE_CODE = "" ;
		String CONSUMER_SEQ_NO = "" ;
		String HOST_NO = "" ;
		if (bodyMap.containsKey("SERVICE_CODE")) {
			SERVICE_CODE =  (String) bodyMap.get("SERVICE_CODE");
		}
		if (bodyMap.containsKey("CONSUMER_SEQ_NO")) {
			CONSUMER_SEQ_NO =  (String) bodyMap.get("CONSUMER_SEQ_NO");
		}
		if (bodyMap.containsKey("HOST_NO")) {
			HOST_NO =  (String) bodyMap.get("HOST_NO");
		}

		if (SERVICE_CODE == null || "".equals(SERVICE_CODE.trim())) {
			return sendReturnError("API000001", "请求数据组包错误  缺少请求字段  [SERVICE_CODE]必输");
		}
		// The length is taken on the untrimmed value, so a code such as "OPCB000002" passes while
		// the same code with a trailing space fails.
		if (SERVICE_CODE.length()!=10) {
			return sendReturnError("API000002", "请求数据组包错误  请求字段格式错误  [SERVICE_CODE]长度错误");
		}		
		if (CONSUMER_SEQ_NO == null || "".equals(CONSUMER_SEQ_NO.trim())) {
			return sendReturnError("API000003", "请求数据组包错误  缺少请求字段  缺少流水号[CONSUMER_SEQ_NO]字段");
		}
		if (HOST_NO == null || "".equals(HOST_NO.trim())) {
			return sendReturnError("API000004", "请求数据组包错误  缺少请求字段  缺少流水号[HOST_NO]字段");
		}	

		Map<String, Object> requestMap = new HashMap<String, Object>();
		Map<String, Object> headMap = new HashMap<String, Object>();
		headMap.put("version", "1.0");
		headMap.put("SERVICE_CODE", SERVICE_CODE);
		headMap.put("transCode", SERVICE_CODE);
		headMap.put("HOST_NO", HOST_NO);
		headMap.put("CONSUMER_SEQ_NO", CONSUMER_SEQ_NO);
		// Removes these keys from the caller's own map so they travel only in the header. A
		// caller's transCode is dropped too, so the header's transCode always equals SERVICE_CODE,
		// and the later steps read it from there.
		bodyMap.remove("SERVICE_CODE");
		bodyMap.remove("transCode");
		bodyMap.remove("HOST_NO");
		bodyMap.remove("CONSUMER_SEQ_NO");
		requestMap.put("header", headMap);
		requestMap.put("body", bodyMap);
		BSZJSONRequest reqJson = new BSZJSONRequest();
		String requestMsg = reqJson.getRequestJson(requestMap);
		System.out.println("请求明文:" + requestMsg);
		// One GMCrypto instance is passed through both encryption and decryption within a single
		// call.
		String repJsonContent = executeOperation(requestMsg, crypto);
		System.out.println("receive message:" + repJsonContent);
		return repJsonContent;

	}
	/**
	 * 加密 发送接收解密 
	 * @param requestMsg
	 * @return
	 */
	public  String executeOperation(String requestMsg, GMCrypto crypto) {
		String reponseMsg = null;
		try {

 			String fullURL = BSZBCEPSetting.ApiURL;
			if (connection==null) {
				 connection= new B2CConnection();
			}
			// 加签加密 并且返回数据 解签解密
			if (BSZBCEPSetting.SignFlag) {
				requestMsg = this.getEncryption(requestMsg, crypto);

			}

			System.out.println("target httpURL:" + fullURL);
			System.out.println("send message:" + requestMsg);
			reponseMsg =  connection.sendAndReceive(fullURL, requestMsg);

			// 解密数据
			if (BSZBCEPSetting.SignFlag) {
				// requestMsg now holds the envelope produced by getEncryption. Only its body was
				// replaced, so the header's transCode is still readable here.
				JSONObject requestMsgJsonContent= JSONObject.fromObject(requestMsg);
				String headerMsg = requestMsgJsonContent.getString("header");
				JSONObject headerJsonMsg = JSONObject.fromObject(headerMsg);
				String transCodeVal = headerJsonMsg.getString("transCode");
				reponseMsg = this.setDecrypt(reponseMsg, transCodeVal, crypto);
			}
			return reponseMsg;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception becomes a 999999 error. sendReturnError does not print this code, and
			// the stack trace has already been printed.
			return sendReturnError("999999", e.getMessage());
		}

	}

	/**
	 * 加密数据
	 * 
	 * @param requestMsg
	 * @return
	 * @throws Exception
	 */
	public  String getEncryption(String requestMsg, GMCrypto crypto) throws Exception {
		try {
			String PublicKey = BSZBCEPSetting.ClientPublicKey;
			
			String ClientSM2File = BSZBCEPSetting.ClientSM2File;
			String CertPwd = BSZBCEPSetting.CertSecretKey; // 证书密码
			String CertSecretFile = BSZBCEPSetting.CertSecretFile;// 客户端私钥证书
			
			JSONObject jsonContent = JSONObject.fromObject(requestMsg);
			
			String bodyMsg = jsonContent.getString("body");
			String headerMsg = jsonContent.getString("header");
			JSONObject headerJsonMsg = JSONObject.fromObject(headerMsg);
			String transCodeVal = headerJsonMsg.getString("transCode");
			JSONObject bodyJsonMsg = JSONObject.fromObject(bodyMsg); 
			
			//处理array
			if ("OPCB000002".equals(transCodeVal) && bodyJsonMsg.has("ACCT_ARRAY")) {
				JSONArray acctArray = bodyJsonMsg.getJSONArray("ACCT_ARRAY");
				bodyJsonMsg.put("ACCT_ARRAY_YQZL",acctArray);
			}
			
			//处理array
			if ("OPCB000004".equals(transCodeVal) && bodyJsonMsg.has("ACCT_ARRAY")) {
				JSONArray acctArray = bodyJsonMsg.getJSONArray("ACCT_ARRAY");
				bodyJsonMsg.put("ACCT_ARRAY_YQZL2",acctArray);
			}
			
			//处理array
			if ("OPCB000035".equals(transCodeVal) && bodyJsonMsg.has("EBILL_HOLD_ARRAY_PROMPTPAY")) {
				JSONArray ebillHoldArrayPromptpay = bodyJsonMsg.getJSONArray("EBILL_HOLD_ARRAY_PROMPTPAY");
				bodyJsonMsg.put("EBILL_HOLD_ARRAY_PROMPTPAY_YQZL",ebillHoldArrayPromptpay);
			}
			String frontImge = null;
			// 取出图片字段，不参与加密
			if (("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal))  && bodyJsonMsg.containsKey("frontImge") && bodyJsonMsg.has("frontImge")) {
				frontImge = bodyJsonMsg.getString("frontImge");
				bodyJsonMsg.remove("frontImge");
			}
			
			// 加密 部分
			byte[] cipherSK = crypto.GMCrypto_ExportSessionKey(PublicKey);
			// The flag is added before serialization, so it ends up inside data.
			if (BSZBCEPSetting.noEncryptCodeList.contains(transCodeVal)) {
				bodyJsonMsg.put("noEncryptFlag", "true");
			} 
			// On this path the body is only HTML-escaped JSON, and sign holds a fixed marker. In
			// setDecrypt, a reply is read as plain only when its code is in noEncryptCodeList,
			// which is a separate list.
			if (BSZBCEPSetting.noSignTransCodeList.contains(transCodeVal)) {
				JSONObject jsonObject = new JSONObject();
				if ("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal)) {
					jsonObject.put("frontImge", frontImge);
				}
				jsonObject.put("data", StringEscapeUtils.escapeHtml(bodyJsonMsg.toString()));
				jsonObject.put("sign", "noSignTransCode");
				jsonObject.put("cipherSK", Util.byteToHex(cipherSK));
				jsonContent.put("body",  jsonObject);
			} else {
				
				// The plaintext body is encoded as GBK. The decrypted reply in setDecrypt is
				// decoded as UTF-8.
				byte[] ciphertext = crypto.GMCrypto_EncryptMsg(bodyJsonMsg.toString().getBytes("GBK"));
				String byteToHexCiphertext = Util.byteToHex(ciphertext); 

				// 加签
				byte[] clientCert = getSM2File(ClientSM2File);
				crypto.GMCrypto_SetClientCert(new String(clientCert), CertPwd);
				// The signature covers the ciphertext bytes, not the plaintext, and is sent
				// Base64-encoded.
				byte[] signData = crypto.GMCrypto_P7Sign(true, ciphertext);
				String signDataBase = new String(Base64.encode(signData));
				
				JSONObject jsonObject = new JSONObject();
				if ("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal)) {
					jsonObject.put("frontImge", frontImge);
				}
				jsonObject.put("data", byteToHexCiphertext);
				jsonObject.put("sign", signDataBase);
				jsonObject.put("cipherSK", Util.byteToHex(cipherSK));
				jsonContent.put("body",  jsonObject);
			}
			// Only the body was replaced and the header is unchanged. An
			// UnsupportedEncodingException makes this method return null.
			return jsonContent.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Success is taken only when the body's returnCode is exactly "000000". That path expects data
	 * and sign in the body; any other code takes the error branch.
	 */
	public  String setDecrypt(String reponseMsg, String transCodeVal, GMCrypto crypto) throws Exception {
		System.out.println("返回密文:{}" + reponseMsg);
		JSONObject jsonContent = JSONObject.fromObject(reponseMsg);
		String jsonHeader = jsonContent.getString("header");
		String jsonBody = jsonContent.getString("body");
		JSONObject jsonHeaderData = JSONObject.fromObject(jsonHeader);
		JSONObject jsonBodyData = JSONObject.fromObject(jsonBody);
		// 返回码成功
		if (jsonBodyData.has("returnCode") && "000000".equals(jsonBodyData.getString("returnCode"))) {

			String dataMsg = jsonBodyData.getString("data");
			String sign = jsonBodyData.getString("sign");

			// Plain replies are HTML-unescaped and parsed directly, and the sign value is not
			// checked.
			if (BSZBCEPSetting.noEncryptCodeList.contains(transCodeVal)) {
				dataMsg = StringEscapeUtils.unescapeHtml(dataMsg);
				jsonBodyData = JSONObject.fromObject(dataMsg);
				formatResponse( jsonContent, jsonHeaderData, jsonBodyData);
			} else {
				// 验签
				boolean verifyResult = crypto.GMCrypto_P7Verify(Base64.decode(sign), dataMsg.getBytes());
				System.out.println("验签是否成功:" + verifyResult);
				if (verifyResult) {
					// 解密
					byte[] decryptData = crypto.GMCrypto_DecryptMsg(Util.hexToByte(dataMsg));
					String bodyStr = new String(decryptData, StandardCharsets.UTF_8);
					// The decrypted text replaces the body and is parsed again, so formatResponse
					// sees the server's own returnCode and returnMessage.
					jsonContent.put("body", bodyStr);
					jsonBody = jsonContent.getString("body");
					jsonBodyData = JSONObject.fromObject(jsonBody);
					formatResponse( jsonContent, jsonHeaderData, jsonBodyData);
				} else {
					
					// On a failed verification the header gets 999999, and the body keeps every
					// field except the six removed below.
					String returnCode = "999999";
					String returnMessage = "验签失败";
					jsonHeaderData.put("RET_CODE", returnCode);
					jsonHeaderData.put("RET_MSG", returnMessage);
	
					// 验签失败
					jsonBodyData.remove("data");
					jsonBodyData.remove("sign");
					jsonBodyData.remove("errorCode"); 
					jsonBodyData.remove("errorMsg");
					jsonBodyData.remove("returnCode"); 
					jsonBodyData.remove("returnMessage");
					jsonContent.put("header",  jsonHeaderData);
					jsonContent.put("body",  jsonBodyData);
				}
			}
		} else {
			// Also reached when returnCode is missing, and then errorCode and errorMsg must be
			// present, or getString throws.
			String errorCode = jsonBodyData.getString("errorCode"); 
			String errorMsg = jsonBodyData.getString("errorMsg");
			jsonHeaderData.put("RET_CODE", errorCode);
			jsonHeaderData.put("RET_MSG", errorMsg);

			jsonBodyData.remove("data");
			jsonBodyData.remove("sign");
			jsonBodyData.remove("errorCode");
			jsonBodyData.remove("errorMsg");
			jsonBodyData.remove("returnCode");
			jsonBodyData.remove("returnMessage");
			jsonContent.put("header", jsonHeaderData);
			jsonContent.put("body", jsonBodyData);
		}
		return jsonContent.toString();
	}
	/**
	 * Moves returnCode and returnMessage into the header as RET_CODE and RET_MSG and drops
	 * transCode from the header. It then renames the _YQZL arrays for certain codes: for example,
	 * under OPCB000018, BANK_RESULT_ARRAY_YQZL becomes RESULT_ARRAY.
	 */
	private void formatResponse( JSONObject jsonContent, JSONObject jsonHeaderData,
			JSONObject jsonBodyData) {
		String returnCode = jsonBodyData.getString("returnCode");
		String returnMessage = jsonBodyData.getString("returnMessage");
		jsonBodyData.remove("returnCode");
		jsonBodyData.remove("returnMessage");
		jsonBodyData.remove("errorCode");
		jsonBodyData.remove("errorMsg");
		jsonHeaderData.put("RET_CODE", returnCode);
		jsonHeaderData.put("RET_MSG", returnMessage);
		//解析
		String transCodeVal = jsonHeaderData.getString("transCode");
		jsonHeaderData.remove("transCode");
		if ("OPCB000002".equals(transCodeVal) && jsonBodyData.has("RESULT_ARRAY_YQZL")) {
			 
			JSONArray resultArray = jsonBodyData.getJSONArray("RESULT_ARRAY_YQZL");
			jsonBodyData.put("RESULT_ARRAY", resultArray);
			jsonBodyData.remove("RESULT_ARRAY_YQZL");
		}
		if ("OPCB000014".equals(transCodeVal)) {
			if (jsonBodyData.has("BILL_ARRAY_YQZL")) {
				 
				JSONArray resultArray = jsonBodyData.getJSONArray("BILL_ARRAY_YQZL");
				jsonBodyData.put("BILL_ARRAY", resultArray);
				jsonBodyData.remove("BILL_ARRAY_YQZL");
			}
			if (jsonBodyData.has("DETAIL_ARRAY_YQZL")) {
				 
				JSONArray resultArray = jsonBodyData.getJSONArray("DETAIL_ARRAY_YQZL");
				jsonBodyData.put("DETAIL_ARRAY", resultArray);
				jsonBodyData.remove("DETAIL_ARRAY_YQZL");
			}
		}
		if ("OPCB000018".equals(transCodeVal) && jsonBodyData.has("BANK_RESULT_ARRAY_YQZL")) {
			 
			JSONArray resultArray = jsonBodyData.getJSONArray("BANK_RESULT_ARRAY_YQZL");
			jsonBodyData.put("RESULT_ARRAY", resultArray);
			jsonBodyData.remove("BANK_RESULT_ARRAY_YQZL");
		}
		
		if ("OPCB000024".equals(transCodeVal) && jsonBodyData.has("TRAN_LIST_ARRAY_YQZL")) {
			 
			JSONArray resultArray = jsonBodyData.getJSONArray("TRAN_LIST_ARRAY_YQZL");
			jsonBodyData.put("TRAN_LIST_ARRAY", resultArray);
			jsonBodyData.remove("TRAN_LIST_ARRAY_YQZL");
		}
		
		if ("OPCB000025".equals(transCodeVal) && jsonBodyData.has("TRAB_RESULT_ARRAY_YQZL")) {
			 
			JSONArray resultArray = jsonBodyData.getJSONArray("TRAB_RESULT_ARRAY_YQZL");
			jsonBodyData.put("RESULT_ARRAY", resultArray);
			jsonBodyData.remove("TRAB_RESULT_ARRAY_YQZL");
		}
		
		
		// The header and body objects were parsed from strings, so edits to them count only once
		// they are put back into jsonContent.
		jsonContent.put("header", jsonHeaderData);
		jsonContent.put("body", jsonBodyData);
	}

	/**
	 * 初始化方法
	 * 
	 * @return
	 */
	public int initialize(String fileName) {
		// A fast check without the lock, repeated in initializeReal under synchronized. After an
		// exception the flag stays false, so the next call retries.
		if (BSZBCEPSetting.isAPIInitialize) {
			return 0;
		} else {
			try {
				return initializeReal(fileName);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * 初始化方法
	 * 
	 * @param fileName  配置文件路径
	 * @return
	 * @throws Exception
	 */
	public synchronized int initializeReal(String fileName) throws Exception {
		if (BSZBCEPSetting.isAPIInitialize) {
			return 0;
		}
		   
		// The constructor is called only for its effect on BSZBCEPSetting's static fields. If it
		// throws, the flag below is never set.
		new BSZBCEPSetting(fileName);
		System.out.println("API Initialize{}{}  解析配置文件  初始化成功");
		BSZBCEPSetting.isAPIInitialize = true; 
		return 0;

	}

	/**
	 * The message is quoted by JSONUtils.quote, but the code is inserted raw. For example,
	 * ("API000001", msg) gives {"header":{"RET_CODE":"API000001","RET_MSG":"…"},"body":{}}.
	 */
	private String sendReturnError(String returnCode, String returnMessage) {
		String returnContent = "{\"header\":{\"RET_CODE\":\""
				+ returnCode + "\",\"RET_MSG\":" + JSONUtils.quote(returnMessage)
				+ "},\"body\":{}}";
		if (!"999999".equals(returnCode)) {
			System.out.println(returnContent);
		}
 		return returnContent;
	}

	public static byte[] getSM2File(String filePath) throws Exception {
		try (FileInputStream inputStream = new FileInputStream(filePath)) {   
				 
				// The output array is sized from available() up front, then filled in 64 KiB
				// chunks. Any exception is printed, and the method returns null.
				byte[] out = new byte[inputStream.available()];
				byte[] buffer = new byte[65536];
				int rLength = 0;
				int inOff = 0;
				while ((rLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
					System.arraycopy(buffer, 0, out, inOff, rLength);
					inOff += rLength;
				}
				return out;
 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	} 
}
