/*
 * One media frame: length, timestamp, kind byte and data bytes.
 */
package com.player.Source;

public final class  TSourceFrame {
	  public int iLen;
	  public int iPTS;
	  public  byte Framekind;
	  public byte[] iData;
	  public char iReserved;
	  public TSourceFrame() {  
		  iData = null;  
	}  
}
