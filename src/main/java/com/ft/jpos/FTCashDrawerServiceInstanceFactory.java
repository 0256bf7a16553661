package com.ft.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named by the creation factoryClass of the entry in jpos.xml. The JavaPOS loader calls it to
 * create the service and hand it its entry.
 */
public class FTCashDrawerServiceInstanceFactory implements JposServiceInstanceFactory
{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		CashDrawerService service = new CashDrawerService();
		// The service reads its settings from this entry when it is opened. An entry missing a
		// setting makes open fail with JPOS_E_ILLEGAL.
		service.setJposEntry(entry);
		return service;
	}
}
