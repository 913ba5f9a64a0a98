/*
 * Models one record as an id, a flags word and a table of TypedValue entries keyed by entry id,
 * and converts it to and from a binary packet. The packet is the byte 2, the short id, the short
 * flags, an int data length, then for each entry a short id, an int length and that many bytes.
 * readFrom parses one packet, toBytes and writeTo produce one, and parseAll reads packets back to
 * back from a single byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RecordSet
{
  public short id;
    public short flags;
    public Hashtable entries = new Hashtable();
    
    public RecordSet()
    {
    }

    public RecordSet(short id)
    {
      this.id = id;
    }

    public short getId()
    {
        return id;
    }

    public short getFlags()
    {
        return flags;
    }

    public void setFlags(short flags)
    {
        this.flags = flags;
    }

    public TypedValue getEntry(short id)
    {
        // Keys are boxed Short ids; a missing id yields null, which the typed getters below pass
        // on unchanged.
        return (TypedValue)entries.get(new Short(id));
    }

    public void addEntry(TypedValue tv)
    {
        // A second entry with the same id replaces the first.
        entries.put(new Short(tv.getId()), tv);
    }
    
    public Byte getByteEntry(short id)
    {
        TypedValue tv = getEntry(id);
        return tv == null ? null : tv.getByte();
    }
    
    public Short getShortEntry(short id)
    {
        TypedValue tv = getEntry(id);
        return tv == null ? null : tv.getShort();
    }
    
  
    
    public Integer getIntEntry(short id)
    {
        TypedValue tv = getEntry(id);
        return tv == null ? null : tv.getInt();
    }
    
    public String getStringEntry(short id)
    {
        TypedValue tv = getEntry(id);
        return tv == null ? null : tv.getString();
    }

    public byte[] getBytesEntry(short id)
    {
        TypedValue tv = getEntry(id);
        return tv == null ? null : tv.toBytes();
    }
    
  
    public int getDataSize()
    {
        int sum = 0;
        Enumeration en = entries.elements();
        while(en.hasMoreElements())
            sum += ((TypedValue)en.nextElement()).getTotalSize();
        return sum;
    }

    public int getPacketSize()
    {
        // Fixed header of 1 packet byte, 2 id bytes, 2 flag bytes and 4 length bytes, so 9 bytes
        // plus the entries.
        return 1 + 2 + 2 + 4 + getDataSize();
    }

    public void readFrom(InputStream is)
    throws IOException
    {
            DataInputStream dis = new DataInputStream(is);
            byte packetId = dis.readByte();
            if(packetId != 2)
                throw new IOException("Invalid packet id:2");
            id = dis.readShort();
            flags = dis.readShort();
            // Replaces any earlier entries, so reading into a reused RecordSet drops what it held.
            entries = new Hashtable();
            int dataSize = dis.readInt();
            while(dataSize > 0) 
            {
                short entryId = dis.readShort();
                int size = dis.readInt();
                // Each entry has 6 header bytes, so its payload can be at most the remaining
                // length minus 6: dataSize 10 allows size 4, after which dataSize drops to 0,
                // while size 5 throws.
                if(size < 0 || size > dataSize - 6)
                    throw new IOException("Invalid entry size:" + size);
                byte bytes[] = new byte[size];
                dis.readFully(bytes);
                addEntry(new TypedValue(entryId, bytes));
                dataSize -= 6 + size;
            }
            
    }
  
    public void writeTo(OutputStream os)
    throws IOException
    {
            os.write(toBytes());
            os.flush();
        }

    public static RecordSet[] parseAll(byte bytes[])
    throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        Vector v = new Vector();
        do
        {
            // Reads until the input is used up; an exception in any packet aborts the whole parse.
            if(bais.available() <= 0)
                break;
            RecordSet rs = new RecordSet();
            rs.readFrom(bais);
            v.addElement(rs);
        } while(true);
        int size = v.size();
        // Empty input returns null rather than an empty array.
        if(size == 0) 
        {
            return null;
        } else
        {
            RecordSet rsets[] = new RecordSet[size];
            v.copyInto(rsets);
            return rsets;
        }
    }

    public byte[] toBytes()
    throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(getPacketSize());
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(2);
        dos.writeShort(id);
        dos.writeShort(flags);
        dos.writeInt(getDataSize());
        // Hashtable enumeration order is not fixed, so entries may be written in a different order
        // than they were read; readFrom keys them by id, so the order does not matter when they
        // are read back.
        Enumeration en = entries.elements();
        while(en.hasMoreElements()) 
        {
            TypedValue tv = (TypedValue)en.nextElement();
            dos.writeShort(tv.getId());
            dos.writeInt(tv.getSize());
            byte bytes[] = tv.toBytes();
            dos.write(bytes, 0, bytes.length);
        }
        return baos.toByteArray();
    }
}
