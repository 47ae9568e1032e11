/*
 * Sends a request map to a remote API over B2CConnection and returns the reply as JSON.
 * sendAndReceive checks three routing fields, moves them into a header next to the remaining body,
 * and serializes the result through BSZJSONRequest. executeOperation then sends it. When
 * BSZBCEPSetting.SignFlag is set, it encrypts and signs the body before sending, and verifies and
 * decrypts the reply afterwards. Every setting is read from static fields of BSZBCEPSetting, so
 * initialize must succeed first. getEncryption creates the crypto object that setDecrypt reuses
 * for the same request, so the two must run on one instance in that order.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringEscapeUtils;

//方法说明
//    sendAndReceive 发送请求信息, 包含了请求及返回解析所有代码, 供调用者使用此方法完成请求和应答
public class OldBSZBECPClient {

    /**
     * Like Message and reCode, this is only set and read through its accessors; no request method
     * below writes it.
     */
    private String lastErr; // 错误信息
    private String Message; // 消息

    private String reCode; //返回代码
    private B2CConnection connection = null;
    /**
     * Shared by every instance; SimpleDateFormat keeps mutable state while formatting, which is
     * why GetLongDate and GetDate lock on it.
     */
    private static DateFormat dateFormat14 = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    private static DateFormat dateFormat8 = new SimpleDateFormat("yyyyMMdd");

    //  通信层结构返回的返回码和返回信息
    private String returnCode;
    /**
     * Only the setters change these fields; setDecrypt declares locals with the same names, so
     * reply codes never reach them.
     */
    private String returnMessage;

    /**
     * Replaced by each getEncryption call and kept so setDecrypt verifies and decrypts with the
     * same object; it stays null until the first signed request.
     */
    GMCrypto crypto = null;

    /**
     * 方法说明 封装请求接口的输入输出, 调用者只需要调用此接口即可完成整个接口的调用和返回
     *
     * @param bodyMap 已组装好的BODY包
     * @return 返回请求返回的JSON包
     */
    public String sendAndReceive(Map<String, Object> bodyMap) {
        //检查初始化配置
        if (!BSZBCEPSetting.isAPIInitialize) {
            // Checked before any setting is read, so a missing configuration yields a JSON error
            // envelope instead of a null URL or key.
            return sendReturnError("API000000", "未初始化配置或初始化配置异常请查看日志");
        }

        // Empty defaults let an absent key reach the same missing-field error as a blank value; a
        // non-String value fails the cast, and that exception is not caught here.
        String SERVICE_CODE = "";
        String CONSUMER_SEQ_NO = "";
        String HOST_NO = "";
        if (bodyMap.containsKey("SERVICE_CODE")){
            SERVICE_CODE = (String) bodyMap.get("SERVICE_CODE");
        }
        if (bodyMap.containsKey("CONSUMER_SEQ_NO")){
            CONSUMER_SEQ_NO = (String) bodyMap.get("CONSUMER_SEQ_NO");
        }
        if (bodyMap.containsKey("HOST_NO")){
            HOST_NO = (String) bodyMap.get("HOST_NO");
        }

        // trim makes a whitespace-only value count as missing.
        if (SERVICE_CODE == null || "".equals(SERVICE_CODE.trim())) {
            return sendReturnError("API000001", "请求数据组包错误  缺少请求字段  [SERVICE_CODE]必输");
        }
        // Length is taken untrimmed and must be exactly 10: "OPCB000002" passes, while "OPCB02"
        // returns API000002.
        if (SERVICE_CODE.length() != 10) {
            return sendReturnError("API000002", "请求数据组包错误  请求字段格式错误  [SERVICE_CODE]长度错误");
        }

        if (CONSUMER_SEQ_NO == null || "".equals(CONSUMER_SEQ_NO.trim())) {
            return sendReturnError("API000003", "请求数据组包错误  缺少请求字段  缺少流水号[CONSUMER_SEQ_NO]字段");
        }

        if (HOST_NO == null || "".equals(HOST_NO.trim())) {
            return sendReturnError("API000004", "请求数据组包错误  缺少请求字段  缺少流水号[HOST_NO]字段");
        }

        //1.ObjectToJson
        Map<String, Object> requestMap = new HashMap<String, Object>();
        Map<String, Object> headMap = new HashMap<String, Object>();
        // transCode duplicates SERVICE_CODE because getEncryption and executeOperation read
        // transCode back from this header to choose per-code handling.
        headMap.put("version", "1.0");
        headMap.put("SERVICE_CODE", SERVICE_CODE);
        headMap.put("transCode", SERVICE_CODE);
        headMap.put("HOST_NO", HOST_NO);
        headMap.put("CONSUMER_SEQ_NO", CONSUMER_SEQ_NO);

        // These removals change the caller's map, so passing the same map again fails the
        // SERVICE_CODE check with API000001.
        bodyMap.remove("SERVICE_CODE");
        bodyMap.remove("transCode");
        bodyMap.remove("HOST_NO");
        bodyMap.remove("CONSUMER_SEQ_NO");
        requestMap.put("header", headMap);
        requestMap.put("body", bodyMap);

        BSZJSONRequest reqJson = new BSZJSONRequest();
        // getEncryption parses this text and expects top-level header and body keys.
        String requestMsg = reqJson.getRequestJson(requestMap);
        System.out.println("请求明文:" + requestMsg);

        //2.执行请求
        String repJsonContent = this.executeOperation(requestMsg);
        System.out.println("receive message:" + repJsonContent);
        return repJsonContent;
    }

    /**
     * 方法说明 接口请求类, 通过B2CConnection发送请求并接收应答
     *
     * @param requestMsg 请求明文JSON包
     * @return 返回请求返回的JSON包(开启加签时为解密后的明文)
     */
    public String executeOperation(String requestMsg) {
        String reponseMsg = null;
        try {
            String fullURL = BSZBCEPSetting.ApiURL;
            // Created on first use and reused for every later request through this client.
            if(connection == null)
            {
                connection = new B2CConnection();
            }

            if (BSZBCEPSetting.SignFlag) { // 加密过程
                // From here requestMsg holds the encrypted envelope, but its header is left as
                // plain JSON.
                requestMsg = getEncryption(requestMsg);
            }

            System.out.println("target httpURL:" + fullURL);
            System.out.println("send message:" + requestMsg);
            reponseMsg = connection.sendAndReceive(fullURL, requestMsg);

            if (BSZBCEPSetting.SignFlag) {
                // Because encryption keeps the header readable, transCode can be read from the
                // sent message rather than passed in.
                JSONObject requestMsgJsonContent = JSONObject.fromObject(requestMsg);
                String headerMsg = requestMsgJsonContent.getString("header");
                JSONObject headerJsonMsg = JSONObject.fromObject(headerMsg);
                String transCodeVal = headerJsonMsg.getString("transCode");

                reponseMsg = setDecrypt(reponseMsg, transCodeVal);
            }
        } catch (Exception e) {
            // Any failure, including JSON parsing, signature setup or transport, becomes a 999999
            // envelope carrying the exception text, and sendReturnError does not print it.
            return sendReturnError("999999", e.getMessage());
        }
        return reponseMsg;
    }

    /**
     * 加密方法，对明文做加密，以及签名
     *
     * @param requestMsg 请求明文
     * @return 请求密文
     * @throws Exception
     */
    public String getEncryption(String requestMsg) throws Exception {

        try {
            // A new instance for every call, so setDecrypt later uses the session set up by this
            // request.
            crypto = new GMCrypto();

            final String PublicKey = BSZBCEPSetting.ClientPublicKey; // 客户公钥
            final String ClientSM2File = BSZBCEPSetting.ClientSM2File; // 客户签名证书文件
            final String CertPwd = BSZBCEPSetting.CertSecretKey; // 证书密钥
            final String CertSecretFile = BSZBCEPSetting.CertSecretFile;

            // header and body are read as strings and reparsed, so bodyJsonMsg is a separate
            // object that can be changed before it replaces body.
            JSONObject jsonContent = JSONObject.fromObject(requestMsg);
            String bodyMsg = jsonContent.getString("body");
            String headerMsg = jsonContent.getString("header");
            JSONObject headerJsonMsg = JSONObject.fromObject(headerMsg);
            String transCodeVal = headerJsonMsg.getString("transCode");

            JSONObject bodyJsonMsg = JSONObject.fromObject(bodyMsg);
            // The array is copied, not moved: {"ACCT_ARRAY":[a]} becomes
            // {"ACCT_ARRAY":[a],"ACCT_ARRAY_YQZL":[a]}, and both keys go out inside the body.
            if ("OPCB000002".equals(transCodeVal) && bodyJsonMsg.has("ACCT_ARRAY")) {
                JSONArray acctArray = bodyJsonMsg.getJSONArray("ACCT_ARRAY");
                bodyJsonMsg.put("ACCT_ARRAY_YQZL", acctArray);
            }
            if ("OPCB000004".equals(transCodeVal) && bodyJsonMsg.has("ACCT_ARRAY")) {
                JSONArray acctArray = bodyJsonMsg.getJSONArray("ACCT_ARRAY");
                bodyJsonMsg.put("ACCT_ARRAY_YQZL2", acctArray);
            }

            if ("OPCB000035".equals(transCodeVal) && bodyJsonMsg.has("EBILL_HOLD_ARRAY_PROMPTPAY")) {
                JSONArray ebillHoldArrayPromptpay = bodyJsonMsg.getJSONArray("EBILL_HOLD_ARRAY_PROMPTPAY");
                bodyJsonMsg.put("EBILL_HOLD_ARRAY_PROMPTPAY_YQZL", ebillHoldArrayPromptpay);
            }

            String frontImge = null;
            // For these two codes the image is taken out of the body and later placed beside data
            // and sign, so it is never part of the encrypted or escaped payload; for other codes
            // it stays in the body.
            if (("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal)) && bodyJsonMsg.containsKey("frontImge")) {
                if (bodyJsonMsg.has("frontImge")) {
                    frontImge = bodyJsonMsg.getString("frontImge");
                    bodyJsonMsg.remove("frontImge");
                }
            }

            // Exported using the configured client public key and sent as hex in cipherSK on both
            // branches below.
            byte[] cipherSK = crypto.GMCrypto_ExportSessionKey(PublicKey);

            //当前交易码不加密
            if (BSZBCEPSetting.noEncryptCodeList.contains(transCodeVal))
            {
                bodyJsonMsg.put("noEncryptFlag", "true");
            }

            if (BSZBCEPSetting.noSignTransCodeList.contains(transCodeVal))
            {
                JSONObject jsonObject = new JSONObject();

                if ("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal)) {
                    jsonObject.put("frontImge", frontImge);
                }

                // escapeHtml turns quotes into entities, so {"a":"1"} is sent as
                // {&quot;a&quot;:&quot;1&quot;}; setDecrypt reverses it for codes in
                // noEncryptCodeList.
                jsonObject.put("data", StringEscapeUtils.escapeHtml(bodyJsonMsg.toString()));
                jsonObject.put("sign", "noSignTransCode");
                jsonObject.put("cipherSK", Util.byteToHex(cipherSK));
                jsonContent.put("body", jsonObject);
            }
            else
            {
                // The body is encoded as GBK before encryption, and the ciphertext travels hex
                // encoded.
                byte[] ciphertext = crypto.GMCrypto_EncryptMsg(bodyJsonMsg.toString().getBytes("GBK"));// GBK编码
                String byteToHexCiphertext = Util.byteToHex(ciphertext);
                // The certificate file is read on every call; if reading fails, getSM2File returns
                // null and new String throws, which executeOperation reports as 999999.
                byte[] clientCert = getSM2File(ClientSM2File);
                crypto.GMCrypto_SetClientCert(new String(clientCert), CertPwd);

                // The signature covers the raw ciphertext bytes, not the plaintext, and is sent
                // Base64 encoded.
                byte[] signData = crypto.GMCrypto_P7Sign(true, ciphertext);
                String signDataBase = new String(Base64.encode(signData));
                JSONObject jsonObject = new JSONObject();

                if ("OPCB000048".equals(transCodeVal) || "OPCB000058".equals(transCodeVal)) {
                    jsonObject.put("frontImge", frontImge);
                }

                jsonObject.put("data", byteToHexCiphertext);
                jsonObject.put("sign", signDataBase);
                jsonObject.put("cipherSK", Util.byteToHex(cipherSK));
                jsonContent.put("body", jsonObject);
            }

            return jsonContent.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 解密返回字符串方法，对密文做验签、解密操作
     *
     * @param reponseMsg 返回密文
     * @param transCodeVal 请求交易码
     * @return 返回明文
     * @throws Exception
     */
    public String setDecrypt(String reponseMsg, String transCodeVal) throws Exception{

        System.out.println("返回密文:{}" + reponseMsg);

        String jsonHeader;
        String jsonBody;
        String dataMsg;
        String sign;
        // These locals hide the fields of the same names, so nothing here changes getReturnCode or
        // getReturnMessage.
        String returnCode;
        String returnMessage;

        JSONObject jsonContent = JSONObject.fromObject(reponseMsg);
        jsonHeader = jsonContent.getString("header");
        jsonBody = jsonContent.getString("body");

        JSONObject jsonHeaderData = JSONObject.fromObject(jsonHeader);
        JSONObject jsonBodyData = JSONObject.fromObject(jsonBody);

        // Success requires the body's returnCode to be exactly "000000". Otherwise the else branch
        // calls getString on errorCode and errorMsg, which throws if either key is absent and ends
        // as a 999999 reply.
        if (jsonBodyData.has("returnCode") && "000000".equals(jsonBodyData.getString("returnCode"))) {
            dataMsg = jsonBodyData.getString("data");
            sign = jsonBodyData.getString("sign");
            //noEncrypt交易不解密
            if (BSZBCEPSetting.noEncryptCodeList.contains(transCodeVal))
            {
                dataMsg = StringEscapeUtils.unescapeHtml(dataMsg);
                jsonBodyData = JSONObject.fromObject(dataMsg);
                formatResponse(jsonContent, jsonHeaderData, jsonBodyData);
            }
            else
            {
                // Verification runs over the bytes of the hex text as received. Decryption then
                // runs over the hex-decoded bytes, and the plaintext is read as UTF-8.
                final boolean verifyResult = crypto.GMCrypto_P7Verify(Base64.decode(sign), dataMsg.getBytes());
                System.out.println("验签是否成功:" + verifyResult);
                if (verifyResult) {
                    byte[] decryptData = crypto.GMCrypto_DecryptMsg(Util.hexToByte(dataMsg));
                    String bodyStr = new String(decryptData, StandardCharsets.UTF_8);
                    // Storing the plaintext and reading it back leaves jsonBodyData as the parsed
                    // decrypted object for formatResponse.
                    jsonContent.put("body", bodyStr);
                    jsonBody = jsonContent.getString("body");
                    jsonBodyData = JSONObject.fromObject(jsonBody);
                    formatResponse(jsonContent, jsonHeaderData, jsonBodyData);
                } else {
                    // formatResponse is skipped on this path, so transCode stays in the header and
                    // no _YQZL arrays are renamed.
                    returnCode = "999999";
                    returnMessage = "验签失败";
                    jsonHeaderData.put("RET_CODE", returnCode);
                    jsonHeaderData.put("RET_MSG", returnMessage);
                    jsonBodyData.remove("data");
                    jsonBodyData.remove("sign");
                    jsonBodyData.remove("errorCode");
                    jsonBodyData.remove("errorMsg");
                    jsonBodyData.remove("returnCode");
                    jsonBodyData.remove("returnMessage");
                    jsonContent.put("header", jsonHeaderData);
                    jsonContent.put("body", jsonBodyData);
                }
            }
        } else {
            // The service's error fields replace RET_CODE and RET_MSG, and the transport keys are
            // stripped, leaving only business fields in the body.
            returnCode = jsonBodyData.getString("errorCode");
            returnMessage = jsonBodyData.getString("errorMsg");
            jsonHeaderData.put("RET_CODE", returnCode);
            jsonHeaderData.put("RET_MSG", returnMessage);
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
     * Moves the body's returnCode and returnMessage into header RET_CODE and RET_MSG, drops
     * transCode, and renames per-code _YQZL arrays back to their plain names. For example, for
     * OPCB000018 a BANK_RESULT_ARRAY_YQZL entry becomes RESULT_ARRAY. Both fields must be present,
     * or getString throws.
     */
    private void formatResponse(JSONObject jsonContent, JSONObject jsonHeaderData, JSONObject jsonBodyData) {
        String returnCode;
        String returnMessage;
        returnCode = jsonBodyData.getString("returnCode");
        returnMessage = jsonBodyData.getString("returnMessage");
        jsonBodyData.remove("returnCode");
        jsonBodyData.remove("returnMessage");
        jsonBodyData.remove("errorCode");
        jsonBodyData.remove("errorMsg");
        jsonHeaderData.put("RET_CODE", returnCode);
        jsonHeaderData.put("RET_MSG", returnMessage);
        // transCode comes from the reply header, and is removed so successful replies never expose
        // it.
        String transCodeVal = jsonHeaderData.getString("transCode");
        jsonHeaderData.remove("transCode");
        if ("OPCB000002".equals(transCodeVal) && jsonBodyData.has("RESULT_ARRAY_YQZL")) {
            JSONArray resultArray = jsonBodyData.getJSONArray("RESULT_ARRAY_YQZL");
            jsonBodyData.put("RESULT_ARRAY", resultArray);
            jsonBodyData.remove("RESULT_ARRAY_YQZL");
        }
        // The two arrays are renamed independently, so a reply with only one of them still has
        // that one converted.
        if ("OPCB000014".equals(transCodeVal)) {
            if (jsonBodyData.has("BILL_ARRAY_YQZL")) {
                JSONArray billArray = jsonBodyData.getJSONArray("BILL_ARRAY_YQZL");
                jsonBodyData.put("BILL_ARRAY", billArray);
                jsonBodyData.remove("BILL_ARRAY_YQZL");
            }

            if (jsonBodyData.has("DETAIL_ARRAY_YQZL")) {
                JSONArray detailArray = jsonBodyData.getJSONArray("DETAIL_ARRAY_YQZL");
                jsonBodyData.put("DETAIL_ARRAY", detailArray);
                jsonBodyData.remove("DETAIL_ARRAY_YQZL");
            }
        }

        if ("OPCB000018".equals(transCodeVal) && jsonBodyData.has("BANK_RESULT_ARRAY_YQZL")) {
            JSONArray bankResultArray = jsonBodyData.getJSONArray("BANK_RESULT_ARRAY_YQZL");
            jsonBodyData.put("RESULT_ARRAY", bankResultArray);
            jsonBodyData.remove("BANK_RESULT_ARRAY_YQZL");
        }

        if ("OPCB000024".equals(transCodeVal) && jsonBodyData.has("TRAN_LIST_ARRAY_YQZL")) {
            JSONArray tranListArray = jsonBodyData.getJSONArray("TRAN_LIST_ARRAY_YQZL");
            jsonBodyData.put("TRAN_LIST_ARRAY", tranListArray);
            jsonBodyData.remove("TRAN_LIST_ARRAY_YQZL");
        }

        // The source key is used as spelled and, as with OPCB000018, ends up under RESULT_ARRAY.
        if ("OPCB000025".equals(transCodeVal) && jsonBodyData.has("TRAB_RESULT_ARRAY_YQZL")) {
            JSONArray tranResultArray = jsonBodyData.getJSONArray("TRAB_RESULT_ARRAY_YQZL");
            jsonBodyData.put("RESULT_ARRAY", tranResultArray);
            jsonBodyData.remove("TRAB_RESULT_ARRAY_YQZL");
        }
        // Writing both objects back makes the rewritten header and body part of the string
        // setDecrypt returns.
        jsonContent.put("header", jsonHeaderData);
        jsonContent.put("body", jsonBodyData);
    }

    /**
     * 方法说明 设置错误信息
     *
     * @param lastErr 错误信息
     */
    public void setLastErr(String lastErr) {
        this.lastErr = lastErr;
    }

    /**
     * 方法说明 设置发送报文
     *
     * @param message 发送报文
     */
    public void setMessage(String message) {
        Message = message;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    /**
     * 方法说明 获取详细时间
     *
     * @return yyyyMMddHHmmss格式的当前时间
     */
    public String GetLongDate() {
        // Locking on the shared formatter stops concurrent calls from mixing its internal state.
        synchronized (dateFormat14) {
            return dateFormat14.format(new Date());
        }
    }

    /**
     * 方法说明 获取日期
     *
     * @return yyyyMMdd格式的当前日期
     */
    public String GetDate() {
        synchronized (dateFormat8) {
            return dateFormat8.format(new Date());
        }
    }

    /**
     * 方法说明 获取错误信息
     *
     * @return 错误信息
     */
    public String getLastErr() {
        return lastErr;
    }

    /**
     * 方法说明 获取发送报文
     *
     * @return 发送报文
     */
    public String getMessage() {
        return Message;
    }

    /**
     * 方法说明 获取返回代码
     *
     * @return 返回代码
     */
    public String getReCode() {

        return reCode;
    }

    /**
     * 方法说明 设置返回代码
     *
     * @param reCode 返回代码
     */
    public void setReCode(String reCode) {
        this.reCode = reCode;
    }

    /**
     * @param fileName 配置文件路径
     * @return 返回0表示初始化成功, 返回-1表示初始化异常
     */
    public int initialize(String fileName) {

        // Returns 0 at once when already set; any exception from loading prints its stack trace
        // and yields -1.
        if (BSZBCEPSetting.isAPIInitialize) return 0;

        try {
            return initializeReal(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;//初始化异常
    }


    public synchronized int initializeReal(String fileName)throws Exception {
        if (BSZBCEPSetting.isAPIInitialize) return 0;

        // The constructor loads the settings; the flag is set only after it returns without
        // throwing, so a failed load leaves it false and a later call tries again.
        new BSZBCEPSetting(fileName);
        System.out.println("API Initialize{}{}  解析配置文件  初始化成功");
        BSZBCEPSetting.isAPIInitialize = true;
        return 0;
    }

    /**
     * RET_MSG goes through JSONUtils.quote, so quotes in exception text keep the JSON valid.
     * sendReturnError("API000002","x") gives
     * {"header":{"RET_CODE":"API000002","RET_MSG":"x"},"body":{}}. 999999 envelopes are returned
     * without being printed.
     */
    private String sendReturnError(String returnCode, String returnMessage) {
        String returnContent = "{\"header\":{\"RET_CODE\":\"" + returnCode + "\",\"RET_MSG\":" + JSONUtils.quote(returnMessage)
                + "},\"body\":{}}";
        if(!"999999".equals(returnCode)){
            System.out.println(returnContent);
        }
        return returnContent;
    }

    /**
     * Sizes the output from available() before reading, then copies chunks of up to 64 KiB at a
     * running offset; any exception prints its trace and the method returns null.
     */
    public static byte[] getSM2File(String filePath) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            byte[] out = new byte[inputStream.available()];
            byte[] buffer = new byte[1024 * 64];
            int rLength;
            int offset = 0;
            while ((rLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                System.arraycopy(buffer, 0, out, offset, rLength);
                offset += rLength;
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
