/*
 * Holds bytes in a fixed array with one cursor: WriteByteBuffer appends at curIndex, Consume moves
 * curIndex past bytes read, length() gives bytes left before bufferSize, and Data() copies
 * everything from index 0.
 */
package com.vc.sdk.util;

public class ByteBuffer {
	
	private static final int SIZE = 512;

	private byte[] buffer = null;

	private int curIndex = 0; 
	private int bufferSize = 0; 

	public ByteBuffer() {
		buffer = new byte[SIZE];

		for (int i = 0; i < SIZE; i++) {
			buffer[i] = 0; 
		}
		curIndex = 0;
		bufferSize = 0; 
	}

	/**
	 * A non-null array is used directly, not copied, so its whole length counts as data to
	 * consume.
	 */
	public ByteBuffer(byte[] buf) {
		if( buf == null ) {
			buffer = new byte[SIZE];
			
			for (int i = 0; i < SIZE; i++) {
				buffer[i] = 0; 
			}
			curIndex = 0;
			bufferSize = 0; 			
		} else {
			buffer = buf;
			curIndex = 0;
			bufferSize = buf.length; 
		}
	}

	public int WriteByteBuffer(byte[] value) {
		if ( value == null || value.length < 1)
			return -1;

		// The array never grows: with the 512-byte default and bufferSize 500, a 20-byte write
		// returns -2 because 520 exceeds 512.
		if (bufferSize + value.length > buffer.length)
			return -2; 

		System.arraycopy(value, 0, buffer, curIndex, value.length );
		curIndex += value.length;
		bufferSize += value.length;

		return 0; 
	}

	//消耗掉size个字节
	public boolean Consume(int size) {
		// Example: after wrapping 100 bytes, consuming 30 leaves length() at 70; a size of 0 or
		// more than remains returns false and leaves curIndex unchanged.
		if( size > 0 && length() >= size ) {
			byte[] buf = new byte[size];
			
			System.arraycopy(buffer, curIndex, buf, 0, size); 
			
			curIndex +=size; 
			
			return true; 
		}
		
		return false; 
	}

	//返回数据长度
	public int length() {
		return bufferSize - curIndex;
	}
	
	//返回数据
	public byte[] Data() {
		byte[] buf = new byte[bufferSize];
		
		System.arraycopy(buffer, 0, buf, 0, bufferSize); 
		
		return buf; 
	}
}
