/*
 * Pairs the bytes of one patterns row with its threat code; the array is stored and returned as
 * given, without copying.
 */
package bth.studio.antivirusandmobilesecurity.process;

/**
 * One content pattern of the signature database and the threat code it stands for.
 */
public class SignaturePattern {
	private byte[] bytes;
	private int threatCode;

	public SignaturePattern(byte[] bytes, int threatCode) {
		this.bytes = bytes;
		this.threatCode = threatCode;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getThreatCode() {
		return threatCode;
	}
}
