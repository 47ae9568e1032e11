/*
 * Runs every client against one BankServer, started once for the whole class on a loopback port,
 * so a single set of issued keys serves all tests. Each test rewrites becp.properties through
 * settings, which also clears the initialized flag, and then calls initialize. Clients then send
 * through fresh instances, because the settings are held in static fields of BSZBCEPSetting. The
 * stub returns the request body it received, so the assertions on ACCT_NAME, RESULT_ARRAY and the
 * header check what the client changes on the way out and on the way back. The download, object
 * and echo tests call B2CConnection directly against the stub's other paths.
 */
package com.renrabex.becp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipFile;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.win_trust_erpc.GMCrypto;

import com.renrabex.becp.netpay.BSZBECPClient;
import com.renrabex.becp.netpay.OldBSZBECPClient;
import com.renrabex.becp.signature.B2CConnection;
import com.renrabex.becp.signature.BSZBCEPSetting;
import com.renrabex.becp.stubs.BankServer;
import com.sun.net.httpserver.HttpServer;

/**
 * 各项交易经模拟银行服务（stubs/）往返
 */
public class BankRoundTripTest {
	/**
	 * One folder serves the whole class: startBank writes the issued key files here, and every
	 * later settings call points at the same paths.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String base;
	private static HttpServer server;

	@BeforeClass
	public static void startBank() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes at the end of the block, so
		// BankServer can bind that port when it reads ApiURL.
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://127.0.0.1:" + socket.getLocalPort();
		}
		// With SignFlag true, BankServer writes its certificate to bank.pem and the enterprise key
		// store to client.sm2, and it does this only once. Tests that later write SignFlag=false
		// simply leave those files unused.
		server = BankServer.start(settings(true));
	}

	@AfterClass
	public static void stopBank() {
		server.stop(0);
	}

	/**
	 * Every call overwrites the same becp.properties and clears the initialized flag, so a test
	 * must call initialize again before sending. The path /becp/api becomes the stub's API path,
	 * and OPCB000011 and OPCB000012 are the only codes on the no-sign and no-encrypt lists.
	 */
	private static String settings(boolean signFlag) throws IOException {
		File dir = folder.getRoot();
		return TestSettings.write(dir, "ApiURL=" + base + "/becp/api", "SignFlag=" + signFlag,
				"ClientPublicKey=" + new File(dir, "bank.pem"), "ClientSM2File=" + new File(dir, "client.sm2"),
				"CertSecretKey=secret", "CertSecretFile=" + new File(dir, "operator.dat"),
				"noSignTransCodes=OPCB000011", "noEncryptCodes=OPCB000012");
	}

	/**
	 * A null argument leaves that key out of the body, which is how requestChecks triggers each
	 * validation code. ACCT_NAME is always present, so the echoed reply can be checked.
	 */
	private static Map<String, Object> request(String code, String seqNo, String hostNo) {
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		if (code != null) bodyMap.put("SERVICE_CODE", code);
		if (seqNo != null) bodyMap.put("CONSUMER_SEQ_NO", seqNo);
		if (hostNo != null) bodyMap.put("HOST_NO", hostNo);
		bodyMap.put("ACCT_NAME", "示例企业");
		return bodyMap;
	}

	/**
	 * Uses a new client for every call, which still works after initialize ran on another instance
	 * because the settings are static.
	 */
	private static JSONObject send(String code) {
		return JSONObject.fromObject(new BSZBECPClient().sendAndReceive(request(code, "SEQ001", "H0001")));
	}

	/**
	 * The stub sends back the body it received, so an unchanged ACCT_NAME shows the body survived
	 * the client's encoding and decoding.
	 */
	private static void assertSucceeded(JSONObject reply) {
		assertEquals("000000", reply.getJSONObject("header").getString("RET_CODE"));
		assertEquals("示例企业", reply.getJSONObject("body").getString("ACCT_NAME"));
	}

	private static String retCode(String reply) {
		return JSONObject.fromObject(reply).getJSONObject("header").getString("RET_CODE");
	}

