/*
 * Holds a login identifier both as its UUID text and as a UUID, and converts it to and from
 * 16-byte forms. Bytes can arrive as the ASCII characters of the UUID text, or as a GUID in the
 * .NET layout, where the first three groups are little-endian. GetByteInGUIDFormat rebuilds that
 * .NET layout, and GetByte gives the plain big-endian one. Text that is not a valid UUID makes the
 * constructors throw from UUID.fromString.
 */
package mitalor.aip.app.client.android;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

public class AppID implements Serializable {

    private UUID _loginUUID;
    private String _loginIdString;

    public AppID (String loginIdString) {
        _loginIdString = loginIdString;
        _loginUUID = UUID.fromString(loginIdString);
    }

    /**
     * isJavaFormat is a boxed Boolean, so passing null throws when it is unboxed.
     */
    public AppID(byte[] loginId, Boolean isJavaFormat) {

        if (isJavaFormat)
            createAppIDFromJavaFormat(loginId);

        else
            createAppIDFromDotNetFormat(loginId);

        _loginUUID = UUID.fromString(_loginIdString);
    }

    /**
     * Each byte becomes one character, so the array must hold the UUID text one ASCII byte per
     * character.
     */
    private void createAppIDFromJavaFormat(byte[] loginId) {

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < loginId.length; i++) {
            buffer.append((char) loginId[i]);
        }

        _loginIdString = buffer.toString();
        _loginUUID = UUID.fromString(_loginIdString);
    }

    //format from .net system
    private void createAppIDFromDotNetFormat(byte[] loginId) {

        short[] loginByteArray = new short[loginId.length];

        for(int i = 0; i < loginByteArray.length; i++)
            loginByteArray[i] = Helper.unsignByte(loginId[i]);

        // These swaps reverse bytes 0-3 and swap the pairs 4-5 and 6-7. This turns the .NET field
        // order into UUID order: for example, 33 22 11 00 becomes 00 11 22 33. Bytes 8-15 stay as
        // they are.
        short temp = loginByteArray[0];
        loginByteArray[0] = loginByteArray[3];
        loginByteArray[3] = temp;

        temp = loginByteArray[1];
        loginByteArray[1] = loginByteArray[2];
        loginByteArray[2] = temp;

        temp = loginByteArray[4];
        loginByteArray[4] = loginByteArray[5];
        loginByteArray[5] = temp;

        temp = loginByteArray[6];
        loginByteArray[6] = loginByteArray[7];
        loginByteArray[7] = temp;

        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < loginByteArray.length; i++)
        {
            // Pads small values so each byte gives two hex digits; for example, 10 prints as 0a.
            if(loginByteArray[i] < 16) buffer.append("0");
            buffer.append( Integer.toHexString(loginByteArray[i]));
        }

        // The inserts run left to right, and each offset counts the dashes already added. Offsets
        // 8, 13, 18 and 23 give the 8-4-4-4-12 layout.
        buffer.insert(8, "-");
        buffer.insert(13, "-");
        buffer.insert(18, "-");
        buffer.insert(23, "-");

        _loginIdString = buffer.toString();
    }

    //format for .NET Server
    public byte[] GetByteInGUIDFormat() {

        byte[] tmp;
        byte[] tmpReturn = new byte[16];
        ByteBuffer bb;

        tmp = new byte[16];
        bb = ByteBuffer.wrap(tmp);

        bb.putLong(_loginUUID.getMostSignificantBits());
        bb.putLong(_loginUUID.getLeastSignificantBits());

        // Repeats the input swaps: the first four bytes are reversed and the next two pairs
        // swapped. So an AppID built from .NET bytes gives back those same bytes.
        tmpReturn[0] = bb.get(3);
        tmpReturn[1] = bb.get(2);
        tmpReturn[2] = bb.get(1);
        tmpReturn[3] = bb.get(0);
        tmpReturn[4] = bb.get(5);
        tmpReturn[5] = bb.get(4);
        tmpReturn[6] = bb.get(7);
        tmpReturn[7] = bb.get(6);

        for (int i = 8; i < 16; i++)
        {
            tmpReturn[i] = bb.get(i);
        }

        return tmpReturn;
    }

    /**
     * Returns 16 big-endian bytes with the most significant long first, which is ByteBuffer's
     * default order.
     */
    public byte[] GetByte ()
    {
        byte[] tmpReturn;
        ByteBuffer bb;

        tmpReturn = new byte[16];
        bb = ByteBuffer.wrap(tmpReturn);
        bb.putLong(_loginUUID.getMostSignificantBits());
        bb.putLong(_loginUUID.getLeastSignificantBits());

        return bb.array();
    }

    public String toString () {
        return _loginIdString;
    }

}
