/*
 * Unit checks, run under Robolectric, of the static helpers the screens use: book state on
 * storage, stage size parsing, aspect-keeping fits, readable byte sizes and md5.
 */
package com.cloud.sea.ddtandroid;

import static org.junit.Assert.assertEquals;

import com.cloud.sea.ddtandroid.utils.ImageHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens rest on: book states, stage sizes, fitting, sizes for people, md5. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void bookExistTellsMissingDownloadedAndUnpacked() {
		SDCardHelper.AppFolderInit();
		// A file ending in .btmp alone, a partial download, leaves the guid at state 0.
		SDCardHelper.writeFileData(SDCardHelper.AppRoot() + "books/part.fddt.btmp", "half");
		assertEquals(0, SDCardHelper.bookExist("part"));
		SDCardHelper.writeFileData(SDCardHelper.getBookFilePath("g1"), "book");
		assertEquals(1, SDCardHelper.bookExist("g1"));
		// An empty media folder does not raise the state; only bookindex.jso inside
		// books/<AppUnid>/g1 brings it to 2.
		SDCardHelper.CreateBookMediaFolder("g1");
		assertEquals(1, SDCardHelper.bookExist("g1"));
		SDCardHelper.writeFileData(SDCardHelper.AppRoot() + "books/" + SDCardHelper.AppUnid() + "/g1/bookindex.jso", "100");
		assertEquals(2, SDCardHelper.bookExist("g1"));
		// Both lists hold only the fully saved g1, not the guid with just a partial file.
		assertEquals(Collections.singletonList("g1"), SDCardHelper.getBook());
		assertEquals(Collections.singletonList("g1"), SDCardHelper.getBookFo());
	}

	@Test
	public void bookStageReadsBothFormsAndFallsBackOnGarbage() {
		ImageSize p = ImageHelper.bookStage("800x1280");
		assertEquals(Arrays.asList(800, 1280), Arrays.asList(p.width, p.height));
		p = ImageHelper.bookStage("1024*768");
		assertEquals(Arrays.asList(1024, 768), Arrays.asList(p.width, p.height));
		// Text with no second number and null both fall back to the 220x300 default.
		for (String bad : new String[] {"wide", "800x", null}) {
			p = ImageHelper.bookStage(bad);
			assertEquals(Arrays.asList(220, 300), Arrays.asList(p.width, p.height));
		}
	}

	@Test
	public void sizesFitTheBoxKeepingAspect() {
		// 800x1280 into a 1280x800 box: the height limits, scale 800 / 1280 = 0.625, so the width
		// is 800 * 0.625 = 500.
		ImageSize p = ImageHelper.getSize(800, 1280, 1280, 800);
		assertEquals(Arrays.asList(500, 800), Arrays.asList(p.width, p.height));
		// Small sources are scaled up as well: 200x100 into 1000x1000 scales by 5 to 1000x500.
		p = ImageHelper.getSize(200, 100, 1000, 1000);
		assertEquals(Arrays.asList(1000, 500), Arrays.asList(p.width, p.height));
		// 1280x800 into 640x640 halves both sides to 640x400.
		p = SDCardHelper.photoFinalSize(1280, 800, 640, 640);
		assertEquals(Arrays.asList(640, 400), Arrays.asList(p.width, p.height));
	}

	@Test
	public void dataSizeIsForPeople() {
		// Under 1024 bytes the count shows bare; larger values show two decimals of the largest
		// unit that fits, e.g. 1536 MB / 1024 = 1.50GB.
		assertEquals("512B", SDCardHelper.getDataSize(512));
		assertEquals("512.00KB", SDCardHelper.getDataSize(512 * 1024));
		assertEquals("1.00MB", SDCardHelper.getDataSize(1024 * 1024));
		assertEquals("1.50GB", SDCardHelper.getDataSize(1536L * 1024 * 1024));
	}

	@Test
	public void md5IsLowerCaseHexOfUtf8() {
		// The digest of "abc" is the standard MD5 test value, pinning lower-case hex; the second
		// check makes sure the hash of the device id is stable.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtil.md5("abc"));
		assertEquals(SecurityUtil.md5(SDCardHelper.AppUnid()), SecurityUtil.md5(SDCardHelper.AppUnid()));
	}
}
