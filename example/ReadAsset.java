/*
 * Loads the AssetCrypt class named by the first argument, builds it with its no-argument
 * constructor, then reads each later path through readAsset and prints that text's length or null.
 */
import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * Does the Titanium runtime's part for one app: creates its AssetCryptImpl and asks it for scripts.
 * Run against the build's classes: java -cp target/classes example/ReadAsset.java CLASS PATH...
 * Prints, for each path, the length of the text that readAsset gave back, or null.
 */
public class ReadAsset
{
	public static void main(String[] args) throws Exception
	{
		// With no arguments, a missing class or one that is not an AssetCrypt, this throws before
		// any path is read.
		KrollAssetHelper.AssetCrypt crypt =
			(KrollAssetHelper.AssetCrypt) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (int i = 1; i < args.length; i++) {
			String text = crypt.readAsset(args[i]);
			System.out.println(args[i] + ": " + (text == null ? "null" : text.length() + " chars"));
		}
	}
}
