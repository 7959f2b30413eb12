/*
 * Unit tests for BaseParser's static converters, which turn text into dates, numbers, strings and
 * booleans and return a fallback instead of throwing, and for reading an element's id attribute
 * through an XmlPullParser.
 */
package com.torvora.android.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** BaseParser logs through android.util.Log, so it runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BaseParserTest {

	@Test
	public void convertersParseTheirValuesAndFallBackInsteadOfThrowing() {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
		Date date = BaseParser.getParsedDate("05/11/2026 09:30", format);
		assertEquals("05/11/2026 09:30", BaseParser.getFormattedDate(date, format));
		long before = System.currentTimeMillis();
		// An unparseable date falls back to the current time, so it is checked against the clock
		// read before and after the call.
		long fallback = BaseParser.getParsedDate("abc", format).getTime();
		assertTrue(fallback >= before && fallback <= System.currentTimeMillis());
		assertEquals("", BaseParser.getFormattedDate(null, format));

		assertEquals(Integer.valueOf(42), BaseParser.getParsedInteger("42"));
		// A leading space, null, a decimal and 2147483648 (one past Integer.MAX_VALUE) all give 0.
		for (String bad : new String[] { " 42", null, "4.2", "2147483648" })
			assertEquals(bad, Integer.valueOf(0), BaseParser.getParsedInteger(bad));

		// Unlike integers, floats tolerate surrounding spaces, so " 1.5 " parses.
		assertEquals(1.5f, BaseParser.getParsedFloat(" 1.5 "), 0f);
		assertEquals(0f, BaseParser.getParsedFloat("abc"), 0f);
		assertEquals(0f, BaseParser.getParsedFloat(null), 0f);

		assertEquals("Piccadilly", BaseParser.getParseString("  Piccadilly "));
		assertEquals("", BaseParser.getParseString(null));

		// Numbers are read untrimmed, so "01" is true and " 1" false, while y is trimmed and
		// case-blind; "true" and "yes" are false.
		for (String yes : new String[] { "1", "01", "y", " Y " })
			assertTrue(yes, BaseParser.getParsedBoolean(yes));
		for (String no : new String[] { "0", "2", " 1", "true", "yes", null })
			assertFalse(no, BaseParser.getParsedBoolean(no));
	}

	@Test
	public void getIdTagReadsTheElementsIdAttribute() throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<site name=\"Airport\" id=\"42\"/>"));
		// next moves the parser from the document start onto the site element, where attributes
		// can be read; id is deliberately not the first attribute.
		parser.next();
		assertEquals("42", BaseParser.getIdTag(parser));
	}
}
