/*
 * Loads a properties file into public static fields that the rest of the package reads: the API
 * URL, signing certificate settings, transaction codes exempt from signing or encryption, and HTTP
 * timeouts. The constructor loads and checks the file only while isAPIInitialize is false, and
 * throws with a message naming the first bad key. Fields are assigned one by one as they are
 * checked, so after a failure the fields checked before it keep their new values.
 */
package com.renrabex.becp.signature;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 读取配置文件并初始化接口参数
 */

public class BSZBCEPSetting {    
	public static String ApiURL;                    //服务地址    
	public static String ClientPublicKey;        // 核心系统公钥证书路径
	public static String ClientSM2File;            // 客户端国密证书路径
	public static String CertSecretKey;            // 国密证书密钥
	public static String CertSecretFile;            // 经办员安全小项目文件地址
	/**
	 * Filled from semicolon-separated properties only when SignFlag is true; otherwise they keep
	 * whatever an earlier load put in them.
	 */
	public static List<String> noSignTransCodeList=new ArrayList<String>();//不需要加签名交易代码
	public static List<String> noEncryptCodeList=new ArrayList<String>();//不需要加密交易代码
	public static boolean SignFlag;           		//是否进行数字签名验签
    public static int ReadTimeout;
    public static int ConnTimeout;
	/**
	 * This class only ever assigns false, so here each call of the file constructor reloads the
	 * file.
	 */
	public static boolean isAPIInitialize;
	
	/**
	 * Kept per instance so getProperty can read keys that are not copied into static fields; null
	 * after the no-arg constructor, and empty when loading was skipped.
	 */
	private Properties properties = null;


	public BSZBCEPSetting() {
		
	}

	/**
	 * 根据配置文件，初始化B2C接口api
	 * @param propertyFileName 配置文件路径名，包含路径及文件名称
	 * @throws Exception
	 */
	public BSZBCEPSetting(String propertyFileName) throws Exception {
		properties = new Properties();
		FileInputStream in;
		try {
			if (!isAPIInitialize) {
				in = new FileInputStream(propertyFileName);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
				String result = checkAndInitParams(properties);
				// checkAndInitParams returns "0" on success, otherwise a message naming the
				// missing or blank key.
				if(!"0".equals(result)) {
					isAPIInitialize = false;
					throw new Exception("初始化配置异常" + "  异常原因：" + result);
				}
				
			}				
		} catch (FileNotFoundException fileNotFound) {
			System.out.println("初始化配置文件" + "  读取配置文件异常" +
					"  找不到配置文件" + "  请查看文件路径是否正确");
			// Printed and rethrown, so the caller still sees the original exception.
			throw fileNotFound;
		}	
		catch (IOException ioException) {
			System.out.println("初始化配置文件" + "  读取配置文件异常" +
					ioException.getMessage() );
			throw ioException;
		}
	}
	
	
	private String checkAndInitParams(Properties properties)
			throws Exception {
		// 检查服务器地址
		if (properties.containsKey("ApiURL")) {
			ApiURL = properties.getProperty("ApiURL");
			if (!hasText(ApiURL)) {
				return "ApiURL 参数设置不正确";
			}
		} else {
			return "缺少 ApiURL 参数";
		}
		
		// 检查是否需要进行签名验签
		if (properties.containsKey("SignFlag")) {
			// parseBoolean gives true only for "true" in any case; any other text means false, and
			// the certificate keys are then not checked.
			SignFlag = Boolean.parseBoolean(properties.getProperty("SignFlag"));
		} else {
			SignFlag = false;
		}
		if (SignFlag) {
			// 检查核心公钥证书参数
			if (properties.containsKey("ClientPublicKey")) {
				ClientPublicKey = properties.getProperty("ClientPublicKey");
				if (!hasText(ClientPublicKey)) {
					return "ClientPublicKey 参数设置不正确";
				}
			} else {
				return "缺少 ClientPublicKey 参数";
			}
			
			// 检查国密证书参数
			if (properties.containsKey("ClientSM2File")) {
				ClientSM2File = properties.getProperty("ClientSM2File");
				if (!hasText(ClientSM2File)) {
					return "ClientSM2File 参数设置不正确";
				}
			} else {
				return "缺少 ClientSM2File 参数";
			}
			
			// 检查国密证书密钥参数
			if (properties.containsKey("CertSecretKey")) {
				CertSecretKey = properties.getProperty("CertSecretKey");
				if (!hasText(CertSecretKey)) {
					return "CertSecretKey 参数设置不正确";
				}
			} else {
				return "缺少 CertSecretKey 参数";
			}
			
			// 检查经办员安全小项目文件参数
			if (properties.containsKey("CertSecretFile")) {
				CertSecretFile = properties.getProperty("CertSecretFile");
				if (!hasText(CertSecretFile)) {
					return "CertSecretFile 参数设置不正确";
				}
			} else {
				return "缺少 CertSecretFile 参数";
			}
			// Cleared before refilling so a reload does not add the same codes twice; for example
			// "A01;B02" gives [A01, B02].
			noSignTransCodeList.clear();
			noEncryptCodeList.clear();
			String noSignTransCodes = properties.getProperty("noSignTransCodes");
			 if(hasText(noSignTransCodes)){
				 String[] arr=noSignTransCodes.split(";");
				 for(int i=0;i<arr.length;i++){
					 noSignTransCodeList.add(arr[i]);
				 }
			 }
			 String noEncryptCode = properties.getProperty("noEncryptCodes");
			 if(hasText(noEncryptCode)){
				 String[] arr=noEncryptCode.split(";");
				 for(int i=0;i<arr.length;i++){
					 noEncryptCodeList.add(arr[i]);
				 }
			 }
		}
		
		if (properties.containsKey("ReadTimeout")) {
			String readTimeout = properties.getProperty("ReadTimeout");
			if(hasText(readTimeout)){
				// parseInt throws NumberFormatException on non-numeric text, and it leaves the
				// constructor unhandled; a blank or missing value means 60000 ms.
				ReadTimeout = Integer.parseInt(readTimeout);
			} else {
				ReadTimeout = 60000; 
			}
		} else {
			ReadTimeout = 60000; 
		}
		
		if (properties.containsKey("ConnTimeout")) {
			String connTimeout = properties.getProperty("ConnTimeout");
			if(hasText(connTimeout)){
				ConnTimeout = Integer.parseInt(connTimeout);
			} else {
				ConnTimeout = 60000; 
			}
		} else {
			ConnTimeout = 60000; 
		}
		
		return "0";
	}
	
	/**
	 * Prints a generic warning whenever it returns false, even for optional keys such as
	 * noSignTransCodes.
	 */
	public boolean hasText(String s) {
		if (null != s && s.trim().length() > 0)
			return true;
		System.out.println("初始化配置文件" + "  参数设置不正确" +
				"  参数设置不正确");
		return false;
	}

	/**
	 * Replaces every non-overlapping match from left to right; for example replace("aXbXc", "X",
	 * "-") gives "a-b-c".
	 */
	public static String replace(String strSource, String strFrom, String strTo) {

		String strDest = "";

		int intFromLen = strFrom.length();

		int intPos;

		while ((intPos = strSource.indexOf(strFrom)) != -1) {
			strDest = strDest + strSource.substring(0, intPos);

			strDest = strDest + strTo;

			strSource = strSource.substring(intPos + intFromLen);

		}

		strDest = strDest + strSource;

		return strDest;
	}
	
	public String getProperty(String key) {
		return properties == null ? null : properties.getProperty(key);
	}

}
