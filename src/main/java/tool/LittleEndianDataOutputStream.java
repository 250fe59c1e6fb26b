/*
 * Overrides writeShort and writeInt to emit the low byte first; write keeps only 8 bits, so
 * writeShort(0x1234) writes 34 then 12.
 */
package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes numbers low byte first. */
public class LittleEndianDataOutputStream extends FilterOutputStream {

	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeShort(int v) throws IOException {
		out.write(v);
		out.write(v >> 8);
	}

	public void writeInt(int v) throws IOException {
		writeShort(v);
		writeShort(v >> 16);
	}
}
