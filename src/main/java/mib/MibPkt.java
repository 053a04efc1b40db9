package mib;

/**
 * Message SEQUENCE of version, community and PDU; body is the varbind list filled by addOID.
 */
public class MibPkt extends MibList {
	MibList body = new MibList();

	/**
	 * encode a standard SMIv1 SNMPPDU
	 * 
	 * @param type
	 *            the type of packet, 0xa0 for GET_REQUEST, 0xa1 for
	 *            GETNEXT_REQUEST
	 */
	public MibPkt(int type, int xid, String comm, int version, int err_stat, int err_ix) {
		// PDU fields in fixed order: request-id, error-status, error-index, varbind list.
		MibList getreq = new MibList(type);
		getreq.getValue().add(new MibInteger(xid));
		getreq.getValue().add(new MibInteger(err_stat));
		getreq.getValue().add(new MibInteger(err_ix));
		getreq.getValue().add(body);

		// Version 0 is SNMPv1, which the three-argument constructor uses.
		getValue().add(new MibInteger(version));
		getValue().add(new MibOctetString(comm));
		getValue().add(getreq);
	}

	public MibPkt(int type, int xid, String comm, int version) {
		this(type, xid, comm, version, 0, 0);
	}

	public MibPkt(int type, int xid, String comm) {
		this(type, xid, comm, 0);
	}

	public void addOID(MibOID oid) {
		// Each varbind pairs the name with NULL, as a request carries no values.
		MibList binds = new MibList(0x30);
		binds.getValue().add(oid);
		binds.getValue().add(new MibNull());
		body.getValue().add(binds);
	}

	/**
	 * returns the code for the type of this packet: 0xa0: GetReq; 0xa1:
	 * GetNextReq; 0xa2: GetRsp; 0xa5: GetBulkReq
	 */
	public int getType() {
		// In the v3 layout, element 2 is the security parameters OCTET STRING and element 3 is the
		// scoped PDU, whose element 2 is the PDU. In v1 and v2c, element 2 is the PDU itself.
		if (getValue().elementAt(2) instanceof MibOctetString) // SNMPv3: the PDU is in the scoped PDU
			return ((MibList) ((MibList) getValue().elementAt(3)).getValue().elementAt(2)).type;
		MibList m = (MibList) (getValue().elementAt(2));
		return m.type;
	}
	
	  //SNMPv3
	  public MibPkt(int version, int type, int xid, String user, int authType, String authPass,
              int privType, String privPass, 
              int err_stat, int err_ix)
                  throws MibException
	  {
		if (version == 3) { //DO NOT overwrite the version number.
		  // v3 message: version, header data, security parameters, scoped PDU; getType relies on
		  // this order.
		  getValue().add(new MibInteger(version));
		  
		  // header data
		  MibList v3hdr = new MibList();
		  v3hdr.getValue().add(new MibInteger(xid)); //headerData.msgID
		  //should be returned msgID
		  v3hdr.getValue().add(new MibInteger(65507)); //headerData.msgMaxSize; max for UDP
		  // 4 sets only the reportable flag.
		  byte [] flags = {4};//secReportableFlag flag, no encryption or auth
		  v3hdr.getValue().add(new MibOctetString(flags)); //headerData.msgFlags;
		  v3hdr.getValue().add(new MibInteger(3)); //headerData.msgSecurityModel; 3 for USM
		  getValue().add(v3hdr);
		  
		  // usmSecurityParameters
		  MibList secData = new MibList();
		  byte [] engineId = new byte[0];
		  secData.getValue().add(new MibOctetString(engineId)); //authoritativeEngineID value has to be empty
		  secData.getValue().add(new MibInteger(0)); //authoritativeEngineBoots
		  secData.getValue().add(new MibInteger(0)); //authoritativeEngineTime
		
		  secData.getValue().add(new MibOctetString(user.getBytes())); //userName
		  secData.getValue().add(new MibOctetString(new byte[0])); //authenticationParameters, no auth
		  secData.getValue().add(new MibOctetString(new byte[0])); //privacyParameters, no encryption
		
		  // USM parameters are carried as their BER encoding wrapped in an OCTET STRING.
		  byte [] ber = secData.toBER();
		  getValue().add(new MibOctetString(ber));

		  // now create a scopedPDU
		  MibList ctx =  new MibList(); 
		  // Empty context engine ID and empty context name.
		  ctx.getValue().add(new MibOctetString(new byte[0])); //engine ID of the user/manager
		  ctx.getValue().add(new MibOctetString(new byte[0])); //name of context

		  MibList getreq = new MibList(type);
		  getreq.getValue().add(new MibInteger(xid));
		  getreq.getValue().add(new MibInteger(err_stat));
		  getreq.getValue().add(new MibInteger(err_ix));
		  getreq.getValue().add(body);
		  
		  ctx.getValue().add(getreq);
		  getValue().add(ctx);
		}
		else {
	      // For versions other than 3 the user string is sent as the community.
	      getValue().add(new MibInteger(version));
	      getValue().add(new MibOctetString(user));
	      MibList getreq = new MibList(type);
	      getreq.getValue().add(new MibInteger(xid));
	      getreq.getValue().add(new MibInteger(err_stat));
	      getreq.getValue().add(new MibInteger(err_ix));
	      getreq.getValue().add(body);
	      getValue().add(getreq);
		}
	  }

}
