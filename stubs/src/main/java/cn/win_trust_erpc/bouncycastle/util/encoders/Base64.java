// Stand-in for the Base64 encoder bundled with the bank's crypto SDK; hands on to BouncyCastle's.
package cn.win_trust_erpc.bouncycastle.util.encoders;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
