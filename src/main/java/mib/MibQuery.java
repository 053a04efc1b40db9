package mib;

import TelnoRa.Ip;
import TelnoRa.IpG;
import TelnoRa.Log;

import Util.Butil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import v3supp.HiveData;
import v3supp.Secure;
import v3supp.V3Data;
import v3supp.V3Util;

public class MibQuery
{
	DatagramSocket s = null;
	long queryTime = 0;
	boolean logTime = false;
	boolean needLogCheck = false;
	
	int timeout = 2000;
	
	private static final SecureRandom saltRandom = new SecureRandom();
	
	private static byte[] newPrivSalt()
	{
		byte[] salt = new byte[8];
		saltRandom.nextBytes(salt);
		return salt;
	}
	
	public MibQuery()
	{
		this(false);
	}
	
	public MibQuery(boolean needLogCheck)
	{
		this.needLogCheck = needLogCheck;
		try
		{	
			// If socket creation fails, s stays null and later queries fail inside the catch in
			// querySNMPDirect.
			s = new DatagramSocket();
			s.setSoTimeout(timeout);
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setTimeout(int timeout)
	{
		// The stored value is kept even when negative, but only non-negative values reach the
		// socket, since setSoTimeout rejects negatives.
		this.timeout = timeout;
		// The socket already exists, so apply the new timeout to it as well
		try
		{
			if (s != null && timeout >= 0)
				s.setSoTimeout(timeout);
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setLogTime(boolean b)
	{
		logTime = b;
	}
	
	public long getQueryTime()
	{
		return queryTime;
	}
	
	public void close()
	{
		try
		{
			if (s != null)
				s.close();
		}
		catch (Exception x){}
	}
	
	/**
	 * Retrieves community and credentials depending on community string.
	 * @param comm Community string used to identify credentials. Could be @1 for hive level 1, or ~1~com~
	 * for just a community string, or $3$user$md5$password$des$desPassword$ for SNMPv3 credentials.<br>
	 * If comm starts with @, without community string name itself, it is an index
	 *        in the stored credential data, i.e. @3 will retrieve the information from hive index 3.<br>
	 */
	public static HiveData.HiveDataEntry getCredentials(String comm)
	{		
		HiveData.HiveDataEntry hde = null;
		
		if (comm == null)
			return null;
		
		if (comm.isEmpty())
			return null;
		
		// "@" followed by one to three digits selects a stored hive entry by index.
		if (comm.matches("@\\d{1,3}"))
		{
			int hiveindex = Integer.parseInt(comm.substring(1));
			hde = HiveData.atIndex(hiveindex);
		}
		else if (comm.matches("(\\p{Punct})[12]\\1.*\\1"))
		{
			int v = Integer.parseInt(comm.substring(1,2));
			String c = comm.substring(3,comm.length()-1);
			hde = new HiveData.HiveDataEntry(v,c,null,0,null,0,null);
		}
		else if (comm.matches("(\\p{Punct})[3]\\1.*\\1.*\\1"))
		{
			// The separator is the first character, so splitting "$3$user$md5$ap$des$pp$" yields
			// ["", "3", "user", "md5", "ap", "des", "pp", ""]; limit -1 keeps the trailing empty
			// field, which is why fewer than 8 parts is rejected.
			String sep = comm.substring(0,1);
			String[] s = comm.split(java.util.regex.Pattern.quote(sep),-1);
			if (s.length < 8)
				return null;
			String u = s[2];
			String authp = s[4];
			String privp = s[6];
			
			int a = 0, x = 0;
			// Auth code 0 means no authentication; anything other than 1/md5 or 2/sha also leaves
			// it at 0 rather than failing.
			if (s[3].matches("(1|md5)")) a = 1;
			if (s[3].matches("(2|sha)")) a = 2;
			// Privacy code follows the same rule: 1/des, 2/aes, anything else means no encryption.
			if (s[5].matches("(1|des)")) x = 1;
			if (s[5].matches("(2|aes)")) x = 2;
			
			hde = new HiveData.HiveDataEntry(3,null,u,a,authp,x,privp);
		}
		else // plain community string, treated as SNMPv2c
			hde = new HiveData.HiveDataEntry(2,comm,null,0,null,0,null,true);
		
		return hde;
		
	}
	
	public byte[] querySNMP(String target, MibPkt req)
	{
		return querySNMP(target, req, null);
	}
	
	public byte[] querySNMP(String target, MibPkt req, boolean reportErrCode)
	{
		return querySNMP(target, req, null, reportErrCode);
	}
	
	public byte[] querySNMP(String target, MibPkt req, String agentIp)
	{
		return querySNMP(target, req, agentIp, false);
	}
	
	public byte[] querySNMP(String target, MibPkt req, String agentIp, boolean reportErrCode)
	{
		try
		{
			// Read community/user from request
			MibOctetString cos = (MibOctetString) req.getValue().elementAt(1);
			String comm = new String(cos.getValue()); // Identifies version, community, auth, and priv

			//Set all defaults, then adjust based on what is then in the hive
			V3Data v3data = null;
			
			byte[] b = null;
			int vlan = -1;
			
			// A trailing "@<vlan>" of up to four digits is split off before credential lookup; for
			// v3 it becomes the context name "vlan-N", for v1/v2c it is appended back onto the
			// community.
			if (comm.matches("@\\d{1,3}@\\d{1,4}") ||
					comm.matches("(\\p{Punct})[12]\\1.*\\1@\\d{1,4}") ||
					comm.matches("(\\p{Punct})[3]\\1.*\\1.*\\1@\\d{1,4}"))
			{
				// lastIndexOf is used because the hive form "@3@10" has two '@' and only the last
				// one starts the vlan.
				int ix = comm.lastIndexOf("@");
				vlan = Integer.parseInt(comm.substring(ix+1));
				comm = comm.substring(0,ix);	
			}
			
			HiveData.HiveDataEntry hivedata = getCredentials(comm);

			// Error codes when reportErrCode is set: 12 no stored credential data, 13 stored data
			// invalid, 1 other credential failure. The single-byte arrays share the return path
			// with real responses, so callers must tell them apart by length.
			if (hivedata == null)
			{
				if (reportErrCode)
				{
					if (!HiveData.wasFound())
						return new byte[]{12};
					else if (!HiveData.isValid())
						return new byte[]{13};
					
					return new byte[]{1};
				}
				return null;
			}
			
			// SNMPv3 path: discover the engine ID, then engine boots/time, then build, encrypt and
			// sign the message. Results are cached per target and credential in V3Data, so later
			// calls skip the probes.
			if (hivedata.version == 3)
			{
				IpG targetIpg = IpG.createIpG(target, 0);
				v3data = V3Data.ofTarget(targetIpg, comm); // get previous if one exists for this credential

				// Preliminary probe to get engineID and perhaps other values necessary for encryption
				if (v3data.engineID == null)
				{	// Perform a query with no status resolution
					MibPkt probe1 = new MibPkt(3,160,0,"",0,"",0,"",0,0); // empty-engineID password probe					
					byte[] probe1Ber = probe1.toBER();
					byte[] probe1RspBer = querySNMPDirect(target, probe1Ber, agentIp);
					if (probe1RspBer == null)
					{
						if (reportErrCode)
							return new byte[]{2};
						return null;
					}
					
					// Set to a non-null empty value before decoding so a decode exception does not
					// leave the cache looking unprobed with null.
					v3data.engineID = new byte[0];
					
					MibList probe1Rsp = (MibList) MibItem.decode(probe1RspBer, 0);
					MibOctetString os1 = (MibOctetString) probe1Rsp.getValue().elementAt(2);
					MibList ml1 = (MibList) MibItem.decode(os1.getValue(), 0); // USM security parameters
					v3data.engineID = ((MibOctetString) ml1.getValue().elementAt(0)).getValue();
					
					v3data.authType = hivedata.auth; 
					v3data.privType = hivedata.priv;

					// Also set engineBoot and engineTime, which seem to base
					// encryption IVs if password encryption is used.

					if (hivedata.auth > 0)
					{
						if (hivedata.authPass.isEmpty())
						{
							if (reportErrCode)
								return new byte[] {7};
							return null;
						}
						// Keys are localized to the engine ID, so this must run after the probe
						// has filled v3data.engineID.
						if (hivedata.auth == 1)
							v3data.localizedAuth = Secure.localizeMD5(hivedata.authPass.getBytes(), v3data.engineID);
						else if (hivedata.auth == 2)
							v3data.localizedAuth = Secure.localizeSHA(hivedata.authPass.getBytes(), v3data.engineID);
					}
					
					if (hivedata.priv > 0)
					{
						if (hivedata.privPass.isEmpty())
						{
							if (reportErrCode)
								return new byte[] {8};
							return null;
						}
						// The privacy key is localized with the authentication hash selected by
						// hivedata.auth, not by the privacy type.
						if (hivedata.auth == 1)
							v3data.localizedPriv = Secure.localizeMD5(hivedata.privPass.getBytes(), v3data.engineID);
						else if (hivedata.auth == 2)
							v3data.localizedPriv = Secure.localizeSHA(hivedata.privPass.getBytes(), v3data.engineID);
					}
					
					long engineboots = ((MibInteger) ml1.getValue().elementAt(1)).getValue();
					long enginetime = ((MibInteger) ml1.getValue().elementAt(2)).getValue();
					
					// A zero boots or time from the discovery reply leaves enginetimeOffset at 0,
					// which triggers the authenticated time probe below.
					if (engineboots != 0 && enginetime != 0)
					{
						v3data.engineBoots = engineboots;
						// Stored as an offset from local seconds so the current engine time can be
						// rebuilt later as now/1000 + offset.
						v3data.enginetimeOffset = enginetime - System.currentTimeMillis()/1000;
					}
				}
				
				
				byte flag = 0;
				if (hivedata.auth > 0) flag |= 1;
				if (hivedata.priv > 0) flag |= 2;
				// Example: auth plus priv gives flag 3, auth only gives 1, neither gives 0.
				
				// Second probe, sent with authentication (and encryption if configured), to learn
				// the agent's engineBoots and engineTime.
				if (v3data.enginetimeOffset == 0)
				{ // PROBE TO RETRIEVE SERVER TIME, ADVERTISED AND ACK AUTHENTICATED
					// Create the auth params MibList to eventually turn into the value of msgSecurityParameters					
					MibPkt probe2 = new MibPkt(3,161,0,"",0,"",0,"",0,0);
					((MibList) probe2.getValue().elementAt(1)).getValue().set(0,new MibInteger(635267413));
					
					// msgFlags: reportable, with the auth and priv flags of the credential
					((MibList) probe2.getValue().elementAt(1)).getValue().set(2,new MibOctetString(new byte[]{(byte) (4 | flag)}));
					MibOctetString os1 = (MibOctetString) probe2.getValue().elementAt(2);
					MibList ml1 = (MibList) MibItem.decode(os1.getValue(), 0); // USM security parameters
					ml1.getValue().set(0, new MibOctetString(v3data.engineID));
					ml1.getValue().set(3, new MibOctetString(hivedata.user.getBytes()));
					// A fresh random 8-byte salt is used per message so no encryption IV is
					// reused.
					byte[] privparams = newPrivSalt();
					ml1.getValue().set(5, new MibOctetString(privparams)); // privParams, salt for the encryption IV
					
					// The security parameters travel as a BER-encoded octet string, so the edited
					// list is re-encoded and stored back in place.
					os1 = new MibOctetString(ml1.toBER());
					probe2.getValue().set(2,os1);
					
					MibList ml2 = (MibList) probe2.getValue().elementAt(3);
					ml2.getValue().set(0, new MibOctetString(v3data.engineID));
					
					MibList ml3 = (MibList) ml2.getValue().elementAt(2);
					ml3.getValue().set(0, new MibInteger(2033775136));
					MibList ml4 = (MibList) ml3.getValue().elementAt(3);
					MibList ml5 = new MibList();
					ml4.getValue().add(ml5);
					ml5.getValue().add(new MibOID("1.3.6.1.2.1"));
					ml5.getValue().add(new MibNull());

					if (v3data.localizedPriv != null)
					{  //For initial server time probe encryption, use simple iv construct instead of time-based one					
						if (hivedata.priv == 1) // des
						{
							byte[] ciphertext = Secure.desEncrypt(v3data.localizedPriv, privparams, ml2.toBER());

							probe2.getValue().set(3, new MibOctetString(ciphertext));
						}
						
						if (hivedata.priv == 2) // aes
						{
							long engineTime = System.currentTimeMillis()/1000 + v3data.enginetimeOffset;
							byte[] ciphertext = Secure.aesEncrypt(v3data.engineBoots, engineTime, v3data.localizedPriv, privparams, ml2.toBER());
							probe2.getValue().set(3, new MibOctetString(ciphertext));
						}
					}
					
					byte[] authpkt = null;
					if (hivedata.auth == 1) // md5
						authpkt = Secure.authMD5(v3data.localizedAuth, probe2.toBER()); // v3data.localizedAuth, initialized earlier
					else if (hivedata.auth == 2)
						authpkt = Secure.authSHA(v3data.localizedAuth, probe2.toBER()); // v3data.localizedAuth, initialized earlier
					else
						authpkt = probe2.toBER();
					
					byte[] probe2RspBer = querySNMPDirect(target, authpkt, agentIp);
					if (probe2RspBer == null)
					{
						if (reportErrCode)
							return new byte[]{3};
						return null;
					}
					
					MibList probe2Rsp = (MibList) MibItem.decode(probe2RspBer, 0);
					MibOctetString os6 = (MibOctetString) probe2Rsp.getValue().elementAt(2);
					MibList ml6 = (MibList) MibItem.decode(os6.getValue(), 0);
					v3data.engineBoots = ( (MibInteger) ml6.getValue().elementAt(1) ).getValue();
					
					long enginetime = ((MibInteger) ml6.getValue().elementAt(2)).getValue();
					
					
					// Example: agent time 5000 s read at local 1700000000 s gives offset
					// -1699995000; 10 s later the engine time is 5010.
					v3data.enginetimeOffset = enginetime - System.currentTimeMillis()/1000;
				}
				
				MibList content = (MibList) req.getValue().elementAt(2);
				// This value is read but the header below uses a fixed msgID.
				int msgid = (int) ((MibInteger) content.getValue().elementAt(0)).getValue(); // Use real msgID, not an arbitrary value
				
				MibList header = new MibList();
				header.getValue().add(new MibInteger(1886961713L)); // msgID
				header.getValue().add(new MibInteger(65507)); // msgMaxSize
				header.getValue().add(new MibOctetString(new byte[]{flag})); // msgFlags: 1 auth, 2 priv
				header.getValue().add(new MibInteger(3)); // USM
				MibList usm = new MibList();
				
				usm.getValue().add(new MibOctetString(v3data.engineID));
				usm.getValue().add(new MibInteger(v3data.engineBoots));
				usm.getValue().add(new MibInteger(v3data.enginetimeOffset + System.currentTimeMillis()/1000));
				usm.getValue().add(new MibOctetString(hivedata.user.getBytes()));
				usm.getValue().add(new MibOctetString(new byte[0])); // authentication parameters, filled in when signing
			
				byte[] privparams = new byte[0];
				if (hivedata.priv > 0)
				{
					// new random salt for the encryption IV of each message
					privparams = newPrivSalt();
				}
				
				usm.getValue().add(new MibOctetString(privparams)); // privacy parameters
				
				// Turns the v1/v2c-shaped request into v3 form: version 3, header in place of the
				// community, security parameters inserted at index 2, and the scoped PDU at index
				// 3.
				req.getValue().set(0, new MibInteger(3));
				req.getValue().set(1, header); // now change community out for auth elements
				req.getValue().add(2,new MibOctetString(usm.toBER()));
				
				MibList scopedPdu = new MibList();
				scopedPdu.getValue().add(new MibOctetString(v3data.engineID));
				String context = "";
				if (vlan >= 0)
				{
					context = "vlan-"+vlan; 
				}
				
				scopedPdu.getValue().add(new MibOctetString(context.getBytes()));
				scopedPdu.getValue().add(content);
				req.getValue().set(3, scopedPdu);
				// Encryption happens before signing, so the digest covers the ciphertext.
				if (hivedata.priv > 0)
				{
					if (hivedata.priv == 1) // des
					{
						byte[] ciphertext = Secure.desEncrypt(v3data.localizedPriv, privparams, scopedPdu.toBER());
						req.getValue().set(3, new MibOctetString(ciphertext));
					}
					
					if (hivedata.priv == 2) // aes
					{
						long engineTime = System.currentTimeMillis()/1000 + v3data.enginetimeOffset;
						byte[] ciphertext = Secure.aesEncrypt(v3data.engineBoots, engineTime, v3data.localizedPriv, privparams, scopedPdu.toBER());
						req.getValue().set(3, new MibOctetString(ciphertext));
					}
				}
				// Signing must be the last change to the message, since any later edit invalidates
				// the digest.
				if (hivedata.auth == 1) // md5
					b = Secure.authMD5(v3data.localizedAuth, req.toBER()); // v3data.localizedAuth, initialized earlier
				else if (hivedata.auth == 2)
					b = Secure.authSHA(v3data.localizedAuth, req.toBER()); // v3data.localizedAuth, initialized earlier
				else
					b = req.toBER();
			}
			else // v2c or v1
			{
				// On the wire v1 is 0 and v2c is 1, so the stored version is reduced by one.
				req.getValue().set(0, new MibInteger(hivedata.version - 1));
				
				String vlanContext = "";
				if (vlan >= 0)
					vlanContext = "@"+vlan; 
				
				req.getValue().set(1, new MibOctetString(hivedata.community+vlanContext));
				
				b = req.toBER();
			}
			byte[] rsp = querySNMPDirect(target, b, agentIp);
			
			if (rsp == null)
			{
				// Code 4 means no reply to a v3 request, 5 no reply to v1/v2c, 6 a v3 reply that
				// could not be decoded or decrypted.
				if (reportErrCode)
				{
					if (hivedata.version == 3)
						return new byte[]{4};
					
					return new byte[]{5};
				}
				return null;
			}
			
			if (hivedata.version != 3)
				return rsp;
			else
			{
				byte[] rsp2 = V3Util.restructureFromV3(rsp, v3data.localizedPriv, v3data.privType); 
				if (rsp2 == null)
				{
					if (reportErrCode)
						return new byte[]{6};
					return rsp2;
				}
				return rsp2;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Sends one datagram and waits for a reply, trying up to three times on timeout. Returns null
	 * on timeout, interruption, an unknown host, a bad relay reply or any other error.
	 */
	private byte[] querySNMPDirect(String target, byte[] b, String agent)
	{
		byte[] r = null;
		// The buffer holds the largest UDP payload, the msgMaxSize that v3 requests advertise.
		byte[] buf = new byte[65507];
		DatagramPacket req, rsp;
		
		try
		{
			// Log send data before results
			Ip targetIp = new Ip(target);
			// With debug flag 8, logs the local port (4 hex digits), target IPv4 (8 hex digits)
			// and the request bytes.
			if (needLogCheck && Log.debugVar.indexOf('8') >= 0)
			{
				StringBuffer sb = new StringBuffer();
				int p = s.getLocalPort();
				sb.append(Butil.h2(p>>8)).append(Butil.h2(p));
				
				byte[] ipb = targetIp.asByteArray();
				for (int i=0 ; i < 4 ; i++)
					sb.append(Butil.h2(ipb[i]));
				
				for (int i=0 ; i < b.length ; i++)
					sb.append(Butil.h2(b[i]));
				
				Log.log('8',sb.toString());
			}
			
			long startTime = System.currentTimeMillis();
			
			for (int retry = 0; retry < 3; retry++)
			{
				try
				{
					// Relay mode: a 13-byte "DaemonRequest" tag, type byte 7 and the 4-byte target
					// IPv4 go in front of the packet, sent to the agent's port 65403. The same
					// 18-byte header is stripped from the reply.
					if (agent != null)
					{
						Ip agentIp = new Ip(agent);
						byte[] b2 = new byte[b.length+18];
						byte[] signature = "DaemonRequest".getBytes();
						System.arraycopy(signature,0,b2,0,13);
						
						b2[13] = 7;
						System.arraycopy(targetIp.asByteArray(), 0, b2, 14, 4);
						
						System.arraycopy(b,0,b2,18,b.length);
						
						req = new DatagramPacket(b2, b2.length, 
								InetAddress.getByAddress(agentIp.asByteArray()), 65403);
						s.send(req);
						
						rsp = new DatagramPacket(buf,buf.length);
						s.receive(rsp);
						
						if (Thread.currentThread().isInterrupted())
							return null;
						
						// A reply shorter than the 18-byte header cannot hold the signature, so it
						// is rejected without retry.
						if (rsp.getLength() < 18)
							return null;
						
						r = new byte[rsp.getLength()-18];
						
						signature = "DaemonRespons".getBytes();
						for (int i=0 ; i < 13 ; i++)
						{
							if (signature[i] != rsp.getData()[i])
								return null;
						}
						
						for (int i=0 ; i < r.length ; i++)
							r[i] = buf[i+18];
						
					}
					else
					{
						req = new DatagramPacket(b, b.length, InetAddress.getByName(target), 161);
						s.send(req);
						
						rsp = new DatagramPacket(buf,buf.length);
						s.receive(rsp);
						
						if (Thread.currentThread().isInterrupted())
							return null;
						
						r = new byte[rsp.getLength()];
						for (int i=0 ; i < r.length ; i++)
							r[i] = buf[i];
					}
					
					// Time measured from before the first try, so it includes time spent on
					// timed-out retries.
					queryTime = System.currentTimeMillis() - startTime;
					
					// Log method response
					if (needLogCheck && Log.debugVar.indexOf('9') >= 0)
					{
						StringBuffer sb = new StringBuffer();
						int p = s.getLocalPort();
						sb.append(Butil.h2(p>>8)).append(Butil.h2(p));
						
						byte[] ipb = targetIp.asByteArray();
						for (int i=0 ; i < 4 ; i++)
							sb.append(Butil.h2(ipb[i]));
						
						for (int i=0 ; i < r.length ; i++)
							sb.append(Butil.h2(r[i]));
						
						Log.log('9',sb.toString());						
					}
					
					return r;
				}
				
				catch (SocketTimeoutException ste)
				{
					// no answer in time, try again
				}
			}
		}
		catch (UnknownHostException uhe)
		{
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	
	public static void sendSNMP(DatagramSocket s, String target, byte[] b)
	{
		DatagramPacket req;
		
		try
		{
			req = new DatagramPacket(b, b.length, InetAddress.getByName(target), 161);
			s.send(req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
