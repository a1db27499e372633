/*
 * Defines the 14-byte telegram header and serializes it: a two-byte magic code, major and minor
 * version bytes, then the counter, command, payload length and flags, with each multi-byte field
 * written low byte first. Telegram builds a Header for both outgoing and parsed frames and writes
 * its bytes ahead of the payload.
 */
package mitalor.aip.app.client.android.telegram;

public class Header
{
	public static final byte[] Magiccode = { 0x03, 0x19 };

	public static final byte Pos_MajorVersion = 2;
	public static final byte Pos_MinorVersion = 3;
	public static final byte Pos_TelegramCounter = 4;
	public static final byte Pos_Command = 6;
	public static final byte Pos_DataLength = 8;
	public static final byte Pos_Flags = 12;

	/**
	 * Flags take bytes 12 and 13, so the header spans 14 bytes and the payload starts at offset
	 * 14.
	 */
	public static final int Length = Pos_Flags + 2;

	public static final int Pos_Magiccode = 0;

	/**
	 * The version is never set by the constructor or a setter, so every header reports version
	 * 1.0.
	 */
	private byte _majorVersion = 1;
	private byte _minorVersion = 0;
	private int _telegramCounter;
	private int _command;
	private int _dataLength;
	/**
	 * Defaults to 1; for parsed telegrams this is replaced with the received value through
	 * Flags(int).
	 */
	private int _flags = 1;

	public byte[] ToByteArray()
	{
		// Example: counter 300 (0x012C) is written as 0x2C at offset 4 and 0x01 at offset 5.
		byte[] bytes = new byte[] { Magiccode[0], Magiccode[1], _majorVersion, _minorVersion, parseIntToByteArraySize2(_telegramCounter)[0], parseIntToByteArraySize2(_telegramCounter)[1],
			parseIntToByteArraySize2(_command)[0], parseIntToByteArraySize2(_command)[1], parseIntToByteArraySize4(_dataLength)[0], parseIntToByteArraySize4(_dataLength)[1],
			parseIntToByteArraySize4(_dataLength)[2], parseIntToByteArraySize4(_dataLength)[3], parseIntToByteArraySize2(_flags)[0], parseIntToByteArraySize2(_flags)[1] };
		return bytes;
	}

	public Header(int command, int telegramCounter, int dataLength)
	{
		_telegramCounter = telegramCounter;
		_command = command;
		_dataLength = dataLength;
	}

	public byte[] Magiccode()
	{
		return Magiccode;
	}

	public byte MajorVersion()
	{
		return _majorVersion;
	}

	public byte MinorVersion()
	{
		return _minorVersion;
	}

	public int TelegramCounter()
	{
		return _telegramCounter;
	}

	public int Command()
	{
		return _command;
	}

	public int DataLength()
	{
		return _dataLength;
	}

	public int Flags()
	{
		return _flags;
	}

	public void Flags(int flags)
	{
		_flags = flags;
	}

	private byte[] parseIntToByteArraySize2(int intValue)
	{
		byte[] bytes = new byte[2];

		// Only the low 16 bits survive, so a counter of 65536 serializes as 0x00 0x00.
		bytes[1] = (byte) (intValue >>> 8);
		bytes[0] = (byte) intValue;

		return bytes;
	}

	private byte[] parseIntToByteArraySize4(int intValue)
	{
		byte[] bytes = new byte[4];

		// All 32 bits are kept, low byte first; a length of 256 becomes 0x00 0x01 0x00 0x00.
		bytes[3] = (byte) (intValue >>> 24);
		bytes[2] = (byte) (intValue >>> 16);
		bytes[1] = (byte) (intValue >>> 8);
		bytes[0] = (byte) intValue;

		return bytes;
	}

	public int GetTelegramCounter()
	{
		return _telegramCounter;
	}

}
