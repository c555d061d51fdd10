/*
 * Groups a type, a result code, a length and a result object.
 */
package com.player.Source;

class PacketInfo {
	int	m_nType = 0;
	int m_nResult = 0;
	int m_nLenth  = 0;
	Object m_result;
}
