/*
 * Runs each listed app's AssetCryptImpl under JUnit's Parameterized runner and creates it by
 * reflection, as the runtime does. Each run gets the class name and the expected length of
 * views/issue.js, while the other checked lengths are the same for both apps. A third test loads
 * the class through a loader that refuses TiVerify, to show what readAsset returns when that call
 * cannot be made.
 */
package com.obmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Reads scripts through each app's AssetCryptImpl as the runtime does, as a KrollAssetHelper.AssetCrypt.
 */
@RunWith(Parameterized.class)
public class AssetCryptImplTest
{
	@Parameters(name = "{0}")
	public static Collection<Object[]> apps() {
		// Each row is one run of every test: the first column fills className and names the run,
		// and the second fills issueLength.
		return Arrays.asList(new Object[][] {
			{ "com.obmenix.abq311.app.AssetCryptImpl", 17024 },
			{ "com.obmenix.albuquerque.app.AssetCryptImpl", 16736 },
		});
	}

	@Parameter(0)
	public String className;

	@Parameter(1)
	public int issueLength;

	private KrollAssetHelper.AssetCrypt create(ClassLoader loader) throws Exception {
		// Initializing the class through the given loader makes its references, TiVerify included,
		// resolve through that same loader.
		return (KrollAssetHelper.AssetCrypt) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
	}

	@Test
	public void readsEntriesWithTheirTableLengths() throws Exception {
		KrollAssetHelper.AssetCrypt crypt = create(getClass().getClassLoader());
		assertEquals(3024, crypt.readAsset("views/settings/forgotPassword.js").length());
		assertEquals(issueLength, crypt.readAsset("views/issue.js").length());
		assertEquals(7168, crypt.readAsset("views/settings/account.js").length());
	}

	@Test
	public void pathsNotInTheTableGiveNull() throws Exception {
		KrollAssetHelper.AssetCrypt crypt = create(getClass().getClassLoader());
		assertNull(crypt.readAsset("nope.js"));
		// app.js is readable in the test below, so this shows that a leading ./ is not stripped
		// and the path must match exactly.
		assertNull(crypt.readAsset("./app.js"));
	}

	@Test
	public void failedHandOffGivesEmptyString() throws Exception {
		// The empty string, not null, is expected here, which tells a failed TiVerify call apart
		// from a path that is not in the table.
		assertEquals("", create(new WithoutTiVerify(getClass().getClassLoader())).readAsset("app.js"));
	}

	/**
	 * Loads the apps' classes itself and refuses TiVerify, as a runtime that lacks it would.
	 */
	private static class WithoutTiVerify extends ClassLoader
	{
		WithoutTiVerify(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// This is refused before any delegation, so the parent cannot supply TiVerify either.
			if (name.equals("org.appcelerator.titanium.TiVerify")) {
				throw new ClassNotFoundException(name);
			}
			// Other classes come from the parent as usual, but com.obmenix classes are defined
			// here so that their lookups of TiVerify come back to this loader.
			if (!name.startsWith("com.obmenix.")) {
				return super.loadClass(name, resolve);
			}
			// The lock and the findLoadedClass check keep one name from being defined twice, which
			// defineClass would reject with a LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					// The parent's class file bytes are reused but defined in this loader, so this
					// class is separate from the one the other tests create.
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] code = in.readAllBytes();
						c = defineClass(name, code, 0, code.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return c;
			}
		}
	}
}
