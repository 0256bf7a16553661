/*
 * Checks FTCashDrawerLog's level filter against a temp file. A message is written only at or above
 * the current level, and setLogLevel moves the threshold without reopening the file. Each kept
 * line ends "<LEVEL> <message>".
 */
package com.ft.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FTCashDrawerLogTest
{
	@Test
	public void writesAtOrAboveTheLogLevel() throws Exception
	{
		File file = File.createTempFile("cashdrawer", ".log");
		file.deleteOnExit();
		FTCashDrawerLog.initLog(file.getPath(), FTCashDrawerLog.WARNING);
		// At WARNING the info message is dropped but fatal is kept, so FATAL ranks above WARNING.
		// Lowering the level to INFO, then DEBUG, lets each lower level through.
		FTCashDrawerLog.info("dropped info");
		FTCashDrawerLog.warning("kept warning");
		FTCashDrawerLog.fatal("kept fatal");
		FTCashDrawerLog.setLogLevel(FTCashDrawerLog.INFO);
		FTCashDrawerLog.debug("dropped debug");
		FTCashDrawerLog.info("kept info");
		FTCashDrawerLog.setLogLevel(FTCashDrawerLog.DEBUG);
		FTCashDrawerLog.debug("kept debug");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(4, lines.size());
		String[] kept = {"<WARNING> <kept warning>", "<FATAL> <kept fatal>", "<INFO> <kept info>", "<DEBUG> <kept debug>"};
		for (int i = 0; i < kept.length; i++)
		{
			assertTrue(lines.get(i), lines.get(i).endsWith(kept[i]));
		}
	}
}
