package com.ft.jpos;

import com.sun.jna.Native;
import com.sun.jna.Platform;

/**
 * Drives the cash drawer through I/O ports using the native Inp32/Out32 functions bound to the
 * "inpout32" library. Which bit opens the drawer and which bit reports its state depend on the
 * board's port address.
 */
public class CDControl
{
	private byte getIO() throws Exception
	{
		// Reads the byte at inAddr. The native result is a short, and only its low eight bits are
		// kept.
		return (byte) Inp32((short) inAddr);
	}

	private void setIO(byte val) throws Exception
	{
		Out32((short) outAddr, val);
	}
	
	/**
	 * The sensor bit depends on the input address: 0x482 uses 0x08, 0x48c and 0x80C use 0x40, and
	 * 0x4B8 uses 0x10. With InputStatus 1, a set bit means closed; any other InputStatus reverses
	 * this.
	 */
	public boolean isClosed() throws Exception 
	{
		byte val = getIO();
		if(inAddr == 0x482)
		{
			if(inputStatus == 1)
			{
				if ((val & 0x08) == 0) 
				{ 
					return false; 
				} 
				else 
				{
					return true;
				}		
			}			
			else
			{
				if ((val & 0x08) == 0) 
				{ 
					return true; 
				} 
				else 
				{
					return false;
				}			
			}
		}
		else if((inAddr == 0x48c) | (inAddr == 0x80C))
		{
			if(inputStatus == 1)
			{
				if ((val & 0x40) == 0) 
				{ 
					return false; 
				} 
				else 
				{
					return true;
				}		
			}			
			else
			{
				if ((val & 0x40) == 0) 
				{ 
					return true; 
				} 
				else 
				{
					return false;
				}			
			}
		}
		else if(inAddr == 0x4B8)
		{
			if(inputStatus == 1)
			{
				if ((val & 0x10) == 0) 
				{ 
					return false; 
				} 
				else 
				{
					return true;
				}		
			}			
			else
			{
				if ((val & 0x10) == 0) 
				{ 
					return true; 
				} 
				else 
				{
					return false;
				}			
			}	
		}
		else
		{
			System.out.println("isClosed():MB wasn't in list.");
			// An unlisted address always reports closed, so isOpened() is false and the poller
			// never sees an open.
			return true;
		}

	}

	public boolean isOpened() throws Exception 
	{
		  return !isClosed();
	}

	/**
	 * Pulses the open bit for 400 ms and leaves the other bits of the port as they were. Example
	 * with OCDV 0x10 and CCDV 0xEF: 0x01 becomes 0x11, then 0x01 again.
	 */
	public void openCashDrawer() throws Exception 
	{
		// Reads from inAddr and writes to outAddr. init() only sets masks when the two addresses
		// are equal, so this is a read-modify-write of a single port.
		byte val = getIO();
		val |= OCDV;
		setIO(val);
		
        // Pause briefly
        Thread.sleep(400);

        // Switch it back off.
        val &= CCDV;
        setIO(val);
	}
	// Clears the output bit of the given drawer (1 or 2); any other value clears all bits
	public void allowCloseCashdrawer(int device) throws Exception
	{
		byte mask = 0;
    	switch(device)
    	{
        	case 1: mask = (byte) 0xFB;break;
            case 2: mask = (byte) 0xEF;break;
            
            default:break;
    	}
    	byte val = getIO();
    	val &= mask;
    	setIO(val);
		
	}
	public CDControl(int inAddr, int outAddr, int inputStatus, int port, int B78) throws Exception
	{
		init(inAddr, outAddr, inputStatus, port, B78);
	}
	
	/**
	 * OCDV is the bit to set and CCDV is the mask that clears it. If no combination matches, a
	 * message is printed and both stay 0: the pulse then leaves the byte unchanged on the first
	 * write and clears every bit on the second.
	 */
	private void init(int inAddr, int outAddr, int inputStatus, int port, int B78) throws Exception
	{
		this.inAddr = inAddr;
		this.outAddr = outAddr;
		// isClosed() uses inAddr and inputStatus to pick the sensor bit and its polarity.
		this.inputStatus = inputStatus;
		if(inAddr == 0x482 && outAddr == 0x482)
		{
			if(port == 1)
			{
				OCDV = 0x10;
				CCDV = 0xEF;
			}
			else
			{
				System.out.println("port value != 1");
			}
		}
		else if((inAddr == 0x48c && outAddr == 0x48c) )
		{
			switch(port)
			{
				case 1: OCDV = 0x04; CCDV = 0xFB; break;
				case 2: OCDV = 0x10; CCDV = 0xEF; break;
				case 3: OCDV = 0x08; CCDV = 0xF7; break;
				case 4: OCDV = 0x20; CCDV = 0xDF; break; 
				default: System.out.println("port or Y cable problem.");
			}
		}
		else if(inAddr == 0x4B8 && outAddr == 0x4B8 && B78 == 0)
		{
			switch(port)
			{
				case 2: OCDV = 0x04; CCDV = 0xFB; break;
				case 3: OCDV = 0x02; CCDV = 0xFD; break;
				case 4: OCDV = 0x08; CCDV = 0xF7; break; 
				default: OCDV = 0x01; CCDV = 0xFE;
			}
		}
		else if(inAddr == 0x4B8 && outAddr == 0x4B8 && B78 == 1)
		{
			switch(port)
			{
				case 2: OCDV = 0x04; CCDV = 0xFB; break;
				case 3: OCDV = 0x02; CCDV = 0xFD; break;
				case 4: OCDV = 0x02; CCDV = 0xFD; break; 
				default: OCDV = 0x04; CCDV = 0xFB;
			}
		}
		else if(inAddr == 0x80C && outAddr == 0x80C)
		{
			OCDV = 0x04;
			CCDV = 0xFB;
		}
		else
		{
			System.out.println("init():MB wasn't in list.");
		}
	}

	public static native short Inp32(short address);  
  	public static native void Out32(short address, short data);
  	
  	static
	{
		// JNA protected mode turns native memory faults into Java errors. It is set before the
		// library is registered, and only on Windows: elsewhere JNA swaps the process's signal
		// handlers around each call, and the JVM can crash or hang when the poller and
		// waitForDrawerClose read the port at the same time.
		if (Platform.isWindows())
		{
			System.setProperty("jna.protected", "true");
		}
		try 
		{
	        Native.register("inpout32");
		} 
		catch (Exception | UnsatisfiedLinkError e) 
		{
			// A registration failure is only printed. Any port access after that fails when it is
			// called.
			System.out.println("Exception:"+e.getMessage());
		}
	}
  	
	private int inAddr = 0;
	private int outAddr = 0;
	private int OCDV = 0;
	private int CCDV = 0;	
	private int inputStatus = 0;	
}
