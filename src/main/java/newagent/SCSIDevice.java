package newagent;

/** A device on the host's SCSI bus, as NRC lists it. */
public class SCSIDevice {
	public int path;
	public int id;
	public int lun;
	byte[] queryData;

	public SCSIDevice(int path, int id, int lun, byte[] queryData) {
		this.path = path;
		this.id = id;
		this.lun = lun;
		this.queryData = queryData;
	}

	/** The 256 bytes of the device's inquiry data. */
	public byte[] getQueryData() {
		return queryData;
	}
}
