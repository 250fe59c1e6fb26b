/*
 * Declares native entry points that are each synchronized on the instance, so one object runs them
 * one at a time. loadlibrary prints the link error and returns false when the library named by
 * dllName cannot be loaded, and the native methods then cannot run.
 */
package QuadeFen;

public class WMI {

	private static String dllName = "";
	public boolean cls = true;
	/**
	 * Load dll
	 *
	 */
	public static boolean loadlibrary()
	{
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			x.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Dll Methods
	 *
	 */
	
	public synchronized native int IftWmiInitialize();
	
	public synchronized native int IftWmiUnInitialize();
	
	public synchronized native int Java_QuadeFen_WMI_IftWmiSetLoadBalancePolicy(byte[] params, int len);
	
	public synchronized native int Java_QuadeFen_WMI_IftWmiSetPathWeight(byte[] PathID, long uLDID, int uWeight,
		int cCommand);
	
	public synchronized native int Java_QuadeFen_WMI_IftWmiGetInstanceCount();
	
	public synchronized native int Java_QuadeFen_WMI_IftWmiGetAllMpioInstance(Object[] PathID);
	
}
