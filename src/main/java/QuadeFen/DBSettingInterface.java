package QuadeFen;

/** The database flush plug-in that SnapshotAgent loads from ../DBflushAgent/dbset.jar. */
public interface DBSettingInterface {

	/** Flushes and suspends the database on a disk; 0 when done. */
	int suspendDb(int disk);

	/** Resumes the database on a disk; 0 when done. */
	int resumeDb(int disk);
}
