package com.ft.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService112;
import jpos.services.EventCallbacks;

/**
 * Cash drawer service for JavaPOS 1.12. The hardware is reached through the cdControl object
 * created by the base class's open().
 */
public class CashDrawerService extends FTCashDrawerDeviceService implements CashDrawerService112 
{
	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException 
	{
            if (state == JposConst.JPOS_S_CLOSED)
                throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
            if (!claimed)
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Please claim first");
			if (!deviceEnabled)
                throw new JposException(JposConst.JPOS_E_DISABLED, "Please enable the device first");
			// Only the first element is written, so result needs a length of at least 1.
			result[0] = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException 
	{
		if (state == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		return capCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware() throws JposException 
	{
		if (state == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		return capUpdateFirmware;
	}

	public void updateFirmware(String firmwareFileName) throws JposException 
	{
		if (state == JposConst.JPOS_S_CLOSED)
            throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
        if (!claimed)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Please claim first");
		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "Please enable the device first");
		// Not supported
	}
	
	/**
	 * The statistics getters below work even while the service is closed.
	 */
	public boolean getCapStatisticsReporting() throws JposException 
	{
		return capStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException 
	{
		return capUpdateStatistics;
	}

	public void resetStatistics(String statisticsBuffer) throws JposException 
	{
		//Statistics are not supported
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException 
	{
		//Statistics are not supported
	}

	public void updateStatistics(String updateStatistics) throws JposException 
	{
		//Statistics are not supported
	}
	
	/** Method get capStatusMultiDrawerDetect property.
	 * CapStatusMultiDrawerDetect specifies if the device is capable of detecting multiple drawers and
	 *  reporting their
	 * combined open/closed state.
	*/
	public boolean getCapStatusMultiDrawerDetect() throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		return capStatusMultiDrawerDetect;
	}
	
	////////////////power report/////////////////////////
        public int getCapPowerReporting() throws JposException 
        {
        	return capPowerReporting;
        }

        public int getPowerNotify() throws JposException 
        {
        	return powerNotify;
        }

        public int getPowerState() throws JposException 
        {
            return powerState;
        }

        public void setPowerNotify(int powerNotify) throws JposException 
        {
        }
    ///////////////power report end///////////////////////	
	/**		CapStatus: Specifies if the device is capable of detecting the drawer state. 
	 * True if the DrawerOpened property can be queried. 
	 */
	public boolean getCapStatus() throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		return capStatus;
	}
	/**
	 * 	
	 * Reads the hardware and returns whether the drawer is open. 
	 */
	public boolean getDrawerOpened() throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		try 
		{
				// Every call reads the hardware again and caches the result in drawerOpened. Port
				// errors come back as JPOS_E_FAILURE.
				drawerOpened = cdControl.isOpened();
		}
		catch (Exception | UnsatisfiedLinkError e) 
		{
				throw new JposException(JposConst.JPOS_E_FAILURE,e.toString());
		}
		if (drawerOpened)
		{
			FTCashDrawerLog.debug("p:getDrawerOpened() is opened.");
		}
		else
		{
			FTCashDrawerLog.debug("p:getDrawerOpened() is closed.");
		}
		return drawerOpened;
	}
	/**
	 * 	
	 * An initialized Cash Drawer Service instance has to be shut down by calling close.
	 * The state property is reset to JPOS_S_CLOSED immediately after calling close.
	 */
	public void close() throws JposException 
	{
		// super.close() already sets the state to CLOSED, which also ends the polling thread's
		// loop within one 400 ms cycle.
		super.close();
		FTCashDrawerLog.debug("m:close()");
		state = JposConst.JPOS_S_CLOSED;
	}
	/**
	 * 	
	 * Opens a service for the device specified by logicalName and associates an EventCallbacks
	 * with the device. Once it is opened, other methods can be called on the device. 
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException 
	{
		super.open(logicalName,cb);
		// LogFile and LogLevel must be present in the entry, and LogLevel must be an Integer, or
		// open fails after super.open() has already succeeded.
		String logFile=(String)jposEntry.getPropertyValue("LogFile");
		Integer logLevel=(Integer)jposEntry.getPropertyValue("LogLevel");
		FTCashDrawerLog.initLog(logFile,logLevel);
		FTCashDrawerLog.debug("m:open()");
		// Started only after super.open() has set the state to IDLE. Otherwise run() would find
		// the state CLOSED and return at once.
		new Thread(this).start();// polls the drawer state
	}
	/**
	 * 	
	 * Used to open the drawer, if it is currently closed. 
	 */
	public void openDrawer() throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		// owned is shared by every instance in the JVM. An unclaimed caller is refused only when
		// another instance owns this port. port must be 1 to 4.
		if (owned[port-1] && !claimed) 
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED,"Another application has the device claimed");
		}	
		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Please enable the device first");
		}	
		FTCashDrawerLog.debug("p:openDrawer()");
		try 
		{
			cdControl.openCashDrawer();
		}
		catch (Exception | UnsatisfiedLinkError e) 
		{
			throw new JposException(JposConst.JPOS_E_FAILURE,e.toString());
		}
	}
	/**
	 * 	
	 * Used to wait until the drawer is closed. Once beepTimeout milliseconds have passed,
	 * a beep is played every beepDelay milliseconds while the drawer stays open. 
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrq, int beepDuration, int beepDelay) throws JposException
	{
		if (state == JposConst.JPOS_S_CLOSED) 
		{
			throw new JposException(JposConst.JPOS_E_CLOSED, "Please open first");
		}
		if (owned[port-1] && !claimed) 
		{
			throw new JposException(JposConst.JPOS_E_CLAIMED,"Another application has the device claimed");
		}	
		if (!deviceEnabled)
		{
			throw new JposException(JposConst.JPOS_E_DISABLED, "Please enable the device first");
		}	
		FTCashDrawerLog.debug("p:waitForDrawerClose()");
		try 
		{
			String beepCommand = "./beep/IOBeep";			
			// Example: with beepTimeout 3000, beeping starts 3 s after the call. Until then the
			// loop re-reads the port without pausing.
			long beepBegin = System.currentTimeMillis() + beepTimeout;
			// getDrawerOpened() checks the state again on each pass, so closing the service ends
			// the wait with an exception.
			while (getDrawerOpened()) 
			{
				if (System.currentTimeMillis() > beepBegin) 
				{
					try 
					{
						// The path is relative to the working directory, and the beep shares this
						// process's console, so no pipes are left open. Launch failures are
						// ignored, so the wait continues silently.
						new ProcessBuilder(beepCommand).inheritIO().start();
					}
					catch (Exception e) 
					{
					}
					Thread.sleep(beepDelay);
				}
			}
		} 
		catch (Exception e) 
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());
		} 
	}

	protected boolean drawerOpened = false; 
}
