/*
 * Stand-in for the bank's SM2/SM3/SM4 crypto SDK, which no registry serves. It holds only the
 * members that BSZBECPClient and OldBSZBECPClient call and does the real cryptography through
 * BouncyCastle: SM2 for the session key, SM4/ECB/PKCS5Padding for messages, PKCS#7 SM3withSM2
 * signatures. A deployment brings the bank's own SDK in its place.
 */
package cn.win_trust_erpc;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class GMCrypto {
	private static final Provider BC = new BouncyCastleProvider();

	private byte[] sessionKey;
	private X509Certificate bankCert;
	private PrivateKey clientKey;
	private X509Certificate clientCert;

	public GMCrypto() {

	}

	public byte[] GMCrypto_ExportSessionKey(String certPath) throws Exception {
		try (InputStream in = new FileInputStream(certPath)) {
			bankCert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(in);
		}
		sessionKey = new byte[16];
		new SecureRandom().nextBytes(sessionKey);
		Cipher cipher = Cipher.getInstance("SM2", BC);
		cipher.init(Cipher.ENCRYPT_MODE, bankCert.getPublicKey());
		return cipher.doFinal(sessionKey);
	}

	public byte[] GMCrypto_EncryptMsg(byte[] data) throws Exception {
		return sm4(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] GMCrypto_DecryptMsg(byte[] data) throws Exception {
		return sm4(Cipher.DECRYPT_MODE, data);
	}

	private byte[] sm4(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(sessionKey, "SM4"));
		return cipher.doFinal(data);
	}

	public void GMCrypto_SetClientCert(String sm2FileText, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", BC);
		store.load(new ByteArrayInputStream(Base64.decode(sm2FileText.trim())), password.toCharArray());
		String alias = store.aliases().nextElement();
		clientKey = (PrivateKey) store.getKey(alias, password.toCharArray());
		clientCert = (X509Certificate) store.getCertificate(alias);
	}

	public byte[] GMCrypto_P7Sign(boolean detached, byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()).build(
				new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(clientKey), clientCert));
		generator.addCertificates(new JcaCertStore(Collections.singletonList(clientCert)));
		return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
	}

	public boolean GMCrypto_P7Verify(byte[] p7, byte[] data) {
		try {
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), p7);
			boolean verified = false;
			for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(bankCert))) {
					return false;
				}
				verified = true;
			}
			return verified;
		} catch (Exception e) {
			return false;
		}
	}
}
