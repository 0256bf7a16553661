package com.ft.jpos;

import java.util.LinkedList;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Holds the common JavaPOS properties and claim logic, and runs a thread that polls the drawer and
 * delivers StatusUpdate events.
 */
public abstract class FTCashDrawerDeviceService implements BaseService, JposServiceInstance, Runnable 
{
	/**
	 * Polls the drawer and queues a status update event each time its open state changes.
	 */
	@Override
	public void run() 
	{
		boolean lastOpened = false;
		// Captured once, so close() setting cdControl and eventCallbacks to null does not affect
		// this thread. A later open() creates a new cdControl, which ends this thread's loop.
		CDControl device = cdControl ;
		EventCallbacks callbacks = eventCallbacks;
		//wait until the drawer state can be read
		while (state != JposConst.JPOS_S_CLOSED) 
		{
			try 
			{
				// The first successful read is the baseline, so no event is sent for the drawer's
				// state at startup.
				lastOpened = device.isOpened();
				break;
			} 
			catch (Exception | UnsatisfiedLinkError e) 
			{
				try 
				{
					Thread.sleep(200);
				} 
				catch (Exception ex)
				{
				}
			}
		}
		// 事件隊列,先進先出
		LinkedList<StatusUpdateEvent> events = new LinkedList<StatusUpdateEvent>();
		
		while (state != JposConst.JPOS_S_CLOSED && device == cdControl) 
		{
			// While the device is disabled, changes are neither queued nor recorded. The first
			// poll after enabling reports any difference from the old baseline.
			if (callbacks != null && deviceEnabled) 
			{
				// one event per state change
				try 
				{
					boolean opened = device.isOpened();
					if (opened != lastOpened) 
					{
						lastOpened = opened;
						events.add(new StatusUpdateEvent(this, lastOpened ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED));
					}
				}
				catch (Exception e) 
				{
				}
			}
			// While events are frozen they stay queued and are later delivered in order, on this
			// polling thread.
			while (!freezeEvents && !events.isEmpty()) 
			{
				callbacks.fireStatusUpdateEvent(events.removeFirst());
			}
			try 
			{
				// Poll period. An open and close that both happen within one period go unreported.
				Thread.sleep(400);
			}
			catch (InterruptedException e) 
			{				
			}
		}
	}
	
	/**
	 * Provides information on the result of the last CheckHealth call.
	 */
	public String getCheckHealthText() throws JposException 
	{
		return checkHealthText;
	}
	
	/**
	 * Claimed can be true, if a user program currently has exclusive access to the device.
	 */
	public boolean getClaimed() throws JposException 
	{
		return claimed;
	}
	
	/**
	 * DeviceEnabled can be true, if a user program currently has enabled the physical device.
	 */
	public boolean getDeviceEnabled() throws JposException 
	{
		return deviceEnabled;
	}
	
	/**
	 * The physical device must be enabled by calling DeviceEnabled=True before the Cash Drawer can be used.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException 	
	{
		this.deviceEnabled = deviceEnabled; 
		FTCashDrawerLog.debug("p:setDeviceEnabled()");
	}

	/**
	 * DeviceServiceDescription specifies a description of the Cash Drawer Java POS Service for the location from which the service was loaded.
	 */
	public String getDeviceServiceDescription() throws JposException 
	{
		return deviceServiceDescription;
	}
	
	/**
	 * DeviceServiceVersion specifies the version of the Java POS Service for the Cash Drawer.
	 */
	public int getDeviceServiceVersion() throws JposException
	{
		return deviceServiceVersion;
	}

	/**
	 * If FreezeEvents is true, no events are fired to the event listener, but will later be fired on the user thread when FreezeEvents becomes False.
	 */
	public boolean getFreezeEvents() throws JposException
	{
		return freezeEvents;
	}
	/**
	 * If FreezeEvents is true, no events are fired to the event listener, but will later be fired on the user thread when FreezeEvents becomes False.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException
	{
		this.freezeEvents = freezeEvents;
		FTCashDrawerLog.debug("p:setFreezeEvents()");
	}

	/**
	 * PhysicalDeviceDescription a description of the physical device, external reference material, and trademark notices.
	 */
	public String getPhysicalDeviceDescription() throws JposException 
	{
		return physicalDeviceDescription;
	}

	/**
	 * PhysicalDeviceName specifies the name of the Cash Drawer device.
	 */
	public String getPhysicalDeviceName() throws JposException 
	{
		return physicalDeviceName;
	}

