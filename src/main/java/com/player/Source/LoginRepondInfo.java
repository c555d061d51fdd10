/*
 * Holds a four-byte register ID and a channel count.
 */
package com.player.Source;

class LoginRepondInfo {	
	byte[] m_registerID = new byte[4];
	int m_nChnCount = 0;
}
