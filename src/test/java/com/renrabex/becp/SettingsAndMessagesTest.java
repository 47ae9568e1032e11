/*
 * Checks how initialize fills the static fields of BSZBCEPSetting from a properties file and when
 * it refuses the file. It then exercises reply parsing and the helpers that join and split a
 * signature and plain JSON. Each test gets its own folder, and every TestSettings.write clears the
 * initialized flag first.
 */
package com.renrabex.becp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrabex.becp.netpay.BSZBECPClient;
import com.renrabex.becp.netpay.OldBSZBECPClient;
import com.renrabex.becp.signature.BSZBCEPSetting;
import com.renrabex.becp.signature.BSZBECPReply;
import com.renrabex.becp.signature.BSZJSONRequest;

public class SettingsAndMessagesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void initializeReadsTheSettings() throws Exception {
		String file = TestSettings.write(folder.getRoot(), "ApiURL=http://127.0.0.1:8080/api", "SignFlag=true",
				"ClientPublicKey=bank.pem", "ClientSM2File=client.sm2", "CertSecretKey=secret", "CertSecretFile=operator.dat",
				"noSignTransCodes=OPCB000011;OPCB000013", "noEncryptCodes=OPCB000012", "ReadTimeout=1500");
		assertEquals(0, new BSZBECPClient().initialize(file));
		assertTrue(BSZBCEPSetting.isAPIInitialize);
		assertTrue(BSZBCEPSetting.SignFlag);
		assertEquals("http://127.0.0.1:8080/api", BSZBCEPSetting.ApiURL);
		// The semicolon splits the no-sign codes into a list that keeps their order.
		assertEquals(Arrays.asList("OPCB000011", "OPCB000013"), BSZBCEPSetting.noSignTransCodeList);
		assertEquals(Collections.singletonList("OPCB000012"), BSZBCEPSetting.noEncryptCodeList);
		assertEquals(1500, BSZBCEPSetting.ReadTimeout);
		// ConnTimeout is not in the file, so 60000 is its default.
		assertEquals(60000, BSZBCEPSetting.ConnTimeout);
	}

	@Test
	public void initializeRefusesMissingSettings() throws Exception {
		// Initialize returns -1 when ApiURL is missing, and again when SignFlag is true but
		// ClientPublicKey is absent. In both cases the flag stays false.
		assertEquals(-1, new BSZBECPClient().initialize(TestSettings.write(folder.getRoot(), "SignFlag=false")));
		assertEquals(-1, new OldBSZBECPClient().initialize(TestSettings.write(folder.getRoot(), "ApiURL=http://127.0.0.1:8080/api",
				"SignFlag=true", "ClientSM2File=client.sm2", "CertSecretKey=secret", "CertSecretFile=operator.dat")));
		assertFalse(BSZBCEPSetting.isAPIInitialize);
	}

	@Test
	public void replyParsing() {
		BSZBECPReply reply = new BSZBECPReply();
		// An errorCode of 0 counts as success. Any other code gives -1 and can be read through
		// getRetCode and getErrorMessage.
		assertEquals(0, reply.parseJSON("{\"header\":{},\"body\":{\"errorCode\":\"0\"}}"));
		assertEquals(-1, reply.parseJSON("{\"header\":{},\"body\":{\"errorCode\":\"E0001\",\"errorMsg\":\"余额不足\"}}"));
		assertEquals("E0001", reply.getRetCode());
		assertEquals("余额不足", reply.getErrorMessage());
		// Only checks that main runs with no arguments and does not throw.
		BSZBECPReply.main(new String[0]);
	}

	@Test
	public void requestHelpers() {
		BSZJSONRequest request = new BSZJSONRequest();
		String plain = "{\"header\":{\"RET_CODE\":\"000000\"},\"body\":{\"AMOUNT\":\"1.00\"}}";
		// addSignData joins the signature and the plain JSON. The getters recover each part
		// unchanged, and getErrorCode reads RET_CODE from the header.
		String signed = request.addSignData("c2lnbg==", plain);
		assertEquals("c2lnbg==", request.getSignData(signed));
		assertEquals(plain, request.getPlainData(signed));
		assertEquals("000000", request.getErrorCode(signed));
		// The pattern is taken literally, so only the dots are replaced, not every character.
		assertEquals("a-b-c", BSZBCEPSetting.replace("a.b.c", ".", "-"));
	}
}
