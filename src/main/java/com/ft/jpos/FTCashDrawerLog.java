package com.ft.jpos;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Static file logger. A message is written when its level is at or above logLevel.
 */
public class FTCashDrawerLog
{
	//給定等級
	public final static int DEBUG = 0;
	public final static int INFO = 1;
	public final static int WARNING = 2;
	public final static int FATAL = 3;
	private static PrintWriter logprintwriter;
	private static int logLevel = INFO;
	private static boolean isOpen = false;

	//get now logLevel
	public static int getLogLevel()
    {
         return logLevel;
    }
	
    //set logLevel
    public static void setLogLevel(int level)
    {
	    logLevel = level;
    }
    
    //to initial create LogFile Object
    public static void initLog(String fname, int level)
    {
        try
        {
            // Opens in append mode, after closing the file of an earlier call. On failure isOpen
            // stays false and every later log call is dropped, although the level is still applied.
            if (logprintwriter != null)
            {
                logprintwriter.close();
                isOpen = false;
            }
            logprintwriter = new PrintWriter(new FileWriter(fname, true));
            isOpen = true;
        }
        catch (IOException e)
        {
            System.err.println("Failed to create log file, " + e.toString());
        }
        logLevel = level;
    }
    
    //DEBUG INFO WARNING, and their default level
    public static void debug(String logstring)
    {
        // Written only when logLevel is DEBUG (0).
        if (logLevel < FTCashDrawerLog.INFO)
        {
            sendLog(" <DEBUG> <" + logstring.trim() + ">");
        }
    }
    public static void info(String logstring)
    {
        if (logLevel < FTCashDrawerLog.WARNING)
        {
            sendLog(" <INFO> <" + logstring.trim() + ">");
        }
    }
    public static void warning(String logstring)
    {
    	if (logLevel < FTCashDrawerLog.FATAL)
        {
            sendLog(" <WARNING> <" + logstring.trim() + ">");	
        }
    }
    public static void fatal(String logstring)
    {
        // Not filtered by level, but still dropped if the file never opened.
        sendLog(" <FATAL> <" + logstring.trim() + ">");
    }
    
    //writes the log line to the log file, and to the console at debug level
    static void sendLog(String s)
    {
        if (isOpen)
        {
            Date d = new Date();
            // Locking the writer keeps lines from different threads from interleaving.
            synchronized (logprintwriter)
            {
                logprintwriter.println("<"
                    + DateFormat.getDateTimeInstance().format(d) + ">"
                    + s.trim());
                    logprintwriter.flush();
                // At DEBUG level each line is also echoed to standard output.
                if (logLevel < FTCashDrawerLog.INFO)
                {
                    System.out.println("<"
                        + DateFormat.getDateTimeInstance().format(d) + ">"
                        + s.trim());
                }
            }
        }
    }
}
