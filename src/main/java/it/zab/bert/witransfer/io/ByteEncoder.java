/*
 * Base of StreamSender and StreamReceiver that turns int and long values into little-endian byte
 * arrays, lowest byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
 */
package it.zab.bert.witransfer.io;

public abstract class ByteEncoder {

	/**
	 * 
	 * Converte un intero in un array di 4 byte (little endian)
	 * 
	 */
	protected byte[] intToBytes (int value)
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			// Shifting right by 8*i and masking with 0xFF picks byte i; negative values work too,
			// because only the low eight bits survive the cast.
			b[i] = (byte)(value >> (8 * i) & 0xFF);
		}
		return b;
    }
	
	
	/**
	 * 
	 * Converte un long in un array di 8 byte (little endian)
	 * 
	 */
	protected byte[] longToBytes(long value)
    {
		byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++)
             b[i] = (byte)(value >> (8 * i) & 0xFF);
    	 
        return b;
    }

}
