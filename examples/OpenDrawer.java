import jpos.CashDrawer;
import jpos.JposException;

/**
 * The application's part: opens the drawer by its logical name, then waits until it is closed.
 * Run from stubs/ (see README).
 */
public class OpenDrawer
{
	public static void main(String[] args) throws JposException
	{
		CashDrawer drawer = new CashDrawer();
		drawer.addStatusUpdateListener(e -> System.out.println("StatusUpdate: " + e.getStatus()));
		drawer.open("CashDrawer");
		drawer.claim(1000);
		drawer.setDeviceEnabled(true);
		System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
		drawer.openDrawer();
		System.out.println("Waiting for the drawer to close...");
		// Blocks until the sensor reports closed. By UnifiedPOS the arguments are beepTimeout 3000
		// ms, beep frequency 1000 Hz, beep duration 200 ms and beep delay 1000 ms.
		drawer.waitForDrawerClose(3000, 1000, 200, 1000);
		System.out.println("DrawerOpened: " + drawer.getDrawerOpened());
		drawer.checkHealth(jpos.JposConst.JPOS_CH_INTERNAL);
		System.out.println("CheckHealthText: " + drawer.getCheckHealthText());
		drawer.close();
	}
}
