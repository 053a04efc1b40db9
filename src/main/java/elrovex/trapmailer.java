package elrovex;

import TelnoRa.DatabaseConnection;
import TelnoRa.Log;
import TelnoRa.Utils;
import TelnoRa.Version;
import TelnoRa.trapmailerAuthenticator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mib.MibInteger;
import mib.MibIpAddress;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class trapmailer implements Runnable
{
	static final String version=Version.getVersion();
	
	boolean debugNoEmail=false; // debugging only
	boolean debugBypassRegn=false; // debugging only

	String userDir="";
	
	final List<DatagramPacket> trapQueue=Collections.synchronizedList(new LinkedList<DatagramPacket>());
	
	String bodyText;
	String varsText;
	String fromText;
	String titleText;
	String trapClass;
	String trapId;
	
	trapmailerData curMailData=new trapmailerData();
		// curMailData is current mail parameters - protect access by synchronizing on this
	
	Thread receiverThread;
	
	dataserver host; // used to allow updates to state data table
	
	public trapmailer(dataserver h)
	{
		host=h;
	}
	
	/**
	 * Waits at most one second for the receiver thread to end after interrupting it.
	 */
	public void closeDown()
	{
		// called to clean up various threads before process exit
		if (receiverThread!=null)
		{
			if (receiverThread.isAlive())
			{
				receiverThread.interrupt();
				try
				{
					receiverThread.join(1000);
				}
				catch(InterruptedException ie)
				{
					System.out.println(Utils.now()+"closeDown interrupted");
				}
			}
		}
	}
	
	/**
	 * Consumer loop. This is the only thread that calls reportTrap, so the per-trap instance
	 * fields (bodyText, trapClass and the rest) are written and read by one thread.
	 */
	public void run()
	{
		try
		{
			// create receiver to receive datagrams and post them to queue
			// queue will be received below and trapmailer will run every trap and possibly send mail
			receiverThread=new Thread(new trapmailerReceiver(this));
			receiverThread.start();
			// and here we wait for traps to queue
			while(true)
			{
				// always wait until something appears on queue
				// we'll need to do something in exclusive mode
				DatagramPacket dp;
				try
				{
					synchronized(trapQueue)
					{
						// A loop rather than a single wait so that a wakeup with nothing queued
						// goes back to waiting instead of removing from an empty list.
						while(trapQueue.isEmpty())
						{
							// reminder: wait() suspends thread and releases lock
							trapQueue.wait();
						}
						// remove the first traps, leave others on queue
						// note datagramPacket is mutable so we should care
						dp=trapQueue.remove(0);
					}
				}
				catch (InterruptedException ie)
				{
					System.out.println(Utils.now()+"trap daemon closing");
					receiverThread.interrupt();
					return;
				}
				// and because curMailData can be modified in exclusive mode
				// we obey similar protocol
				trapmailerData md;
	
				// Takes one reference to the current configuration, so a whole trap is handled
				// with a single consistent trapmailerData even if processXml swaps in a new one
				// meanwhile.
				synchronized(this)
				{
					md=curMailData;
				}
			
				String fromIP=dp.getAddress().getHostAddress();
				byte b[]=dp.getData();
				try
				{
					reportTrap(b,fromIP,md);
				}
				catch(Exception e)
				{
					Log.logTrace(e);
				}
			}
		}
		catch(Exception e)
		{
			Log.logTrace(e);
		}
	}
	
	/**
	 * makeReport must run first because it sets the instance fields read below. For unsupported
	 * trap types those fields stay null and the report text contains "null".
	 */
	void reportTrap(byte b[],String fromIP,trapmailerData md)
	{
		makeReport(b,fromIP,md);
		String report=bodyText+"\n\n"+varsText;
		try
		{
			postIntravueEvent(fromIP,"Trap: "+makeSingleLine(report));
		}
		catch(Exception e)
		{
			Log.logTrace(e);
		}
		
		String dests[]=matchClass(fromIP,md);
		if(dests.length>0)
		{
			System.out.println(Utils.now()+" message as follows");
			for(int i=0;i<dests.length;i++) System.out.println("To: "+dests[i]);
			System.out.println("From: "+fromText);
			System.out.println("Subject: "+titleText);
			System.out.println(report);
			
			launchMail(dests,fromText,titleText,report);
		}
		
		// look to see if any register setting required
		if(trapId!=null)
		{
			// The key has the form "ip:trapid". It must be built the same way as the setreg key in
			// processXml.
			String key=fromIP+":"+trapId;
			
			Map<String,String> m=md.regsetMap.get(key);
			
			if(m!=null)
			{
				String reg=m.get("reg");
				String val=m.get("val");
				
				Vector<String> upReg=new Vector<String>();
				Vector<String> upVal=new Vector<String>();
				upReg.add(reg);
				upVal.add(val);
				
				host.updateStateTable(upReg,upVal);
			}
		}
	}
	
	// matchClass returns an array of destination e-mail strings
	// array for multiple trap destination
	String[] matchClass(String fromIP,trapmailerData md)
	{
		Set<String> matchToText=new HashSet<String>();
		
		for(int ix=0;ix<md.trapSource.size();ix++)
		{
			NamedPropertyList npl=md.trapSource.get(ix);
			String sourceIP=npl.name;
			
			String pattern=toPattern(sourceIP);
			boolean b=Pattern.matches(pattern,fromIP);
			if(b)
			{
				Properties p=npl.p;
				String thisToText=p.getProperty("totext");
				String theseClasses=p.getProperty("classes");
				// A source with no classes attribute can never match.
				if(theseClasses==null) continue;
				
				// and now is v1traps class matched against this list?
				String[] thisClass=theseClasses.split(",");
				for(int i=0;i<thisClass.length;i++)
				{
					String thisPatt=toPattern(thisClass[i]);
					// trapClass stays "unknown" when no trap entry matched, so a class pattern of
					// "unknown" or "*" still catches those traps.
					boolean b2=Pattern.matches(thisPatt,trapClass);
					if(b2)
					{
						// match found for this class
						if(thisToText!=null && !thisToText.isEmpty())
						{
							// at this point we have a To: field which we add (to matchToText) IF not
							// present
							matchToText.add(thisToText);
						}
					}
				}
			}
		}
		
		return matchToText.toArray(new String[0]);
	}
	
	/**
	 * Only "." and "*" are translated, for example "10.1.*" becomes "10\.1\..*". Every other
	 * character passes through as regex syntax. The result is used with Pattern.matches, so it
	 * must match the whole string.
	 */
	static String toPattern(String s)
	{
		// take symbol such as d.g* and return java regex pattern such as d\.g.*
		
		String res="";
		for(int i=0;i<s.length();i++)
		{
			String ss=s.substring(i,i+1);
			if(ss.equals("."))
			{
				res+="\\.";
			}
			else if(ss.equals("*"))
			{
				res+=".*";
			}
			else res+=ss;
		}
		return res;
	}

	public static Document fileToDom(File filename)
	{
		Document doc=null;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// On a missing file, a read error or a parse error, null is returned and the caller
			// keeps the previous configuration.
			doc=db.parse( new InputSource( new FileReader( filename ) ) );
		}
		catch(ParserConfigurationException pe)
		{
			Log.logTrace(pe);
		}
		catch (IOException e)
		{
			// non-existent file is ignored
		}
		catch(SAXParseException spe)
		{
			System.err.println("XML parse error line "+spe.getLineNumber()+" col "+spe.getColumnNumber());
			System.err.println(spe.getMessage());
		}
		catch(SAXException se)
		{
			Log.logTrace(se);
		}
		return doc;
	}

	public static Document readLocalXml(String filename)
	{
		return fileToDom(new File(filename));
	}

	void launchMail(String to[],String from,String title,String text)
	{
		try
		{
			trapmailerData md;
			synchronized(this)
			{
				md=curMailData;
			}

			// These settings go into the JVM-wide system properties, so each send overwrites the
			// SMTP host and auth flag for the whole process.
			Properties props=System.getProperties();
			props.put("mail.smtp.host",md.smtpHost);
			
			Session session=null;
			if(md.authenticate)
			{
				props.put("mail.smtp.auth","true");
				Authenticator auth=new trapmailerAuthenticator(md.user,md.pass);
				session=Session.getInstance(props,auth);
			}
			else
			{
				props.put("mail.smtp.auth","false");
				session=Session.getInstance(props,null);
			}

			MimeMessage message=new MimeMessage(session);

			message.setText(text);
			message.setSubject(title);
			message.setFrom(new InternetAddress(from));
			message.setSentDate(new Date());

			for(int i=0;i<to.length;i++)
			{
				try
				{
					InternetAddress recip=new InternetAddress(to[i]);
					message.addRecipient(Message.RecipientType.TO,recip);
				}
				catch(AddressException ae)
				{
					System.out.println(Utils.now()+"warning - bad email address: "+to[i]);
				}
			}

			if(!debugNoEmail)
			Transport.send(message);
		}
		catch(Exception e)
		{
			System.out.println(Utils.now());
			Log.logTrace(e);
		}
	}

	/**
	 * Expects hex bytes separated by single spaces, for example "0a ff" gives {10, -1}. A double
	 * space yields an empty token and parseInt throws.
	 */
	public static byte[] hex2bin(String s)
	{
		String v[]=s.trim().split(" ");
		byte b[]=new byte[v.length];
		for(int i=0;i<v.length;i++)
		{
			b[i]=(byte)Integer.parseInt(v[i],16);
		}
		return b;
	}
	
	/**
	 * Replaces $word tokens whose name is a key in pr. Unknown tokens are left as they are,
	 * because appendTail and later appendReplacement calls copy the unmatched text unchanged. Null
	 * input is returned unchanged.
	 */
	static String interpolate(String f,Properties pr)
	{
		if(f==null || pr==null) return f;

		Pattern p=Pattern.compile("\\$\\w+");
		Matcher m=p.matcher(f);
		StringBuffer sb=new StringBuffer();
		while(m.find())
		{
			String mp=m.group(0).substring(1); // include everything but $
			// The replacement value is quoted, so any $ or backslash inside it stays literal text.
			if(pr.containsKey(mp))
			m.appendReplacement(sb,Matcher.quoteReplacement(pr.getProperty(mp)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	void makeReport(byte[] b,String source,trapmailerData md)
	{
		String symbolicName=md.names.getProperty(source);
		if(symbolicName==null) symbolicName=source;
		
		Properties substProps=new Properties();
		substProps.setProperty("ip",source);
		substProps.setProperty("name",symbolicName);
		
		// These fields are reset here so that a decode failure leaves no values from the previous
		// trap.
		fromText=null;
		titleText=null;
		bodyText=null;
		varsText=null;
		trapClass="unknown";
		trapId=null;
		StringBuffer sb=new StringBuffer();
		
		try
		{
			// Only element 0 (the type tag) and element 2 (the PDU) of the decoded top-level list
			// are read.
			MibList res=(MibList)MibItem.decode(b,0);
			
			// trap type 0 is SNMP v1, 1 is SNMP v2, anything else is not processed
			// v1 uses structure which differs from v2 so handle separately
			MibInteger trapType=(MibInteger)res.getValue().elementAt(0);
			long trapTypeVal=trapType.getValue();
			if(trapTypeVal==0)
			{
				MibList m=(MibList)res.getValue().elementAt(2);
				String oid=((MibOID)m.getValue().elementAt(0)).toString();
				String ip=((MibIpAddress)m.getValue().elementAt(1)).toString();
				substProps.setProperty("agent",ip);
				long genericTrap=((MibInteger)m.getValue().elementAt(2)).getValue();
				long specificTrap=((MibInteger)m.getValue().elementAt(3)).getValue();

				String trapText;
				switch((int)genericTrap)
				{
				case 0:
				trapText="coldStart";
				break;
				case 1:
				trapText="warmStart";
				break;
				case 2:
				trapText="linkDown";
				break;
				case 3:
				trapText="linkUp";
				break;
				case 4:
				trapText="authenticationFailure";
				break;
				case 5:
				trapText="egpNeighborLoss";
				break;
				case 6:
				trapText="enterpriseSpecific";
				break;
				default:
				trapText="unknown generic trap "+genericTrap; // prints as integer
				break;
				}
				if(specificTrap!=0)
				{
					trapText+=" specific type: "+specificTrap;
				}
				
				bodyText="$name sent SNMP V1 Trap "+trapText+"\noid: "+oid+"\nagent: "+ip;
				
				MibList varBindings=(MibList)m.getValue().elementAt(5);
				int numVars=varBindings.getValue().size();
				for(int i=0;i<numVars;i++)
				{
					Vector bind=((MibList)varBindings.getValue().elementAt(i)).getValue();
					MibOID thisOid=(MibOID)bind.elementAt(0);
					MibItem val=(MibItem)bind.elementAt(1);
					String oidString=thisOid.toString();
					String valType=val.getTypeString();
					String valString=val.toString();
					
					// The default per-variable line format. A variable element in the XML replaces
					// it for that oid and may use $oid, $type and $val.
					String format="$oid: $type $val";
					if(md.variables.containsKey(oidString))
					{
						format=md.variables.getProperty(oidString);
					}
					Properties p=new Properties();
					p.setProperty("oid",oidString);
					p.setProperty("type",valType);
					p.setProperty("val",valString);
					String s=interpolate(format,p);
					sb.append(s+"\n");
				}
				// trap variables might be DisplayString ( = octet string)
				// but other types such as MibInteger are perfectly possible
				varsText=sb.toString();
				
				// and now we drop to same code as SNMP v2
				// relies on oid, generic # and specific #, but generic traps other than
				// enterpriseSpecific are keyed without oid and specific #
				
				// pick the defaults read from XML earlier
				fromText=md.defaults.getProperty("fromtext");
				titleText=md.defaults.getProperty("titletext");
				// default trap or class overruled by class given in XML
				String trapKey=oid+":"+genericTrap+":"+specificTrap;
				// Generic traps other than enterpriseSpecific use the form ":2:0", with no oid and
				// specific 0. That matches a v1trap element given no oid attribute (getAttribute
				// returns "") and no specific attribute.
				if(genericTrap!=6) trapKey=":"+genericTrap+":0";
				Properties p=md.v1Traps.get(trapKey);
				if(p!=null)
				{
					trapClass=p.getProperty("class");
					trapId=p.getProperty("trapid");
					if(p.getProperty("bodytext")!=null && p.getProperty("bodytext").length()>0)bodyText=p.getProperty("bodytext");
					// Read through the Properties defaults chain, so a trap without its own
					// fromtext falls back to the defaults element.
					fromText=p.getProperty("fromtext");
					titleText=p.getProperty("titletext");
				}
			}
			else if (trapTypeVal==1)
			{
				// SNMP V2
				// list = request id, error status, error index, varbinds
				// varbinds[0] is sysUpTime, varbinds[1] is the trap oid,
				// further varbinds are the trap variables
				MibList m=(MibList)res.getValue().elementAt(2);
				long errStat=((MibInteger)m.getValue().elementAt(1)).getValue();
				String errText="";
				if(errStat!=0) errText=" (error status = "+errStat+")";
 				MibList varBindings=(MibList)m.getValue().elementAt(3);
				// varBindings should be list of at least two VarBind elements
				int numVars=varBindings.getValue().size();
				String oid="";
				for(int i=0;i<numVars;i++)
				{
					Vector<MibItem> bind=((MibList)varBindings.getValue().elementAt(i)).getValue();
					MibOID thisOid=(MibOID)bind.elementAt(0);
					MibItem val=(MibItem)bind.elementAt(1);
					String oidString=thisOid.toString();
					String valType=val.getTypeString();
					String valString=val.toString();
					
					// In v2, index 0 is sysUpTime and index 1 carries the trap OID as its value.
					// Only index 2 onward are listed as variables.
					if(i==1) oid=valString; // stash encoded reference to trap type
					if(i>=2)
					{
						String format="$oid: $type $val";
						if(md.variables.containsKey(oidString))
						{
							format=md.variables.getProperty(oidString);
						}
						Properties p=new Properties();
						p.setProperty("oid",oidString);
						p.setProperty("type",valType);
						p.setProperty("val",valString);
						String s=interpolate(format,p);
						sb.append(s+"\n");
					}
				}
				bodyText="$name sent SNMP V2 Trap "+oid+" "+errText;
				// disregard trap OID from list (above)
					// and other vars are from index 2, but might be defined (as custom string representation) in XML file
				varsText=sb.toString();
				
				// pick the defaults read from XML earlier
				fromText=md.defaults.getProperty("fromtext");
				titleText=md.defaults.getProperty("titletext");
				// default trap or class overruled by class given in XML
				// notice here we key off the full oid
				String trapKey=oid;
				
				Properties p=md.v2Traps.get(trapKey);
				if(p!=null)
				{
					trapClass=p.getProperty("class");
					trapId=p.getProperty("trapid");
					if(p.getProperty("bodytext")!=null && p.getProperty("bodytext").length()>0)bodyText=p.getProperty("bodytext");
					fromText=p.getProperty("fromtext");
					titleText=p.getProperty("titletext");
				}
			} // version 2
			else
			{
				// present in model but we don't process it - leave everything null and no action will be taken
				bodyText=null;
				varsText=null;
				titleText=null;
				fromText=null;
			}
			// interpolate bodyText for cases of datagram from ip address we have now chosen to name
			bodyText=interpolate(bodyText,substProps);
			varsText=interpolate(varsText,substProps);
			fromText=interpolate(fromText,substProps);
			titleText=interpolate(titleText,substProps);
		}
		catch(Exception e)
		{
			Log.logTrace(e);
		}
	}
	
   	/**
   	 * Starts the thread that drains trapQueue through run(); the caller keeps the returned Thread.
   	 */
   	Thread startTrapDaemon()
   	{
   		Thread t=new Thread(this);
   		t.start();
   		return t;
   	}
   	
	/**
	 * An optional first argument "user.dir=<path>" overrides the working directory. A trailing
	 * separator is added so the file name can be appended directly.
	 */
	public void exec(String []args)
	{
		userDir=System.getProperty("user.dir");
		if(args.length>0)
		{
			if(args[0].startsWith("user.dir="))
			{
				userDir=args[0].substring(9);
			}
		}
		if(userDir.length()>0)
		{
			if (!(userDir.endsWith("/") || userDir.endsWith("\\"))) userDir=userDir+"/";
		}
		
		Thread t0=startTrapDaemon();
		long previousTimestamp=0;
		while(true)
		{
			File f=new File(userDir+"trapmailer.xml");
			// lastModified is 0 for a missing file, which matches the starting timestamp, so
			// nothing is loaded until the file exists. After that the file is reparsed whenever
			// its timestamp changes, checked every 5 seconds.
			if(f.lastModified()!=previousTimestamp)
			{
				processXmlFile(f);
				previousTimestamp=f.lastModified();
			}
			try
			{
				Thread.sleep(5000);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	private		boolean		reportedBadXml;
	
	/**
	 * A complete new trapmailerData is built and only published at the end under the lock, so
	 * readers never see a half-filled configuration.
	 */
	void processXml(Document d)
	{
		trapmailerData md=new trapmailerData();
		
		NodeList nl=d.getElementsByTagName("smtphost");
		if(nl.getLength()>0)
		{
			Element n=(Element)nl.item(0);
			md.smtpHost=n.getAttribute("ip");
			try
			{
				// A missing or non-numeric auth attribute leaves authentication off, and so does
				// "0".
				int au=Integer.parseInt(n.getAttribute("auth"));
				if(au!=0) md.authenticate=true;
			}
			catch(NumberFormatException e)
			{
			}
			md.user=n.getAttribute("user");
			md.pass=n.getAttribute("pass");
		}

		nl=d.getElementsByTagName("defaults");
		if(nl.getLength()>0)
		{
			Element n=(Element)nl.item(0);
			String myFromText=n.getAttribute("fromtext");
			if(myFromText.length()>0) md.defaults.setProperty("fromtext",myFromText);
			String myTitleText=n.getAttribute("titletext");
			if(myTitleText.length()>0) md.defaults.setProperty("titletext",myTitleText);
			String toText=n.getAttribute("totext");
			if(toText.length()>0) md.defaults.setProperty("totext",toText);
		}

		nl=d.getElementsByTagName("v1trap");
		int j=nl.getLength();
		for(int i=0;i<j;i++)
		{
			Element n=(Element)nl.item(i);
			// A missing or non-numeric generic attribute means 6 (enterpriseSpecific). A missing
			// specific attribute means 0.
			int type=6;
			String typeTxt=n.getAttribute("generic");
			try
			{
				type=Integer.parseInt(typeTxt);
			}
			catch(NumberFormatException e)
			{
			}
			String oid=n.getAttribute("oid");
			int specific=0;
			String specificTxt=n.getAttribute("specific");
			try
			{
				specific=Integer.parseInt(specificTxt);
			}
			catch(NumberFormatException e)
			{
			}
			String classText=n.getAttribute("class");
			if(classText.length()==0) classText="unknown";
			String myFromText=n.getAttribute("fromtext");
			String myTitleText=n.getAttribute("titletext");
			String myBodyText=n.getAttribute("bodytext");
			// now create subsidiary properties for this trap class
			Properties p=new Properties(md.defaults);
			p.setProperty("class",classText);
			if(myFromText.length()>0) p.setProperty("fromtext",myFromText);
			if(myTitleText.length()>0) p.setProperty("titletext",myTitleText);
			if(myBodyText.length()>0) p.setProperty("bodytext",myBodyText);
			String myTrapId=n.getAttribute("trapid");
			// getAttribute returns "" rather than null for an absent attribute, so trapid is
			// always set, possibly to "".
			if(myTrapId!=null) p.setProperty("trapid",myTrapId);
			String trapKey=oid+":"+type+":"+specific;
			md.v1Traps.put(trapKey,p);
		}

		nl=d.getElementsByTagName("v2trap");
		int j1=nl.getLength();
		for(int i=0;i<j1;i++)
		{
			Element n=(Element)nl.item(i);
			String oid=n.getAttribute("oid");
			String classText=n.getAttribute("class");
			if(classText.length()==0) classText="unknown";
			String myFromText=n.getAttribute("fromtext");
			String myTitleText=n.getAttribute("titletext");
			String myBodyText=n.getAttribute("bodytext");
			// now create subsidiary properties for this trap class
			Properties p=new Properties(md.defaults);
			p.setProperty("class",classText);
			if(myFromText.length()>0) p.setProperty("fromtext",myFromText);
			if(myTitleText.length()>0) p.setProperty("titletext",myTitleText);
			if(myBodyText.length()>0) p.setProperty("bodytext",myBodyText);
			String myTrapId=n.getAttribute("trapid");
			if(myTrapId!=null) p.setProperty("trapid",myTrapId);
			String trapKey=oid;
			md.v2Traps.put(trapKey,p);
		}

		nl=d.getElementsByTagName("variable");
		int j2=nl.getLength();
		for(int i=0;i<j2;i++)
		{
			Element n=(Element)nl.item(i);
			String oid=n.getAttribute("oid");
			String text=n.getAttribute("text");
			md.variables.setProperty(oid,text);
		}

		nl=d.getElementsByTagName("trapsource");
		int j3=nl.getLength();
		for(int i=0;i<j3;i++)
		{
			Element n=(Element)nl.item(i);
			String ip=n.getAttribute("ip");
			// ip is range of IP addresses this applies to
			String classes=n.getAttribute("classes");
			// classes is comma-separated list
			String toText=n.getAttribute("totext");
			// toText is recipient e-mail
			Properties p=new Properties(md.defaults);
			if(classes.length()>0) p.setProperty("classes",classes);
			if(toText.length()>0) p.setProperty("totext",toText);
			NamedPropertyList npl=new NamedPropertyList(ip,p);
			md.trapSource.add(npl);
		}
		
		nl=d.getElementsByTagName("name");
		int j4=nl.getLength();
		for(int i=0;i<j4;i++)
		{
			Element n=(Element)nl.item(i);
			String ip=n.getAttribute("ip");
			String val=n.getAttribute("val");
			md.names.setProperty(ip,val);
		}

		nl=d.getElementsByTagName("setreg");
		int j5=nl.getLength();
		for(int i=0;i<j5;i++)
		{
			Element n=(Element)nl.item(i);
			String ipTxt=n.getAttribute("ip");
			String trapidTxt=n.getAttribute("trapid");
			String key=ipTxt+":"+trapidTxt;
			String regTxt=n.getAttribute("reg");
			String valTxt=n.getAttribute("val");
			HashMap<String,String>m=new HashMap<String,String>();
			m.put("reg",regTxt);
			m.put("val",valTxt);
			// A later setreg with the same ip and trapid replaces an earlier one.
			md.regsetMap.put(key,m);
		}
		
		synchronized(this)
		{
			curMailData=md;
		}
	}

	/**
	 * The "check XML" message is printed once per run of bad reads, and recovery is announced once
	 * when a good read follows.
	 */
	void processXmlFile(File f)
	{
		Document d=readLocalXml(f.getPath());
		if(d!=null)
		{
			if(reportedBadXml)
			{
				System.out.println(Utils.now()+"Bad XML file now corrected");
				reportedBadXml=false;
			}
			processXml(d);
		}
		else
		{
			if(reportedBadXml)
			{
				System.out.println(Utils.now()+"XML file still bad");
			}
			else
			{
				System.out.println(Utils.now()+"Please check XML file for structure");
				reportedBadXml=true;
			}
		}
	}
	
	void processXmlText(String s)
	{
		Document d=stringToDom(s);
		if(d!=null) processXml(d);
	}
	
	public static Document stringToDom(String s)
	{
		Document doc=null;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			dbf.setExpandEntityReferences(false);
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			doc=db.parse( new InputSource( new StringReader( s ) ) );
		}
		catch(ParserConfigurationException pe)
		{
			Log.logTrace(pe);
		}
		catch (IOException e)
		{
		}
		catch(SAXException se)
		{
			System.out.println (Utils.now()+se.getMessage());
		}
		return doc;
	}

	void postIntravueEvent(String ip,String message)
	{
		Connection con=null;
		try
		{
			con=DatabaseConnection.openLocalConnection();

			// The parent of the interface with this ip is used as the event's descid.
			String queryText="select parent from ifdesc,desclink where ipaddress=? and child=descid";
			Statement stmt=con.createStatement();
			
			try
			{
				stmt.executeUpdate("start transaction");					
				ResultSet rs=stmt.executeQuery("select * from aamarker");
				// An empty aamarker table is treated as the database being offline, and no event
				// is written.
				if(!rs.next())
				{
					System.out.println(Utils.now()+"suppressing update because database marked offline");
					con.close();
					return;
				}
			}
			catch(SQLException le)
			{
				try
				{
					System.out.println(Utils.now()+"suppressing update because database being restored");
					con.close();
					return;
				}
				catch(Exception e)
				{
					Log.logTrace(e);
				}
			}
			
			PreparedStatement qs=con.prepareStatement(queryText);
			qs.setString(1,ip);
			ResultSet rs=qs.executeQuery();
			int descid=3; // used when no parent is found
			if(rs.next()) descid=rs.getInt(1);

			String truncatedMsg=message;
			// Keeps the description at 255 characters: 243 characters plus " [Truncated]" (12
			// characters) gives 255.
			if(truncatedMsg.length()>255)
			{
				truncatedMsg=truncatedMsg.substring(0,243)+" [Truncated]";
			}

			queryText="insert into event set descid=?,occurred=now(),ipaddress=?,description=?,type='4'";
			PreparedStatement ps=con.prepareStatement(queryText);

			ps.setInt(1,descid);
			ps.setString(2,ip);
			ps.setString(3,truncatedMsg);

			ps.executeUpdate();
			// The commit is issued only after the insert succeeds. On an exception the connection
			// is closed without a commit.
			stmt.executeUpdate("commit");
			stmt.close();
		}
		catch(SQLException ex)
		{
			System.out.println(Utils.now()+"SQLException: "+ex.getMessage());
		}
		catch(Exception e)
		{
			System.out.println(Utils.now()+"postIntravueEvent: exception "+e.getMessage());
		}

		if(con!=null)
		{
			try
			{
				con.close();
			}
			catch(SQLException e)
			{
			}
		}
	}
	
	/**
	 * Each run of whitespace, including newlines, becomes a single space, so the event description
	 * fits on one line.
	 */
	String makeSingleLine(String s)
	{
		// method to take something that might be multi-line and make it one-line
		Pattern pat=Pattern.compile("\\s+");
		Matcher mat=pat.matcher(s);
		return mat.replaceAll(" ");
	}

	public static void main(String []args)
	{
        System.out.println(Utils.now()+"Trap Mailer as self-contained service has been obsoleted");
		System.exit(1);
	}
}
