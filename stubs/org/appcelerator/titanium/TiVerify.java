// Stand-in for the Titanium Android runtime's TiVerify: only the call that the apps' AssetCryptImpl
// classes make. It decodes nothing: it hands back the bytes of the range as they are.
package org.appcelerator.titanium;

public class TiVerify
{
	/**
	 * Returns a copy of the length bytes of data from offset. A range that runs past the end of
	 * data throws IndexOutOfBoundsException; it is not padded.
	 */
	public static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		byte[] range = new byte[length];
		System.arraycopy(data, offset, range, 0, length);
		return range;
	}
}
