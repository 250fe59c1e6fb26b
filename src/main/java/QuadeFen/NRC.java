package QuadeFen;

/** The host's NRC library: the RAID controllers behind the SCSI bus. */
public class NRC {

	private static String dllName = "NRC";

	/** Load dll */
	public static boolean loadlibrary() {
		try {
			System.loadLibrary(dllName);
			return true;
		} catch (UnsatisfiedLinkError x) {
			return false;
		}
	}

	/** Dll Methods */
	public synchronized native int NrcOpenComm(int type, int serialNum, int flags);

	public synchronized native int NrcCloseComm(int handle);

	public synchronized native int NrcGetAllDeviceNo();

	public synchronized native int NrcGetAllDeviceInfo(int[] path, int[] id, int[] lun, int[] adapterNo, byte[][] data);

	public synchronized native int ScanScsiBus();

	public synchronized native int NrcPassThru(int handle, byte[] in, int inLen, byte[] out, int outLen, int waitSeconds);
}
