/*
 * Supplies a fixed byte array through a static getter.
 */
package com.oblezo.android.ucdc.engine;

public abstract class BuildInfo
{
	public static byte[] getKSP()
	{
		// keystore password placeholder
		byte[] ksp =
		{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		return ksp;
	}
}