	@Test
	public void plainSend() throws Exception {
		assertEquals(0, new BSZBECPClient().initialize(settings(false)));
		JSONObject reply = send("OPCB000001");
		assertSucceeded(reply);
		// With signing off, the stub only stamps RET_CODE onto the JSON it was sent. Finding
		// CONSUMER_SEQ_NO in the reply header therefore shows that the client placed it there.
		assertEquals("SEQ001", reply.getJSONObject("header").getString("CONSUMER_SEQ_NO"));
	}

	@Test
	public void requestChecks() throws Exception {
		BSZBECPClient client = new BSZBECPClient();
		settings(false); // 仅清除初始化状态
		// Without initialize the client returns API000000. The following calls cover a missing
		// SERVICE_CODE, a six-character code, a blank sequence number and a missing HOST_NO.
		assertEquals("API000000", retCode(client.sendAndReceive(request("OPCB000001", "SEQ001", "H0001"))));
		client.initialize(settings(false));
		assertEquals("API000001", retCode(client.sendAndReceive(request(null, "SEQ001", "H0001"))));
		assertEquals("API000002", retCode(client.sendAndReceive(request("OPCB01", "SEQ001", "H0001"))));
		assertEquals("API000003", retCode(client.sendAndReceive(request("OPCB000001", " ", "H0001"))));
		assertEquals("API000004", retCode(client.sendAndReceive(request("OPCB000001", "SEQ001", null))));
	}

	@Test
	public void signedSendRenamesResultArray() throws Exception {
		new BSZBECPClient().initialize(settings(true));
		Map<String, Object> bodyMap = request("OPCB000002", "SEQ002", "H0001");
		// The list is sent under RESULT_ARRAY_YQZL. Because the stub echoes the decrypted body, a
		// reply that has RESULT_ARRAY and no transCode in its header shows the client renamed the
		// list and removed transCode.
		bodyMap.put("RESULT_ARRAY_YQZL", Collections.singletonList(Collections.singletonMap("ACCT_NO", "6220001")));
		JSONObject reply = JSONObject.fromObject(new BSZBECPClient().sendAndReceive(bodyMap));
		assertSucceeded(reply);
		JSONObject body = reply.getJSONObject("body");
		assertEquals("6220001", body.getJSONArray("RESULT_ARRAY").getJSONObject(0).getString("ACCT_NO"));
		assertFalse(body.has("RESULT_ARRAY_YQZL"));
		assertFalse(reply.getJSONObject("header").has("transCode"));
	}

	@Test
	public void noSignAndNoEncryptCodes() throws Exception {
		new BSZBECPClient().initialize(settings(true));
		// These are the two codes named in the no-sign and no-encrypt lists, and each must still
		// succeed and echo ACCT_NAME.
		assertSucceeded(send("OPCB000011"));
		assertSucceeded(send("OPCB000012"));
	}

	@Test
	public void failedReplies() throws Exception {
		new BSZBECPClient().initialize(settings(true));
		GMCrypto crypto = new GMCrypto();
		// Exporting a session key loads the bank certificate from ClientPublicKey into this
		// object. GMCrypto_P7Verify checks signatures against that certificate, so it must be
		// loaded before setDecrypt runs.
		crypto.GMCrypto_ExportSessionKey(BSZBCEPSetting.ClientPublicKey);
		String header = "{\"header\":{\"transCode\":\"OPCB000001\"},\"body\":";
		// AAAA is not a valid PKCS#7 signature, so verification fails and the reply becomes
		// RET_CODE 999999 with RET_MSG 验签失败.
		JSONObject unsigned = JSONObject.fromObject(new BSZBECPClient().setDecrypt(header
				+ "{\"returnCode\":\"000000\",\"returnMessage\":\"交易成功\",\"data\":\"00\",\"sign\":\"AAAA\"}}", "OPCB000001", crypto));
		assertEquals("999999", unsigned.getJSONObject("header").getString("RET_CODE"));
		assertEquals("验签失败", unsigned.getJSONObject("header").getString("RET_MSG"));
		// A body that carries errorCode and errorMsg instead of data has them copied into the
		// header's RET_CODE and RET_MSG.
		JSONObject refused = JSONObject.fromObject(new BSZBECPClient().setDecrypt(header
				+ "{\"errorCode\":\"E0001\",\"errorMsg\":\"余额不足\"}}", "OPCB000001", crypto));
		assertEquals("E0001", refused.getJSONObject("header").getString("RET_CODE"));
		assertEquals("余额不足", refused.getJSONObject("header").getString("RET_MSG"));
	}

