/*
 * Constructed BER item holding child items in order. toBER encodes each child, joins the results,
 * then prefixes the tag byte and a BER length. decode and MibPkt fill it through the vector
 * returned by getValue.
 */
package mib;

import java.util.Vector;

public class MibList extends MibItem {
	Vector<MibItem> content = new Vector<MibItem>();
	int type;

	public MibList(int type) {
		this.type = type;
	}

	public MibList() {
		// Without an explicit tag the list is a plain SEQUENCE, 0x30.
		this(0x30);
	}

	public int getType() {
		return type;
	}

	public byte[] toBER() throws MibException {

		byte payload[] = new byte[0];
		for (int i = 0; i < content.size(); i++) {
			byte b[] = (content.elementAt(i)).toBER();
			byte p2[] = new byte[payload.length + b.length];
			for (int j = 0; j < payload.length; j++) {
				p2[j] = payload[j];
			}
			for (int j = 0; j < b.length; j++) {
				p2[payload.length + j] = b[j];
			}
			payload = p2;
		}

		byte p2[] = lengthToBER(payload.length);

		byte p3[] = new byte[1 + p2.length + payload.length];
		int j = 0;
		// Only the low eight bits of type are written as the tag.
		p3[j++] = (byte) type;
		for (int i = 0; i < p2.length; i++) {
			p3[j++] = p2[i];
		}
		for (int i = 0; i < payload.length; i++) {
			p3[j++] = payload[i];
		}

		return p3;
	}

	/**
	 * converts a length into the length block of a BER packet.
	 *
	 * @param n
	 *            length of the data-block in a packet.
	 */
	static byte[] lengthToBER(int n) {
		// Short form for lengths under 128, e.g. 100 gives 0x64. Otherwise a length-of-length byte
		// comes first: 200 gives 0x81 0xC8, and 300 gives 0x82 0x01 0x2C. The three-byte form
		// covers lengths up to 0xffff.
		byte b[];

		// convert length into BER notation
		if (n < 0x80) {
			b = new byte[1];
			b[0] = (byte) n;
		} else if (n < 0x100) { // 0x81,len
			b = new byte[2];
			b[0] = (byte) 0x81;
			b[1] = (byte) (n);
		} else { // 0x82,len1,len2
			b = new byte[3];
			b[0] = (byte) 0x82;
			b[1] = (byte) ((n >> 8) & 0xff);
			b[2] = (byte) (n & 0xff);
		}
		return b;
	}

	/**
	 * Returns the live vector, not a copy, so additions change this list's encoding.
	 */
	public Vector<MibItem> getValue() {
		return content;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeString() {
		return "[Sequence]";
	}
}
