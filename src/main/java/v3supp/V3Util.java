package v3supp;

import javax.crypto.Cipher;

import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOctetString;

public class V3Util
{
	/**
	 * Turns an SNMPv3 reply into the v1/v2c shape the callers decode: version, context name in
	 * place of the community, and the PDU (type kept) as element 2. An encrypted scoped PDU is
	 * decrypted first. Returns null when the reply cannot be decoded.
	 */
	public static byte[] restructureFromV3(byte[] reply, byte[] localizedPriv, int privType)
	{
		try
		{
			MibList msg = (MibList) MibItem.decode(reply, 0);
			MibList header = (MibList) msg.getValue().elementAt(1);
			// Message layout is version, header, security parameters, data. Header element 2 is
			// msgFlags, and bit 2 means the scoped PDU is encrypted.
			byte flags = ((MibOctetString) header.getValue().elementAt(2)).getValue()[0];
			MibItem scoped = msg.getValue().elementAt(3);
			if ((flags & 2) != 0 && scoped instanceof MibOctetString)
			{
				MibList usm = (MibList) MibItem.decode(((MibOctetString) msg.getValue().elementAt(2)).getValue(), 0);
				// USM index 5 is msgPrivacyParameters, the salt the sender used.
				byte[] salt = ((MibOctetString) usm.getValue().elementAt(5)).getValue();
				byte[] cipher = ((MibOctetString) scoped).getValue();
				byte[] plain = null;
				// privType 1 is DES and 2 is AES. Any other value leaves plain null.
				if (privType == 1)
					plain = Secure.des(Cipher.DECRYPT_MODE, localizedPriv, salt, cipher);
				else if (privType == 2)
				{
					// AES decryption needs the boots and time from the reply's own USM, since they
					// form part of the IV.
					long boots = ((MibInteger) usm.getValue().elementAt(1)).getValue();
					long time = ((MibInteger) usm.getValue().elementAt(2)).getValue();
					plain = Secure.aes(Cipher.DECRYPT_MODE, boots, time, localizedPriv, salt, cipher);
				}
				scoped = MibItem.decode(plain, 0);
			}
			MibList scopedPdu = (MibList) scoped;
			MibList res = new MibList();
			res.getValue().add(msg.getValue().elementAt(0));
			// The scoped PDU is contextEngineID, contextName, data. Its elements 1 and 2 go out as
			// community and PDU.
			res.getValue().add(scopedPdu.getValue().elementAt(1));
			res.getValue().add(scopedPdu.getValue().elementAt(2));
			return res.toBER();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