	/**
	 * State specifies the current state of the service instance and is set by the Control.
	 * 要注意,不是StatusUpdate,是指是否initial
	 */
	public int getState() throws JposException 
	{
		return state;
	}
	
	/**
	 * Succeeds if the port slot is free or this instance already holds the claim. The slot is
	 * indexed by port-1, so port must be 1 to 4.
	 */
	private boolean getOwnership() 
	{
		if(!owned[port-1])//沒被使用
		{
			owned[port-1] = true;	
			claimed = true;
		}
		return claimed;
	}

	/**
	 * Claims exclusive access for this application to the CashDrawer at the configured port. 
	 * The application must claim the Cash drawer before setting the DeviceEnabled property to true. 
	 */
	public void claim( int timeout ) throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Please open first");
		// JPOS_FOREVER means wait forever. With 0, endTime equals now, so ownership is tried
		// exactly once before the timeout.
		if (timeout < JposConst.JPOS_FOREVER)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid timeout parameter");

		FTCashDrawerLog.debug("m:claim()");
		long now = System.currentTimeMillis();
		// Retries every 100 ms. Example: timeout 250 allows roughly three attempts.
		long endTime = now + timeout;
		while (true) // check if any one else owned
		{
			if (timeout == JposConst.JPOS_FOREVER || now <= endTime) 
			{
				if (getOwnership())
					break;
			} 
			else 
			{
				throw new JposException(JposConst.JPOS_E_TIMEOUT, "Another application has the device claimed");
			}
			try 
			{
				Thread.sleep(100);
			} 
			catch (Exception e) 
			{
			}
			now = System.currentTimeMillis();
		}
	}

	/**
	 * Release
	 */
	public void release() throws JposException
	{
		if (!claimed)
		{
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Please claim first");
		}
		// Disabling and freeing the port slot lets another instance claim the port.
		deviceEnabled = false;
		claimed = false;
		owned[port-1] = false;
	}
	
	/**
	 * Close
	 */
	public void close() throws JposException 
	{
		// release() runs first while claimed so the shared port slot is freed. Setting the state
		// to CLOSED stops the polling thread.
		checkHealthText = "";
		if (claimed)
		{
			release();
		}
		claimed = false;
		deviceEnabled = false;
		deviceServiceDescription = "";
		deviceServiceVersion = 1004000;
		freezeEvents = false;
		physicalDeviceDescription = "";
		physicalDeviceName = "";
		capStatus = false;
		capStatusMultiDrawerDetect = false; 
		cdControl = null;
		state = JposConst.JPOS_S_CLOSED;
		eventCallbacks = null;
	}
	
	
	/**
	 * Reads the drawer through the port and reports the result in CheckHealthText.
	 */
	public void checkHealth(int level) throws JposException 
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		FTCashDrawerLog.debug("m:checkHealth()");
		try 
		{
			checkHealthText = "Internal HCheck: Successful, drawer is " + (cdControl.isOpened() ? "opened" : "closed");
		}
		catch (Exception | UnsatisfiedLinkError e) 
		{
			checkHealthText = "Internal HCheck: Failed, " + e.toString();
			throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());
		}
	}

	public void directIO(int command, int[] data, Object object) throws JposException 
	{
		
	}
	
	/* Open Opens the logical Service Instance for the specified logical device name , 
	 * and does some pre-processing such as allocating resources or initializing the physical Cash Drawer device.*/
	public void open(String logicalName, EventCallbacks eventCallbacks)	throws JposException 
	{
		// Needs jposEntry to have been set through setJposEntry(). Any missing property fails the
		// open before the hardware object is created.
		getParam();
		// try to new CDControl object
		try 
		{
			cdControl = new CDControl(inputAddr, outputAddr, inputStatus, port, B78);
		}
		catch (Exception e) 
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());
		}	
		this.eventCallbacks = eventCallbacks;
		checkHealthText = "All is well and dandy!";
		deviceEnabled = false;
		deviceServiceDescription = "JavaPOS CashDrawerService version 1.12";
		deviceServiceVersion = 1012000;
		freezeEvents = false;
		physicalDeviceDescription = "Cash Drawer Java POS Service";
		physicalDeviceName = "com.ft.jpos.CashDrawer";
		capStatus = true;
		capStatusMultiDrawerDetect = true;
		// Set last. The polling thread and the other methods only proceed once the state is not
		// CLOSED.
		state = JposConst.JPOS_S_IDLE;
	}
	
	/**
	 * Get configuration value from jpos.xml
	 * @throws JposException
	 */
	private void getParam() throws JposException 
	{
		if (jposEntry.hasPropertyWithName("InputAddr")) 
		{
			String inputval = (String) jposEntry.getPropertyValue("InputAddr");
			// Parsed as hex: "482" gives 0x482 (1154). InputStatus and B78 are also hex. Text that
			// does not parse throws NumberFormatException rather than JposException.
			inputAddr = Integer.valueOf(inputval,16);
		} 
		else
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Illegal Input Address");
		}
		if (jposEntry.hasPropertyWithName("InputStatus")) 
		{
			String inpStatus = (String) jposEntry.getPropertyValue("InputStatus");
			inputStatus = Integer.valueOf(inpStatus,16);
		} 
		else
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Illegal Input Status");
		}
		if (jposEntry.hasPropertyWithName("B78"))
		{
			String strMB = (String) jposEntry.getPropertyValue("B78");
			B78 = Integer.valueOf(strMB,16);
		} 
		else 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Illegal MB property");
		}
		if (jposEntry.hasPropertyWithName("OutputAddr"))
		{
			String outputval = (String) jposEntry.getPropertyValue("OutputAddr");
			outputAddr = Integer.valueOf(outputval,16);
		} 
		else 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Illegal Output Address");
		}
		if (jposEntry.hasPropertyWithName("Port"))
		{
			String val = (String) jposEntry.getPropertyValue("Port");
			// Port is decimal, unlike the other values.
			port = Integer.valueOf(val);
		} 
		else 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Illegal Port Number");
		}
	}
	
	//All-device properties and methods
	protected String checkHealthText = "";			//String 					Read
	protected boolean claimed = false;				//True or False				Read
	/**
	 * Static, so claims are shared by all instances in the JVM. There is one slot for each of
	 * ports 1 to 4.
	 */
	protected static boolean [] owned = {false,false,false,false};	//True or False	Read
	protected boolean deviceEnabled = false;		//True or False				Read/Write
	protected String deviceServiceDescription = "";	//String					Read
	protected int deviceServiceVersion = 1012101;	//Integer					Read
	protected boolean freezeEvents = false;			//True or False				Read/Write
	protected String physicalDeviceDescription = "";//String					Read
	protected String physicalDeviceName = "";		//String					Read
	protected int state = JposConst.JPOS_S_CLOSED;	//Integer					Read
	
	
	/**
	 * CapStatus specifies if the device is capable of detecting the drawer state. 
	 * True if the DrawerOpened property can be queried. 
	 */
	protected boolean capStatus = false;			//True or False				Read
	
	/** 
	 * capStatusMultiDrawerDetect indicates the capability of the device to detect multiple drawers 
	 * and report their combined open/closed state
	 */
	protected boolean capStatusMultiDrawerDetect = false; //True or False		Read
	
	/**CapPowerReporting 	Integer 	Read	Specifies the power reporting capabilities of the Cash Drawer.
	*/		
	protected int capPowerReporting = 0;
	/**PowerNotify 	Integer 	Read/Write
		Specifies or indicates whether the power reporting is enabled.
	 */
	protected int powerNotify = 0;
	/**
	PowerState 	Integer 	Read	Specifies or indicates if there is a power condition that will affect the
		functionality of the device.
	 */
	protected int powerState = JposConst.JPOS_PS_UNKNOWN;
	/**
	 * Statistics and firmware functions are not supported.
	 */
	protected boolean capUpdateStatistics = false;
	protected boolean capStatisticsReporting = false;
	protected boolean capUpdateFirmware = false;
	protected boolean capCompareFirmwareVersion = false;
	
	protected EventCallbacks eventCallbacks = null;
	protected JposEntry jposEntry = null;
	protected CDControl cdControl = null;
	protected int inputAddr = 0;
	protected int outputAddr = 0;
	protected int inputStatus = 0;
	protected int port = 0;
	protected int B78 = 0;
	
	//Device-specific properties and methods
    void setJposEntry(JposEntry entry)
    {
		jposEntry = entry;
    }

    JposEntry getJposEntry()
    {
		return jposEntry;
    }
    
    /**
     * Only drops the hardware object. The state and the claim are left unchanged.
     */
    public void deleteInstance() throws JposException
    {
    	cdControl = null;
    }
}
