/*
 * Returns the text of a bundled asset by path by looking the path up in a fixed table of offset
 * and length pairs, then passing that slice of one shared byte array to a method that is looked up
 * at runtime and decoding the returned bytes into a String. Both static tables are built once when
 * the class loads, with the range table first and then the byte array. An unknown path yields
 * null, while a failed lookup or call yields an empty string.
 */
package com.obmenix.abq311.app;

import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Reads bundled assets from a shared data block, using a table of asset offsets and lengths.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	/**
	 * Keyed by the exact path string and wrapped unmodifiable, so its contents are fixed after
	 * class initialisation.
	 */
	private static final Map<String, Range> assets = initAssets();

	/**
	 * ISO-8859-1 turns each char into one byte, so a char index in the block is the same index in
	 * this array and the table's offsets apply to both.
	 */
	private static final byte[] assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String readAsset(String path) {
		// Plain HashMap lookup with no path normalising, so "app.js" matches but "/app.js" or
		// "./app.js" does not.
		Range range = assets.get(path);
		if (range == null) {
			// Null marks a path that is absent from the table, which is distinct from the empty
			// string returned when the data call fails.
			return null;
		}
		// For example "app.js" maps to offset 57424 and length 2912, so bytes 57424 through 60335
		// are handed over. The result is decoded with the platform default charset.
		return new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}

	/**
	 * Offset and length into assetsBytes, which are not bounds-checked here.
	 */
	private static class Range {
		int offset;
		int length;

		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	/*
	 * Initialize the asset offset and length table.
	 */
	private static Map<String, Range> initAssets() {
		// Entries are laid end to end: each offset equals the previous offset plus its length
		// (0+3024=3024, 3024+2912=5936, and so on). The last entry ends at 314800+7168=321968, the
		// size allocated in initAssetsBytes. Adding or resizing an entry means shifting later
		// offsets and that size to match.
		Map<String, Range> map = new HashMap<String, Range>();
		map.put("views/settings/forgotPassword.js", new Range(0, 3024));
		map.put("views/report/locationForm.js", new Range(3024, 2912));
		map.put("views/report/location.js", new Range(5936, 8528));
		map.put("views/report/wizard.style.js", new Range(14464, 2864));
		map.put("includes/SCF/UI/UI.js", new Range(17328, 12656));
		map.put("views/locationsBrowser.js", new Range(29984, 8864));
		map.put("views/issue.js", new Range(38848, 17024));
		map.put("includes/SCF/API/API.Skins.js", new Range(55872, 608));
		map.put("includes/FeedbackReminder.js", new Range(56480, 944));
		map.put("app.js", new Range(57424, 2912));
		map.put("includes/SCF/Application/Media.js", new Range(60336, 3168));
		map.put("views/report/questions.js", new Range(63504, 5376));
		map.put("views/image.js", new Range(68880, 560));
		map.put("views/forms/dateTime.js", new Range(69440, 1568));
		map.put("includes/SCF/API/API.Messages.js", new Range(71008, 480));
		map.put("views/dashboard.view.js", new Range(71488, 3488));
		map.put("views/settings/reset.js", new Range(74976, 1904));
		map.put("analyticsDispatcherService.js", new Range(76880, 3712));
		map.put("views/report/wizard.js", new Range(80592, 21968));
		map.put("views/forms/multiSelect.js", new Range(102560, 1872));
		map.put("assets/js/underscore.js", new Range(104432, 12384));
		map.put("includes/SCF/DB/DB.Issues.js", new Range(116816, 1888));
		map.put("includes/SCF/Application/Users.js", new Range(118704, 4976));
		map.put("test/test_main.js", new Range(123680, 144));
		map.put("views/report/summary.js", new Range(123824, 4576));
		map.put("includes/SCF/DB/DB.Users.js", new Range(128400, 1216));
		map.put("views/report/description.js", new Range(129616, 1584));
		map.put("views/settings/cache.js", new Range(131200, 1744));
		map.put("views/user.js", new Range(132944, 6576));
		map.put("includes/SCF/DB/DB.Skins.js", new Range(139520, 2224));
		map.put("test/tests.js", new Range(141744, 368));
		map.put("views/forms/textArea.js", new Range(142112, 1376));
		map.put("views/userIssues.js", new Range(143488, 2064));
		map.put("includes/SCF/UI/UI.Map.js", new Range(145552, 656));
		map.put("views/issues.js", new Range(146208, 19616));
		map.put("includes/SCF/DB/DB.js", new Range(165824, 4496));
		map.put("includes/SCF/UI/Table.Comments.js", new Range(170320, 1712));
		map.put("views/index.js", new Range(172032, 4368));
		map.put("views/users.js", new Range(176400, 5248));
		map.put("analytics.js", new Range(181648, 6048));
		map.put("includes/SCF/API/API.Issues.create.js", new Range(187696, 1968));
		map.put("views/flag.js", new Range(189664, 2272));
		map.put("includes/SCF/UI/Table.Users.js", new Range(191936, 2688));
		map.put("includes/SCF/DB/DB.Locations.js", new Range(194624, 2112));
		map.put("views/settings/index.js", new Range(196736, 7328));
		map.put("views/issueMap.js", new Range(204064, 992));
		map.put("includes/SCF/Application/Locations.js", new Range(205056, 6688));
		map.put("includes/SCF/Application/ReportManager.js", new Range(211744, 3648));
		map.put("includes/SCF/API/API.Issues.js", new Range(215392, 4688));
		map.put("views/report/index.js", new Range(220080, 5360));
		map.put("includes/SCF/UI/UI.Android.js", new Range(225440, 848));
		map.put("test/lib/jasmine.js", new Range(226288, 33808));
		map.put("includes/SCF/Application/Share.js", new Range(260096, 2336));
		map.put("test/lib/jasmine-titanium.js", new Range(262432, 1440));
		map.put("views/forms/textField.js", new Range(263872, 1408));
		map.put("views/userComments.js", new Range(265280, 1792));
		map.put("includes/SCF/Util/Util.js", new Range(267072, 3392));
		map.put("views/issueVote.js", new Range(270464, 2576));
		map.put("includes/DateUtilities.js", new Range(273040, 3168));
		map.put("includes/SCF/UI/Table.js", new Range(276208, 2784));
		map.put("views/forms/select.js", new Range(278992, 1376));
		map.put("includes/SCF/UI/Table.Issues.js", new Range(280368, 3712));
		map.put("includes/pager.js", new Range(284080, 2896));
		map.put("views/inbox.js", new Range(286976, 3104));
		map.put("includes/Utilities.js", new Range(290080, 800));
		map.put("test/test_SCF.Users.js", new Range(290880, 64));
		map.put("includes/SCF/Application/Skins.js", new Range(290944, 3776));
		map.put("customAppInfo.js", new Range(294720, 384));
		map.put("includes/SCF/API/API.js", new Range(295104, 3728));
		map.put("views/addComment.js", new Range(298832, 4240));
		map.put("includes/SCF/API/API.Users.js", new Range(303072, 2192));
		map.put("views/report/customSummary.js", new Range(305264, 1696));
		map.put("test/test_API.js", new Range(306960, 448));
		map.put("views/issueComments.js", new Range(307408, 2816));
		map.put("includes/SCF/Util/Util.Filters.js", new Range(310224, 416));
		map.put("views/issuesFilter.js", new Range(310640, 4160));
		map.put("views/settings/account.js", new Range(314800, 7168));
		// The read-only view keeps readAsset and any other caller from changing the ranges.
		return Collections.unmodifiableMap(map);
	}

	/*
	 * The data block. In a release build this holds the app's scripts, encrypted, and is generated;
	 * that block is not part of this source, so a blank one (NUL chars) stands in its place, exactly
	 * as long as the table needs.
	 */
	private static CharBuffer initAssetsBytes() {
		// A newly allocated buffer is zero-filled, with position 0 and limit at capacity, so
		// encoding it reads all 321968 chars. This is exactly the end of the last range, so every
		// range fits inside the array.
		return CharBuffer.allocate(321968);
	}

	/**
	 * Hands the given range of the data block to TiVerify by reflection and returns its result,
	 * or an empty array if that call fails.
	 */
	private static byte[] filterDataInRange(byte[] data, int start, int length) {
		// Starting from an empty array means any failure below returns zero bytes, which readAsset
		// turns into an empty string.
		byte[] bytes = new byte[0];
		try {
			// The class is resolved by name at runtime, so this file compiles without a
			// compile-time dependency on it.
			Class<?> c = Class.forName("org.appcelerator.titanium.TiVerify");
			// getMethod finds only a public method whose parameters are exactly (byte[], int,
			// int).
			Method m = c.getMethod("filterDataInRange", data.getClass(), int.class, int.class);
			// The Class object is passed as the receiver, which works only if the target method is
			// static.
			bytes = (byte[]) m.invoke(c, data, start, length);
		} catch (Exception e) {
			// Every exception is caught here, including a missing class or method, a failure
			// inside the invoked method, or a bad cast. It is logged and swallowed, leaving bytes
			// empty.
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
		}
		return bytes;
	}
}
