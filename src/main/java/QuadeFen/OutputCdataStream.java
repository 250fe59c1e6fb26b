package QuadeFen;

import java.io.IOException;
import java.io.OutputStream;

import tool.LittleEndianDataOutputStream;

/** C data types for controller commands: char 1 byte, int 2 bytes, long 4 bytes, little-endian. */
public class OutputCdataStream extends LittleEndianDataOutputStream {

	public OutputCdataStream(OutputStream out) {
		super(out);
	}

	public void writeCChar(int v) throws IOException {
		write(v);
	}

	public void writeCInt(int v) throws IOException {
		writeShort(v);
	}

	public void writeCLong(long v) throws IOException {
		writeInt((int) v);
	}
}
