/*
 * Holds an SNMP TimeTicks value: an integer item retagged with BER application tag 0x43.
 */
package mib;

public class MibTimeTicks extends MibInteger
{
	public MibTimeTicks(long value)
	{
		super(value);
		super.setType(0x43);
	}
	
	public String getTypeString()
	{
		return "[TimeTicks]";
	}
	
	public String toString()
	{
		// Prints only the raw tick count, with no type label.
		return Long.toString(value);
	}
	
}