	@Test
	public void oldClientSignedSend() throws Exception {
		// Runs the same signed round trip through the older client, which uses the same static
		// settings.
		new OldBSZBECPClient().initialize(settings(true));
		assertSucceeded(JSONObject.fromObject(new OldBSZBECPClient().sendAndReceive(request("OPCB000001", "SEQ003", "H0001"))));
	}

	@Test
	public void downloads() throws Exception {
		File dir = folder.newFolder();
		B2CConnection connection = new B2CConnection();
		// The stub answers with stateCount 00 and one statement line. The client returns that
		// stateCount and saves the line in BD001_C001_20261214.zip as a single entry.
		assertEquals("00", connection.sendAndReceiveDownLoad(base + "/download", "custNo=C001&date=20261214", dir.getPath(), "20261214"));
		assertTrue(unzip(new File(dir, "BD001_C001_20261214.zip")).startsWith("BD001|C001|20261214|"));
		// The call returns the repData header, which is 000000 followed by the date. Its zip holds
		// the form fields that the stub sorted by key, so bankNo comes before date.
		assertEquals("000000|20261214", connection.sendAndReceiveDownLoadBankNo(base + "/bankno", "date=20261214&bankNo=102", dir.getPath(), "20261214"));
		assertEquals("bankNo,102\ndate,20261214\n", unzip(new File(dir, "pub_mpsbankno_20261214.zip")));

		File empty = folder.newFolder();
		// Without custNo the stub sets stateCount to 01 and sends an empty body, and the test
		// expects no file to be written.
		assertEquals("01", connection.sendAndReceiveDownLoad(base + "/download", "date=20261214", empty.getPath(), "20261214"));
		assertEquals(0, empty.list().length);

		// A target folder that does not exist makes both downloads return null instead of
		// throwing.
		String missing = new File(dir, "missing").getPath();
		assertNull(connection.sendAndReceiveDownLoad(base + "/download", "custNo=C001&date=20261214", missing, "20261214"));
		assertNull(connection.sendAndReceiveDownLoadBankNo(base + "/bankno", "date=20261214&bankNo=102", missing, "20261214"));
	}

	/**
	 * Requires exactly one entry and reads it whole. The \A delimiter matches only at the start of
	 * the input, so next returns all of it.
	 */
	private static String unzip(File file) throws IOException {
		try (ZipFile zip = new ZipFile(file)) {
			assertEquals(1, zip.size());
			try (Scanner scanner = new Scanner(zip.getInputStream(zip.entries().nextElement()), "UTF-8")) {
				return scanner.useDelimiter("\\A").next();
			}
		}
	}

	@Test
	public void objectAndBarePosts() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACCT_NAME", "示例企业");
		// The map is sent serialized. The stub reads it back and answers with key=value lines
		// sorted by key and encoded in GBK.
		assertEquals("ACCT_NAME=示例企业\n", new B2CConnection().sendAndReceiveObj(base + "/object", map));
		// The echo path replies chunked, with no Content-Length, so this checks that the client
		// reads a reply of unknown length.
		assertEquals("POST /echo?q=1", new B2CConnection().sendAndReceive(base + "/echo?q=1"));
		// %05000d pads 1 with zeros to 5000 digits, which makes a very long query; it is sent
		// through the constructor that takes false.
		String longQuery = "/echo?q=" + String.format("%05000d", 1);
		assertEquals("POST " + longQuery, new B2CConnection(false).sendAndReceive(base + longQuery));
	}
}
