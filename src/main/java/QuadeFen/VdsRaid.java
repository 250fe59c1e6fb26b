/*
 * Loads a native library and exposes its initialize, uninitialize and command entry points, each
 * synchronized on the instance; notifications arriving in onNotify go to the event manager given
 * to setEvtMgr.
 */
package QuadeFen;

import java.util.ArrayList;

import newagent.VdsEvtMgr;

public class VdsRaid {
	
	private static String dllName = "VdsRaid";
	
	private VdsEvtMgr vdsEvtMgr;
	
	/** Load dll */
	public static boolean loadlibrary() {
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			return false;
		}
	}
	
	public void setEvtMgr(VdsEvtMgr evtMgr) {
		vdsEvtMgr = evtMgr;
	}

	/** Dll Methods */
	public synchronized native int Initialize();

	public synchronized native void Uninitialize();

	public synchronized native byte[] CmdHandler(byte[] cmd, int len);
	
	
	/** CallBack Methods */
	public void onNotify(
			long lNumberOfNotifications, 
			ArrayList pNotificationArray) {
		
		// Notifications that arrive before setEvtMgr is called, or while the manager is null, are
		// dropped.
		if (vdsEvtMgr != null) {
			vdsEvtMgr.notifyProcess(pNotificationArray);
		}
		
	}

}
