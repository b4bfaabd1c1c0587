/*
 * Checks that the build's parts fit together. A raw numeric resource id used by the app's code
 * must still resolve to the expected string. Sheet XML written by XmlWriter into a zip entry must
 * parse back with its element attribute and text intact.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import data.XmlWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The build joins up: the code's numeric ids resolve, and its sheet XML round-trips through a zip. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

  @Test
  public void numericIdFromTheCodeResolves() {
    // The id is written as a literal, so a change in resource numbering shows up here as a
    // different string.
    Context context = RuntimeEnvironment.getApplication();
    // the "No" of yes/no answers (WeekendAssignmentDetailSave, PublicTalkDetailSave)
    assertEquals("No", context.getString(2131755287));
  }

  @Test
  public void sheetXmlWrittenToZipReadsBack() throws Exception {
    XmlWriter writer = new XmlWriter();
    // Builds a sheetData element holding one c element with attribute r="A1" and text "Name".
    writer.startTag("sheetData").textElement("c", "r", "A1", "Name").endTag();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
      // The entry uses the worksheet path of a spreadsheet package, the same path the sheet reader
      // looks for.
      XmlWriter.writeEntry(zos, "xl/worksheets/sheet1.xml", writer.toBytes());
    }
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals("xl/worksheets/sheet1.xml", zis.getNextEntry().getName());
    // The parser reads the zip stream positioned at the entry. The loop then advances to the first
    // start tag, so readElement begins on the sheetData tag.
    XmlPullParser parser = XmlWriter.createParser(zis);
    while (parser.getEventType() != XmlPullParser.START_TAG) parser.next();
    XmlWriter.XmlElement sheet = XmlWriter.readElement(parser, "sheetData");
    // The attribute keeps its position, so r is the first and only attribute of the first child.
    assertEquals("A1", sheet.children.get(0).attributes.get(0).value);
    assertEquals("Name", sheet.children.get(0).text);
  }
}
