/*
 * Drives jpos.CashDrawer by the logical name "CashDrawer", resolved through the jpos.xml in the
 * working directory. The hardware port is the file ports.bin, where the byte at offset address is
 * that port's value. A test sets the drawer by writing its sensor byte and checks pulses by
 * reading it back. Each control a test opens is recorded so closeAll can close it afterwards,
 * which frees the claim for the next test. background lets a test act as a second party while the
 * main thread blocks in a call.
 */
package com.ft.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;

/**
 * The jobs, through jpos.CashDrawer and the shipped jpos.xml, with the port stand-in in stubs/
 * (the working directory). The drawer is set by writing its sensor byte into the port file.
 */
public class CashDrawerTest
{
	/**
	 * 0x482 is the board whose sensor bit CDControlTest shows as 0x08. CLOSED sets only that bit
	 * and OPENED clears every bit.
	 */
	static final int PORT = 0x482;
	static final int CLOSED = 0x08;
	static final int OPENED = 0x00;

	/**
	 * Filled by open and emptied of live sessions by closeAll.
	 */
	private final List<CashDrawer> opened = new ArrayList<CashDrawer>();

	static int readPort(int address) throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile("ports.bin", "r"))
		{
			f.seek(address);
			// read returns the byte as 0 to 255, or -1 when the address lies past the end of the
			// file.
			return f.read();
		}
	}

	static void writePort(int address, int value) throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile("ports.bin", "rw"))
		{
			f.seek(address);
			// Only the low 8 bits of value are written.
			f.write(value);
		}
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so JavaPOS calls and Thread.sleep fit as
	 * method references or lambdas.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	static void assertCode(int code, Call call) throws Exception
	{
		try
		{
			call.run();
			// fail throws AssertionError, which the catch below does not take, so a call that
			// succeeds fails the test.
			fail("no JposException " + code);
		}
		catch (JposException e)
		{
			// Any other exception type propagates unchanged.
			assertEquals(code, e.getErrorCode());
		}
	}

	/** Runs call on a thread of its own, as a second hand at the till. */
	static Thread background(Call call)
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				call.run();
			}
			catch (Exception e)
			{
				// Wrapped unchecked because a Runnable cannot throw checked exceptions.
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}

	/** Lets a test reach the service behind the control. */
	static class Control extends CashDrawer
	{
		CashDrawerService service()
		{
			// The cast holds because FTCashDrawerServiceInstanceFactory creates a
			// CashDrawerService.
			return (CashDrawerService) service;
		}
	}

	private Control open() throws JposException
	{
		Control drawer = new Control();
		drawer.open("CashDrawer");
		// Recorded only after open succeeds, so closeAll never closes a control that never opened.
		opened.add(drawer);
		return drawer;
	}

	private CashDrawer enabled() throws JposException
	{
		CashDrawer drawer = open();
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		return drawer;
	}

	@After
	public void closeAll() throws Exception
	{
		for (CashDrawer drawer : opened)
		{
			// Skips controls a test already closed itself, as opensAndClosesByLogicalName does.
			if (drawer.getState() != JposConst.JPOS_S_CLOSED)
			{
				drawer.close();
			}
		}
	}

	@Test
	public void opensAndClosesByLogicalName() throws Exception
	{
		CashDrawer drawer = open();
		assertEquals(JposConst.JPOS_S_IDLE, drawer.getState());
		assertTrue(drawer.getCapStatus());
		assertTrue(drawer.getCapStatusMultiDrawerDetect());
		drawer.close();
		assertEquals(JposConst.JPOS_S_CLOSED, drawer.getState());
		drawer.open("CashDrawer");
		assertEquals(JposConst.JPOS_S_IDLE, drawer.getState());
	}

	@Test
	public void missingSettingIsIllegal() throws Exception
	{
		// One setting the service needs is left out, and the service is built directly through the
		// factory, bypassing the loader.
		SimpleEntry entry = new SimpleEntry("CashDrawer", null);
		entry.addProperty("OutputAddr", "482");
		entry.addProperty("InputStatus", "1");
		entry.addProperty("B78", "0");
		entry.addProperty("Port", "1");
		CashDrawerService service = (CashDrawerService) new FTCashDrawerServiceInstanceFactory().createInstance("CashDrawer", entry);
		assertCode(JposConst.JPOS_E_ILLEGAL, () -> service.open("CashDrawer", null));
	}

	@Test
	public void claimIsExclusiveUntilReleased() throws Exception
	{
		CashDrawer first = enabled();
		CashDrawer second = open();
		// A timeout of 0 does not wait, so the claim held by first fails at once. openDrawer from
		// the unclaimed second reports CLAIMED. -2 is neither 0, positive, nor JPOS_FOREVER (-1).
		assertCode(JposConst.JPOS_E_TIMEOUT, () -> second.claim(0));
		assertCode(JposConst.JPOS_E_CLAIMED, second::openDrawer);
		assertCode(JposConst.JPOS_E_ILLEGAL, () -> second.claim(-2));
		assertCode(JposConst.JPOS_E_NOTCLAIMED, second::release);
		first.release();
		// Once first releases, the claim succeeds with no wait.
		second.claim(0);
		assertTrue(second.getClaimed());
	}

	@Test
	public void disabledDrawerRefusesToOpenOrWait() throws Exception
	{
		CashDrawer drawer = open();
		drawer.claim(1000);
		assertCode(JposConst.JPOS_E_DISABLED, drawer::openDrawer);
		assertCode(JposConst.JPOS_E_DISABLED, () -> drawer.waitForDrawerClose(0, 0, 0, 0));
	}

	@Test
	public void openDrawerPulsesTheOpenBit() throws Exception
	{
		// The extra 0x01 shows the pulse leaves other bits alone. 0x10 is the open bit for port 1
		// on 0x482.
		writePort(PORT, CLOSED | 0x01);
		CashDrawer drawer = enabled();
		Thread pulse = background(drawer::openDrawer);
		Thread.sleep(200);
		assertEquals(CLOSED | 0x01 | 0x10, readPort(PORT));
		pulse.join();
		assertEquals(CLOSED | 0x01, readPort(PORT));
	}

	@Test
	public void drawerOpenedFollowsTheSensor() throws Exception
	{
		CashDrawer drawer = enabled();
		writePort(PORT, OPENED);
		assertTrue(drawer.getDrawerOpened());
		writePort(PORT, CLOSED);
		assertFalse(drawer.getDrawerOpened());
	}

	@Test(timeout = 10000)
	public void waitForDrawerCloseBeepsUntilClosed() throws Exception
	{
		File beeps = new File("beep/beeps.log");
		// Deleted first so that any line found afterwards comes from this wait.
		beeps.delete();
		writePort(PORT, OPENED);
		CashDrawer drawer = enabled();
		background(() ->
		{
			Thread.sleep(800);
			writePort(PORT, CLOSED);
		});
		long start = System.currentTimeMillis();
		// The sensor closes at about 800 ms, so the call must block at least that long. With a 200
		// ms beep timeout, beeping starts before the close.
		drawer.waitForDrawerClose(200, 1000, 100, 100);
		assertTrue(System.currentTimeMillis() - start >= 800);
		// Allows time for the beep log to be written.
		Thread.sleep(300);
		assertFalse(Files.readAllLines(beeps.toPath()).isEmpty());
	}

	@Test
	public void statusUpdatesFollowTheSensorAndWaitWhileFrozen() throws Exception
	{
		writePort(PORT, CLOSED);
		CashDrawer drawer = enabled();
		List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
		drawer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
		// With the sensor unchanged, no event arrives during this pause, so the list holds exactly
		// the two events from the sensor changes.
		Thread.sleep(500);
		List<Integer> openThenClosed = Arrays.asList(CashDrawerConst.CASH_SUE_DRAWEROPEN, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
		openAndCloseBySensor();
		assertEquals(openThenClosed, statuses);

		statuses.clear();
		// While frozen, the changes are held rather than delivered. After unfreezing, both arrive
		// in order within 600 ms.
		drawer.setFreezeEvents(true);
		openAndCloseBySensor();
		assertTrue(statuses.isEmpty());
		drawer.setFreezeEvents(false);
		Thread.sleep(600);
		assertEquals(openThenClosed, statuses);
	}

	private static void openAndCloseBySensor() throws Exception
	{
		writePort(PORT, OPENED);
		// Each 600 ms pause gives the service time to notice one sensor change.
		Thread.sleep(600);
		writePort(PORT, CLOSED);
		Thread.sleep(600);
	}

	@Test
	public void checkHealthTextFollowsThePort() throws Exception
	{
		// Opened but neither claimed nor enabled: checkHealth needs only an open control.
		Control drawer = open();
		writePort(PORT, CLOSED);
		drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertTrue(drawer.getCheckHealthText().endsWith("closed"));
		writePort(PORT, OPENED);
		drawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertTrue(drawer.getCheckHealthText().endsWith("opened"));

		// A replacement whose sensor read throws, set through the package-visible field, drives
		// checkHealth down its failure path.
		drawer.service().cdControl = new CDControl(PORT, PORT, 1, 1, 0)
		{
			@Override
			public boolean isClosed() throws Exception
			{
				throw new Exception("port fault");
			}
		};
		assertCode(JposConst.JPOS_E_FAILURE, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERNAL));
		assertTrue(drawer.getCheckHealthText().contains("Failed"));
	}
}
