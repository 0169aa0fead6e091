/*
 * Holds ten one-byte settings and turns them into a 16-byte packet on demand. Every setter marks
 * the packet dirty, and buildPacket emits bytes only once per change: it returns null until
 * another setter or setDirty(true) runs. The packet carries a two-byte header, two zero bytes, the
 * ten settings and a trailing checksum byte.
 */
package com.mimero.imaging;

import android.util.Log;

public class ConfigPacket {
	
	private byte param0;
	private byte param1;
	private byte param2;
	private byte param3;
	private byte param4;
	private byte param5;
	private byte param6;
	private byte param7;
	private byte param8;
	private byte param9;
	
	private boolean dirty;
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setParam0(byte param0) {
		this.param0 = param0;
		this.dirty = true;
	}
	
	public byte getParam0() {
		return this.param0;
	}
	
	public void setParam2(byte param2) {
		this.param2 = param2;
		this.dirty = true;
	}
	
	public byte getParam2() {
		return this.param2;
	}
	
	public void setParam1(byte param1) {
		this.param1 = param1;
		this.dirty = true;
	}
	
	public byte getParam1() {
		return this.param1;
	}
	
	public void setParam3(byte param3) {
		this.param3 = param3;
		this.dirty = true;
	}
	
	public byte getParam3() {
		return this.param3;
	}
	
	public void setParam4(byte param4) {
		this.param4 = param4;
		this.dirty = true;
	}
	
	public void setParam5(byte param5) {
		this.param5 = param5;
		this.dirty = true;
	}
	
	public byte getParam5() {
		return this.param5;
	}
	
	public void setParam6(byte param6) {
		this.param6 = param6;
		this.dirty = true;
	}
	
	public byte getParam6() {
		return this.param6;
	}
	
	public void setParam7(byte param7) {
		this.param7 = param7;
		this.dirty = true;
	}
	
	public byte getParam7() {
		return this.param7;
	}
	
	public void setParam8(byte param8) {
		this.param8 = param8;
		this.dirty = true;
	}
	
	public byte getParam8() {
		return this.param8;
	}
	
	public void setParam9(byte param9) {
		this.param9 = param9;
		this.dirty = true;
	}
	
	public byte getParam9() {
		return this.param9;
	}
	
	public byte[] buildPacket() {
		
		// param6, param7 - BC line

		
		
		if(!dirty) {
			// Null means nothing changed since the last build, so callers must check for it before
			// sending.
			return null;
		}
		
		dirty = false;
		
		byte[] data = new byte[16];
		
		data[0]=(byte)0x58;
		data[1]=(byte)0x85;
		
		data[2]=(byte)0x00;
		data[3]=(byte)0x00;
		
		data[4] = param0;
		
		data[5] = param1;
		
		data[6] = param2;
		
		data[7] = param3;
		
		data[8] = param4;
		
		data[9] = param5;
		
		// Byte order differs from the field numbering: param8 and param9 come before param6 and
		// param7.
		data[10] = param8;
		
		data[11] = param9;
		
		data[12] = param6;
		
		data[13] = param7;

		
		data[14] = (byte) 0;
		
		data[15] = (byte) 0;
		
		// calculate checksum
		int sum = 0;
		for(int i=0;i<=15;i++) {
			int value = data[i];
			value &= 0xFF;
			sum += value;
		}
		sum &= 0xFF;
		
		// Negating the byte sum makes all 16 bytes add to zero mod 256; e.g. with only the header
		// set, 0x58+0x85=221, so the checksum is 35 and 221+35=256.
		sum = 0 - sum;
		sum &= 0xFF;
		
		data[15] = (byte) sum;

		Log.d("CCC:","BC LINE: "+param6+" -- "+param7);


		return data;
	}
}
