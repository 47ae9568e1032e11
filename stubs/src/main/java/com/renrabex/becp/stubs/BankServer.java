/*
 * Stand-in for the bank's enterprise API server, for tests and tries on this machine only.
 * Started with the library's properties file, it binds 127.0.0.1 on the port of ApiURL and serves:
 *   ApiURL's path   the JSON API of BSZBECPClient and OldBSZBECPClient, plain or signed and encrypted
 *   /download       the statement download of B2CConnection.sendAndReceiveDownLoad
 *   /bankno         the bank-number download of B2CConnection.sendAndReceiveDownLoadBankNo
 *   /object         the serialized Map of B2CConnection.sendAndReceiveObj
 *   /echo           the bare POST of B2CConnection.sendAndReceive(String), answered with no length
 * With SignFlag=true it first issues its own SM2 certificate (written to ClientPublicKey) and the
 * enterprise's key and certificate (a Base64 PKCS#12 store under CertSecretKey, written to ClientSM2File).
 */
package com.renrabex.becp.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BankServer {
	private static final Provider BC = new BouncyCastleProvider();

	private String apiPath;
	private KeyPair bankKey;
	private X509Certificate bankCert;
	private X509Certificate clientCert;

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args[0]);
		System.out.println("bank stand-in listening on " + server.getAddress());
	}

	/**
	 * 按配置文件启动服务，返回已启动的服务
	 */
	public static HttpServer start(String propertyFileName) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(propertyFileName)) {
			properties.load(in);
		}
		URL apiUrl = new URL(properties.getProperty("ApiURL"));
		BankServer bank = new BankServer();
		bank.apiPath = apiUrl.getPath();
		if (Boolean.parseBoolean(properties.getProperty("SignFlag"))) {
			bank.issueKeys(properties);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", apiUrl.getPort()), 0);
		server.createContext("/", bank::handle);
		server.start();
		return server;
	}

	private void issueKeys(Properties properties) throws Exception {
		bankKey = newKeyPair();
		bankCert = certificate("CN=Bank API", bankKey);
		KeyPair clientKey = newKeyPair();
		clientCert = certificate("CN=Enterprise", clientKey);

		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(bankCert);
		}
		write(properties.getProperty("ClientPublicKey"), pem.toString().getBytes("US-ASCII"));

		char[] password = properties.getProperty("CertSecretKey").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12", BC);
		store.load(null, null);
		store.setKeyEntry("client", clientKey.getPrivate(), password, new Certificate[] { clientCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password);
		write(properties.getProperty("ClientSM2File"), Base64.encode(out.toByteArray()));
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(String name, KeyPair keyPair) throws Exception {
		X500Name subject = new X500Name(name);
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(now), new Date(now - 60000L), new Date(now + 365L * 86400000L), subject, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(keyPair.getPrivate())));
	}

	private static void write(String fileName, byte[] content) throws Exception {
		Path path = Paths.get(fileName).toAbsolutePath();
		Files.createDirectories(path.getParent());
		Files.write(path, content);
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] request = read(exchange.getRequestBody());
			byte[] reply;
			if (path.equals(apiPath)) {
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				reply = api(new String(request, "UTF-8")).getBytes("UTF-8");
			} else if (path.equals("/download")) {
				reply = statement(exchange, form(request));
			} else if (path.equals("/bankno")) {
				reply = bankNo(exchange, form(request));
			} else if (path.equals("/object")) {
				reply = object(request);
			} else if (path.equals("/echo")) {
				// 长度 0：不带 Content-Length，分块应答
				send(exchange, HttpURLConnection.HTTP_OK, (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes("UTF-8"), 0);
				return;
			} else {
				send(exchange, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
				return;
			}
			send(exchange, HttpURLConnection.HTTP_OK, reply);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	private String api(String request) throws Exception {
		JSONObject json = JSONObject.fromObject(request);
		JSONObject header = json.getJSONObject("header");
		JSONObject body = json.getJSONObject("body");
		if (!body.has("cipherSK")) {
			header.put("RET_CODE", "000000");
			header.put("RET_MSG", "交易成功");
			return json.toString();
		}
		Cipher sm2 = Cipher.getInstance("SM2", BC);
		sm2.init(Cipher.DECRYPT_MODE, bankKey.getPrivate());
		SecretKeySpec sessionKey = new SecretKeySpec(sm2.doFinal(Hex.decode(body.getString("cipherSK"))), "SM4");
		JSONObject requestBody;
		if ("noSignTransCode".equals(body.getString("sign"))) {
			requestBody = JSONObject.fromObject(StringEscapeUtils.unescapeHtml(body.getString("data")));
		} else {
			byte[] ciphertext = Hex.decode(body.getString("data"));
			if (!verify(Base64.decode(body.getString("sign")), ciphertext)) {
				JSONObject error = new JSONObject();
				error.put("errorCode", "EBCP000001");
				error.put("errorMsg", "验签失败");
				json.put("body", error);
				return json.toString();
			}
			requestBody = JSONObject.fromObject(new String(sm4(Cipher.DECRYPT_MODE, sessionKey, ciphertext), "GBK"));
		}
		requestBody.put("returnCode", "000000");
		requestBody.put("returnMessage", "交易成功");
		String data = "true".equals(requestBody.optString("noEncryptFlag"))
				? StringEscapeUtils.escapeHtml(requestBody.toString())
				: Hex.toHexString(sm4(Cipher.ENCRYPT_MODE, sessionKey, requestBody.toString().getBytes("UTF-8")));
		JSONObject reply = new JSONObject();
		reply.put("returnCode", "000000");
		reply.put("returnMessage", "交易成功");
		reply.put("data", data);
		reply.put("sign", new String(Base64.encode(sign(data.getBytes("UTF-8"))), "US-ASCII"));
		json.put("body", reply);
		return json.toString();
	}

	private static byte[] sm4(int mode, SecretKeySpec key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private byte[] sign(byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(
				new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(bankKey.getPrivate()), bankCert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(bankCert)));
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}

	private boolean verify(byte[] p7, byte[] data) {
		try {
			SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(data), p7)
					.getSignerInfos().getSigners().iterator().next();
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(clientCert));
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] statement(HttpExchange exchange, Map<String, String> form) throws Exception {
		String custNo = form.get("custNo");
		if (custNo == null || custNo.isEmpty()) {
			exchange.getResponseHeaders().set("stateCount", "01");
			return new byte[0];
		}
		exchange.getResponseHeaders().set("stateCount", "00");
		exchange.getResponseHeaders().set("custNo", custNo);
		return ("BD001|" + custNo + "|" + form.get("date") + "|0.00\n").getBytes("UTF-8");
	}

	private static byte[] bankNo(HttpExchange exchange, Map<String, String> form) throws Exception {
		exchange.getResponseHeaders().set("repData", "000000|" + form.get("date"));
		StringBuilder csv = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(form).entrySet()) {
			csv.append(entry.getKey()).append(',').append(entry.getValue()).append('\n');
		}
		return csv.toString().getBytes("UTF-8");
	}

	private static byte[] object(byte[] request) throws Exception {
		Map<?, ?> map = (Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(request)).readObject();
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>(map).entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return text.toString().getBytes("GBK");
	}

	private static Map<String, String> form(byte[] request) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(request, "UTF-8").split("&")) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				form.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] reply) throws Exception {
		send(exchange, status, reply, reply.length == 0 ? -1 : reply.length);
	}

	private static void send(HttpExchange exchange, int status, byte[] reply, long length) throws Exception {
		exchange.sendResponseHeaders(status, length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}
