package newagent;

import java.util.zip.CRC32;

import tool.Tool;

/** One console message: a 40-byte header, the body from 40 and a CRC32 in the last 4 bytes. */
public class Message {
	public byte[] msg;

	public Message(byte[] msg) {
		this.msg = msg;
	}

	/** 0x015e when the CRC32 in the last 4 bytes matches the bytes before it. */
	public int checkHeaderCRC() {
		CRC32 crc = new CRC32();
		crc.update(msg, 0, msg.length - 4);
		if (crc.getValue() != Tool.getLong(msg, msg.length - 4, 4))
			return 0x0165;
		return 0x015e;
	}

	public int getValue(int flag) {
		return (int) getValueL(flag);
	}

	/** A field named by its flag: opcode, request id, sizes, serial number, indexes, file position. */
	public long getValueL(int flag) {
		switch (flag) {
		case 2:
			return Tool.getLong(msg, 4, 2);
		case 8:
			return Tool.getLong(msg, 12, 4);
		case 16:
			return Tool.getLong(msg, 16, 4);
		case 32:
			return Tool.getLong(msg, 20, 4);
		case 512:
			return Tool.getLong(msg, 40, 4);
		case 1024:
		case 16384:
			return Tool.getLong(msg, 44, 4);
		case 2048:
			return Tool.getLong(msg, 48, 4);
		case 4096:
			return Tool.getLong(msg, 52, 4);
		case 8192:
			return Tool.getLong(msg, 56, 4);
		}
		return 0;
	}
}
