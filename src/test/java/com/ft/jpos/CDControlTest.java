/*
 * Checks CDControl's bit rules by writing bytes into ports.bin and reading them back. The file
 * offset is the port address, using CashDrawerTest's helpers. The tests cover which bit each
 * address, port number and B78 flag pulses to open a drawer, and which sensor bit is read under
 * either polarity. They also cover what allowCloseCashdrawer clears, and that a missing port
 * library does not stop the class from loading.
 */
package com.ft.jpos;

import static com.ft.jpos.CashDrawerTest.background;
import static com.ft.jpos.CashDrawerTest.readPort;
import static com.ft.jpos.CashDrawerTest.writePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;

/**
 * The board rules of CDControl: which bit opens the drawer, which bit reports it, and which
 * bits allowCloseCashdrawer clears, read through the port stand-in.
 */
public class CDControlTest
{
	/** During the 400 ms pulse only bit is added to the port; afterwards the port is as it was. */
	private static void assertPulse(int address, int port, int B78, int bit) throws Exception
	{
		CDControl cd = new CDControl(address, address, 1, port, B78);
		// Every bit but the expected one is set first, so a mid-pulse read of 0xFF proves that
		// exactly that bit was added. For bit 0x10 this gives others = 0xEF.
		int others = 0xFF & ~bit;
		writePort(address, others);
		Thread pulse = background(cd::openCashDrawer);
		// 200 ms falls inside the pulse, and join waits for it to end before the restored byte is
		// checked.
		Thread.sleep(200);
		assertEquals(0xFF, readPort(address));
		pulse.join();
		assertEquals(others, readPort(address));
	}

	@Test
	public void pulseSetsAndClearsTheBoardsOpenBit() throws Exception
	{
		assertPulse(0x482, 1, 0, 0x10);
		assertPulse(0x48c, 1, 0, 0x04);
		assertPulse(0x48c, 2, 0, 0x10);
		assertPulse(0x48c, 3, 0, 0x08);
		assertPulse(0x48c, 4, 0, 0x20);
		assertPulse(0x4B8, 1, 0, 0x01);
		assertPulse(0x4B8, 2, 0, 0x04);
		assertPulse(0x4B8, 3, 0, 0x02);
		assertPulse(0x4B8, 4, 0, 0x08);
		// With B78 = 1 the 0x4B8 board maps ports differently: ports 1 and 2 both pulse 0x04, and
		// ports 3 and 4 both pulse 0x02.
		assertPulse(0x4B8, 1, 1, 0x04);
		assertPulse(0x4B8, 2, 1, 0x04);
		assertPulse(0x4B8, 3, 1, 0x02);
		assertPulse(0x4B8, 4, 1, 0x02);
		assertPulse(0x80C, 1, 0, 0x04);
	}

	private static void assertSensor(int address, int bit) throws Exception
	{
		// The third argument sets polarity: with 1 a set sensor bit reads as closed, and with 0 it
		// reads as open.
		CDControl setMeansClosed = new CDControl(address, address, 1, 1, 0);
		CDControl setMeansOpen = new CDControl(address, address, 0, 1, 0);
		writePort(address, bit);
		assertTrue(setMeansClosed.isClosed());
		assertTrue(setMeansOpen.isOpened());
		writePort(address, 0xFF & ~bit);
		assertTrue(setMeansClosed.isOpened());
		assertTrue(setMeansOpen.isClosed());
	}

	@Test
	public void sensorBitAndPolarityFollowTheBoard() throws Exception
	{
		assertSensor(0x482, 0x08);
		assertSensor(0x48c, 0x40);
		assertSensor(0x80C, 0x40);
		assertSensor(0x4B8, 0x10);
		// An address with no listed sensor bit is not reported opened here, even with its byte at
		// zero under the polarity where a cleared bit means open.
		writePort(0x378, 0x00);
		assertFalse(new CDControl(0x378, 0x378, 1, 1, 0).isOpened());
	}

	@Test
	public void allowCloseClearsTheDrawersBit() throws Exception
	{
		CDControl cd = new CDControl(0x482, 0x482, 1, 1, 0);
		// Each pair is a drawer number and the byte left after clearing from 0xFF. Drawer 1 clears
		// 0x04, drawer 2 clears 0x10, and 3 clears everything.
		int[][] clears = {{1, 0xFB}, {2, 0xEF}, {3, 0x00}};
		for (int[] clear : clears)
		{
			writePort(0x482, 0xFF);
			cd.allowCloseCashdrawer(clear[0]);
			assertEquals(clear[1], readPort(0x482));
		}
	}

	/** Without the port library the class still loads: the failure is only printed. */
	@Test
	public void missingPortLibraryIsOnlyPrinted() throws Exception
	{
		// Runs this class's main in a fresh JVM whose native library path points nowhere, so
		// loading the port library fails there.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djna.library.path=/nonexistent",
				"-cp", System.getProperty("java.class.path"), CDControlTest.class.getName()).redirectErrorStream(true).start();
		// The \A delimiter makes the whole merged output one token.
		String printed = new Scanner(java.getInputStream()).useDelimiter("\\A").next();
		assertEquals(printed, 0, java.waitFor());
		// Exit code 0 shows the failure did not escape main, and the output shows it was printed.
		assertTrue(printed, printed.startsWith("Exception:"));
	}

	/**
	 * Only the child JVM above runs this; constructing one CDControl is enough to trigger the
	 * library load.
	 */
	public static void main(String[] args) throws Exception
	{
		new CDControl(0x482, 0x482, 1, 1, 0);
	}
}
