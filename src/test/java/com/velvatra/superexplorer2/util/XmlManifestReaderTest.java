/*
 * Reads the binary AndroidManifest.xml from the resource package that the build hands to
 * Robolectric and converts it with XmlManifestReader.getManifestXML. The text must be XML that
 * declares the android namespace, the app's package, the SolidExplorer activity, the MAIN action
 * and an exported flag.
 */
package com.velvatra.superexplorer2.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** APK info: the binary manifest that aapt compiled into this build's resource package reads back as XML. */
@RunWith(RobolectricTestRunner.class)
public class XmlManifestReaderTest {

	@Test
	public void binaryManifestOfBuiltPackageReadsBackAsXml() throws Exception {
		Properties config = new Properties();
		// test_config.properties on the test classpath gives the resource package's path under
		// android_resource_apk.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		String xml;
		try (ZipFile apk = new ZipFile(config.getProperty("android_resource_apk"))) {
			ZipEntry manifest = apk.getEntry("AndroidManifest.xml");
			xml = XmlManifestReader.getManifestXML(apk.getInputStream(manifest));
		}
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.contains("xmlns:android=\"http://schemas.android.com/apk/res/android\""));
		assertTrue(xml, xml.contains("package=\"com.velvatra.superexplorer2\""));
		assertTrue(xml, xml.contains("android:name=\".SolidExplorer\""));
		assertTrue(xml, xml.contains("android:name=\"android.intent.action.MAIN\""));
		assertTrue(xml, xml.contains("android:exported=\"true\""));
		assertTrue(xml, xml.contains("</manifest>"));
	}
}
