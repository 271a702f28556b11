/*
 * Serves the app's script files from one in-memory byte block. A static table maps each script
 * path to an offset and length in that block, and readAsset looks the path up and passes that
 * slice to a filterDataInRange method found by reflection on a platform class. The static
 * initializer builds the block and the table once, before any read, and the code never changes
 * either afterwards. A caller gets the filtered bytes as a String, null for an unknown path, or an
 * empty string when the filter can't be reached or throws.
 */
package com.obmenix.albuquerque.app;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
    /**
     * Path-to-slice table shared by every instance; the keys are exact relative paths such as
     * "app.js".
     */
    private static final Map<String, Range> assets;
    /**
     * Backing block that every Range indexes into; it is read only through filterDataInRange.
     */
    private static final byte[] assetsBytes;

    static {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so char index i becomes
        // byte index i and the table's offsets index this array directly.
        assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
        assets = initAssets();
    }

    /**
     * Ranges are laid end to end, each offset being the previous offset plus its length:
     * forgotPassword.js covers bytes 0 to 3023 and locationForm.js starts at 0 + 3024 = 3024.
     * Adding or resizing an entry means shifting every later offset and the block size to match.
     */
    private static Map<String, Range> initAssets() {
        Map<String, Range> map = new HashMap<String, Range>();
        map.put("views/settings/forgotPassword.js", new Range(0, 3024));
        map.put("views/report/locationForm.js", new Range(3024, 2912));
        map.put("views/report/location.js", new Range(5936, 8528));
        map.put("views/report/wizard.style.js", new Range(14464, 2864));
        map.put("includes/SCF/UI/UI.js", new Range(17328, 12656));
        map.put("views/locationsBrowser.js", new Range(29984, 8864));
        map.put("views/issue.js", new Range(38848, 16736));
        map.put("includes/SCF/API/API.Skins.js", new Range(55584, 608));
        map.put("includes/FeedbackReminder.js", new Range(56192, 944));
        map.put("app.js", new Range(57136, 2912));
        map.put("includes/SCF/Application/Media.js", new Range(60048, 3168));
        map.put("views/report/questions.js", new Range(63216, 5376));
        map.put("views/image.js", new Range(68592, 560));
        map.put("views/forms/dateTime.js", new Range(69152, 1568));
        map.put("includes/SCF/API/API.Messages.js", new Range(70720, 480));
        map.put("views/dashboard.view.js", new Range(71200, 3488));
        map.put("views/settings/reset.js", new Range(74688, 1904));
        map.put("analyticsDispatcherService.js", new Range(76592, 3712));
        map.put("views/report/wizard.js", new Range(80304, 21968));
        map.put("views/forms/multiSelect.js", new Range(102272, 1872));
        map.put("assets/js/underscore.js", new Range(104144, 12384));
        map.put("includes/SCF/DB/DB.Issues.js", new Range(116528, 1888));
        map.put("includes/SCF/Application/Users.js", new Range(118416, 4976));
        map.put("test/test_main.js", new Range(123392, 144));
        map.put("views/report/summary.js", new Range(123536, 4576));
        map.put("includes/SCF/DB/DB.Users.js", new Range(128112, 1216));
        map.put("views/report/description.js", new Range(129328, 1584));
        map.put("views/settings/cache.js", new Range(130912, 1744));
        map.put("views/user.js", new Range(132656, 6576));
        map.put("includes/SCF/DB/DB.Skins.js", new Range(139232, 2224));
        map.put("test/tests.js", new Range(141456, 368));
        map.put("views/forms/textArea.js", new Range(141824, 1376));
        map.put("views/userIssues.js", new Range(143200, 2064));
        map.put("includes/SCF/UI/UI.Map.js", new Range(145264, 640));
        map.put("views/issues.js", new Range(145904, 19616));
        map.put("includes/SCF/DB/DB.js", new Range(165520, 4496));
        map.put("includes/SCF/UI/Table.Comments.js", new Range(170016, 1712));
        map.put("views/index.js", new Range(171728, 4368));
        map.put("views/users.js", new Range(176096, 5248));
        map.put("analytics.js", new Range(181344, 6048));
        map.put("includes/SCF/API/API.Issues.create.js", new Range(187392, 1968));
        map.put("views/flag.js", new Range(189360, 2272));
        map.put("includes/SCF/UI/Table.Users.js", new Range(191632, 2688));
        map.put("includes/SCF/DB/DB.Locations.js", new Range(194320, 2112));
        map.put("views/settings/index.js", new Range(196432, 7328));
        map.put("views/issueMap.js", new Range(203760, 992));
        map.put("includes/SCF/Application/Locations.js", new Range(204752, 6688));
        map.put("includes/SCF/Application/ReportManager.js", new Range(211440, 3648));
        map.put("includes/SCF/API/API.Issues.js", new Range(215088, 4672));
        map.put("views/report/index.js", new Range(219760, 5360));
        map.put("includes/SCF/UI/UI.Android.js", new Range(225120, 848));
        // The largest single slice, 33808 bytes starting at 225968 and ending at 259776, where
        // Share.js begins.
        map.put("test/lib/jasmine.js", new Range(225968, 33808));
        map.put("includes/SCF/Application/Share.js", new Range(259776, 2336));
        map.put("test/lib/jasmine-titanium.js", new Range(262112, 1440));
        map.put("views/forms/textField.js", new Range(263552, 1408));
        map.put("views/userComments.js", new Range(264960, 1792));
        map.put("includes/SCF/Util/Util.js", new Range(266752, 3392));
        map.put("views/issueVote.js", new Range(270144, 2576));
        map.put("includes/DateUtilities.js", new Range(272720, 3168));
        map.put("includes/SCF/UI/Table.js", new Range(275888, 2784));
        map.put("views/forms/select.js", new Range(278672, 1376));
        map.put("includes/SCF/UI/Table.Issues.js", new Range(280048, 3712));
        map.put("includes/pager.js", new Range(283760, 2896));
        map.put("views/inbox.js", new Range(286656, 3104));
        map.put("includes/Utilities.js", new Range(289760, 800));
        map.put("test/test_SCF.Users.js", new Range(290560, 64));
        map.put("includes/SCF/Application/Skins.js", new Range(290624, 3776));
        map.put("customAppInfo.js", new Range(294400, 368));
        map.put("includes/SCF/API/API.js", new Range(294768, 3728));
        map.put("views/addComment.js", new Range(298496, 4240));
        map.put("includes/SCF/API/API.Users.js", new Range(302736, 2192));
        map.put("views/report/customSummary.js", new Range(304928, 1696));
        map.put("test/test_API.js", new Range(306624, 448));
        map.put("views/issueComments.js", new Range(307072, 2816));
        map.put("includes/SCF/Util/Util.Filters.js", new Range(309888, 416));
        map.put("views/issuesFilter.js", new Range(310304, 4160));
        // Last range: 314464 + 7168 = 321632, which is exactly the block size allocated in
        // initAssetsBytes.
        map.put("views/settings/account.js", new Range(314464, 7168));

        // Wrapped as unmodifiable so the shared static table can't be altered through the returned
        // map.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The data block. In a release build this holds the app's scripts, encrypted, and is
     * generated; that block is not part of this source, so a blank one (NUL chars) stands in its
     * place, exactly as long as the table needs.
     */
    private static CharBuffer initAssetsBytes()
    {
        // A freshly allocated buffer has position 0 and limit equal to capacity, so the encode
        // call in the static block reads all 321632 chars.
        return CharBuffer.allocate(321632);
    }

    @Override
    public String readAsset(String path)
    {
        // Exact string match only; a path with a leading "/" or "./" is not found and yields null.
        Range range = assets.get(path);
        // new String(byte[]) decodes with the platform default charset, not the ISO-8859-1 used to
        // build the block.
        return range == null ? null : new String(filterDataInRange(assetsBytes, range.offset, range.length));
    }

    private static byte[] filterDataInRange(byte[] data, int offset, int length)
    {
		try {
			// The class and method are looked up again on every read; nothing is cached.
			Class<?> TiVerifyClass = Class.forName("org.appcelerator.titanium.TiVerify");
			// The parameter types must match exactly: byte[], then two primitive ints
			// (Integer.TYPE), which invoke unboxes from the autoboxed offset and length.
			Method filterDataInRange = TiVerifyClass.getMethod("filterDataInRange",
				data.getClass(), Integer.TYPE, Integer.TYPE);

			// The result is cast to byte[]; a different return type throws ClassCastException,
			// which the catch below handles.
			return (byte[]) filterDataInRange.invoke(TiVerifyClass, data, offset, length);
		}
        catch (Exception e) {
        	// Any Exception ends here, whether the class or method is missing or the invoked
        	// method throws. The empty array makes readAsset return "" rather than null, so only
        	// the log tells a failure apart from an empty script.
        	Log.e("AssetCryptImpl", "Unable to load asset data.", e);
			return new byte[0];
        }
    }

    /**
     * Holds one slice's start index into assetsBytes and its byte count; the constructor does no
     * bounds checking.
     */
    private static class Range {
        int offset;
        int length;
        public Range(int offset, int length)
        {
            this.offset = offset;
            this.length = length;
        }
    }
}
