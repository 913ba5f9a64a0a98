/*
 * Holds one id with a byte payload, made from a UTF-8 string or from a byte, short or int stored
 * big-endian, and reads it back the same way; each numeric getter gives null when the payload is
 * too short, and a null payload or string becomes an empty array.
 */
package unnamed;

import java.io.IOException;

//One entry of a RecordSet: id and raw bytes
public class TypedValue
{
    private short id;
    private byte data[];

    public TypedValue(short id, byte data[])
    {
        this.id = id;
        this.data = data == null ? new byte[0] : data;
    }

    public TypedValue(short id, String value)
    {
        this.id = id;
        try
        {
            data = value == null ? new byte[0] : value.getBytes("UTF-8");
        }
        catch(IOException e)
        {
            // Falls back to the platform's default encoding; a null value never reaches here, as
            // the null case needs no conversion.
            data = value.getBytes();
        }
    }

    public TypedValue(short id, byte value)
    {
        this(id, new byte[] { value });
    }

    public TypedValue(short id, short value)
    {
        this(id, new byte[] { (byte)(value >> 8), (byte)value });
    }

    public TypedValue(short id, int value)
    {
        this(id, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
    }

    public short getId()
    {
        return id;
    }

    public int getSize()
    {
        return toBytes().length;
    }

    public int getTotalSize()
    {
        return 6 + getSize();
    }

    public byte[] toBytes()
    {
        return data;
    }

    public Byte getByte()
    {
        return data.length < 1 ? null : new Byte(data[0]);
    }

    public Short getShort()
    {
        // The low byte is masked so its sign does not spread: bytes 0x01 and 0xFF give 0x01FF =
        // 511, not -1.
        return data.length < 2 ? null : new Short((short)((data[0] << 8) | (data[1] & 0xff)));
    }

    public Integer getInt()
    {
        if(data.length < 4)
            return null;
        // Only the top byte keeps its sign, so 0xFF 0xFF 0xFF 0xFE reads back as -2.
        return new Integer((data[0] << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));
    }

    public String getString()
    {
        try
        {
            return new String(data, "UTF-8");
        }
        catch(IOException e)
        {
            return new String(data);
        }
    }
}
