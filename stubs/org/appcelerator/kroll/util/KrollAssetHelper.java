// Stand-in for the Titanium Android runtime's KrollAssetHelper: only the interface that the apps'
// AssetCryptImpl classes implement.
package org.appcelerator.kroll.util;

public class KrollAssetHelper
{
	/**
	 * Hands the runtime the text of a bundled script, by its path.
	 */
	public interface AssetCrypt
	{
		String readAsset(String path);
	}
}
