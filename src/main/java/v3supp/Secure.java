package v3supp;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mib.MibItem;
import mib.MibList;
import mib.MibOctetString;

import Util.Butil;
import Util.Crypt;

/**
 * SNMPv3 user-based security (RFC 3414, RFC 3826): key localization, message signing and
 * encryption of the scoped PDU.
 */
public class Secure
{
	public static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(Butil.h2(b[i]));
		return sb.toString();
	}
	
	public static byte[] fromHex(String s)
	{
		return Crypt.bytesFromHex(s);
	}
	
	public static byte[] localizeMD5(byte[] password, byte[] engineID) throws Exception
	{
		return localize("MD5", password, engineID);
	}
	
	public static byte[] localizeSHA(byte[] password, byte[] engineID) throws Exception
	{
		return localize("SHA-1", password, engineID);
	}
	
	/**
	 * RFC 3414 A.2: one megabyte of the repeated password digested gives Ku, then the digest of
	 * Ku, engineID and Ku gives the localized key.
	 */
	static byte[] localize(String algorithm, byte[] password, byte[] engineID) throws Exception
	{
		// Needs enough bytes from the digest for the cipher. MD5 gives 16 and SHA-1 gives 20.
		MessageDigest md = MessageDigest.getInstance(algorithm);
		byte[] buf = new byte[64];
		int ix = 0;
		// 1048576 bytes is 2^20, fed in 64-byte blocks.
		for (int count = 0; count < 1048576; count += 64)
		{
			for (int i = 0; i < 64; i++)
				buf[i] = password[ix++ % password.length];
			md.update(buf);
		}
		byte[] ku = md.digest();
		md.update(ku);
		md.update(engineID);
		md.update(ku);
		return md.digest();
	}
	
	public static byte[] authMD5(byte[] localizedAuth, byte[] msg) throws Exception
	{
		return sign("HmacMD5", localizedAuth, msg);
	}
	
	public static byte[] authSHA(byte[] localizedAuth, byte[] msg) throws Exception
	{
		return sign("HmacSHA1", localizedAuth, msg);
	}
	
	/**
	 * Puts 12 zero bytes in msgAuthenticationParameters, computes the HMAC over the whole message
	 * and puts its first 12 bytes in their place.
	 */
	static byte[] sign(String algorithm, byte[] key, byte[] msg) throws Exception
	{
		MibList whole = (MibList) MibItem.decode(msg, 0);
		// Element 2 of the message holds the BER of the USM parameters. Index 4 of those is
		// msgAuthenticationParameters.
		MibList usm = (MibList) MibItem.decode(((MibOctetString) whole.getValue().elementAt(2)).getValue(), 0);
		byte[] digest = new byte[12];
		usm.getValue().set(4, new MibOctetString(digest));
		whole.getValue().set(2, new MibOctetString(usm.toBER()));
		
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		// The HMAC is taken over the message with the zero placeholder in place, and only 12 bytes
		// of it are kept.
		System.arraycopy(mac.doFinal(whole.toBER()), 0, digest, 0, 12);
		// Encodes the USM again after the digest bytes are filled in, so the result carries the
		// real value.
		whole.getValue().set(2, new MibOctetString(usm.toBER()));
		return whole.toBER();
	}
	
	public static byte[] desEncrypt(byte[] localizedPriv, byte[] salt, byte[] plain) throws Exception
	{
		// DES/CBC/NoPadding needs whole 8-byte blocks, so the end is filled with zero bytes. For
		// example, 13 bytes become 16.
		byte[] padded = new byte[(plain.length + 7) / 8 * 8];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		return des(Cipher.ENCRYPT_MODE, localizedPriv, salt, padded);
	}
	
	/**
	 * RFC 3414 8.1.1: the key is the first 8 bytes, the IV bytes 8 to 15 XOR the salt, in CBC
	 * mode.
	 */
	static byte[] des(int mode, byte[] localizedPriv, byte[] salt, byte[] data) throws Exception
	{
		byte[] iv = new byte[8];
		// localizedPriv needs at least 16 bytes and salt at least 8.
		for (int i = 0; i < 8; i++)
			iv[i] = (byte) (localizedPriv[8 + i] ^ salt[i]);
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(mode, new SecretKeySpec(localizedPriv, 0, 8, "DES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}
	
	public static byte[] aesEncrypt(long engineBoots, long engineTime, byte[] localizedPriv, byte[] salt, byte[] plain) throws Exception
	{
		return aes(Cipher.ENCRYPT_MODE, engineBoots, engineTime, localizedPriv, salt, plain);
	}
	
	/**
	 * RFC 3826: the key is the first 16 bytes, the IV is boots and time (4 bytes each, big-endian)
	 * followed by the salt, in 128-bit CFB mode.
	 */
	static byte[] aes(int mode, long engineBoots, long engineTime, byte[] localizedPriv, byte[] salt, byte[] data) throws Exception
	{
		byte[] iv = new byte[16];
		// The cast keeps the low 32 bits, which is all the 4-byte field holds.
		Butil.writeInt(iv, 0, (int) engineBoots);
		Butil.writeInt(iv, 4, (int) engineTime);
		System.arraycopy(salt, 0, iv, 8, 8);
		Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
		c.init(mode, new SecretKeySpec(localizedPriv, 0, 16, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}
}
