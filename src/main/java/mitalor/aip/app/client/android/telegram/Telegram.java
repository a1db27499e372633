/*
 * Represents one telegram as a Header plus an optional payload, either parsed from received bytes
 * or assembled from a command code, counter and data. ToByteArray produces the wire form by
 * writing the header's 14 bytes followed by the payload.
 */
package mitalor.aip.app.client.android.telegram;

import mitalor.aip.app.client.android.Helper;

public class Telegram
{
	private byte[] _data;
	private Header _header;

	public Telegram(byte[] telegramInByteArray)
	{
		// Input that is too short leaves both header and data null, so Header() and Data() return
		// null for it.
		if(telegramInByteArray.length < Header.Length)
		{
			return;
		}

		byte commandByte1 = telegramInByteArray[Header.Pos_Command];
		byte commandByte2 = telegramInByteArray[Header.Pos_Command + 1];
		int command = Helper.ParseDotNetByteArraySize2ToInt(new byte[] {commandByte1, commandByte2});

		byte flagsByte1 = telegramInByteArray[Header.Pos_Flags];
		byte flagsByte2 = telegramInByteArray[Header.Pos_Flags + 1];
		int flags = Helper.ParseDotNetByteArraySize2ToInt(new byte[] {flagsByte1, flagsByte2});

		// Bytes 4-5, low byte first, as Header writes them.
		int telegramCounter = Helper.ParseDotNetByteArraySize2ToInt(new byte[] {telegramInByteArray[Header.Pos_TelegramCounter], telegramInByteArray[Header.Pos_TelegramCounter + 1]});

		// The payload length comes from the array size, not from the length field in bytes 8-11; a
		// 20-byte input gives 6.
		int dataLength = telegramInByteArray.length - Header.Length;

		_header = new Header(command, telegramCounter, dataLength);
		_header.Flags(flags);

		// With no payload bytes, _data stays null.
		if(dataLength > 0)
		{
			_data = new byte[dataLength];
			System.arraycopy(telegramInByteArray, Header.Length, _data, 0, telegramInByteArray.length - Header.Length);
		}

	}

	public Telegram(int command, int telegramCounter, byte[] data)
	{
		int dataLength = 0;

		if(data != null)
		{
			dataLength = data.length;
		}

		_header = new Header(command, telegramCounter, dataLength);
		_data = data;
	}

	public byte[] ToByteArray()
	{
		byte[] bytes = new byte[_header.DataLength() + Header.Length];

		System.arraycopy(_header.ToByteArray(), 0, bytes, 0, Header.Length);

		// A header-only telegram skips the copy, so a null payload is never read.
		if(_header.DataLength() > 0)
		{
			System.arraycopy(_data, 0, bytes, Header.Length, _data.length);
		}

		return bytes;
	}

	public Header Header()
	{
		return _header;
	}

	public byte[] Data()
	{
		return _data;
	}
}
