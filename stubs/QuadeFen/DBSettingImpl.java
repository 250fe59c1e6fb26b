package QuadeFen;

import java.util.HashSet;

/**
 * Stand-in for the DB flush plug-in (../DBflushAgent/dbset.jar): keeps which disks have their
 * database suspended, and refuses to suspend one twice or to resume one that is not suspended.
 */
public class DBSettingImpl implements DBSettingInterface {
	HashSet suspended = new HashSet();

	public synchronized int suspendDb(int disk) {
		return suspended.add(new Integer(disk)) ? 0 : 1;
	}

	public synchronized int resumeDb(int disk) {
		return suspended.remove(new Integer(disk)) ? 0 : 1;
	}
}
