/*
 * Checks that a sheet built with a big title, a title and a cursor table survives a save and a
 * reload, and that a reloaded workbook can be saved and read again. It then puts extra worksheet
 * elements into the saved sheet XML. After one more reload and save, those elements must sit in
 * the order the spreadsheet format's worksheet schema requires.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.share.FileUtils;

/** A sheet filled and saved the way the list exports do it opens again with its rows and styles. */
@RunWith(RobolectricTestRunner.class)
public class WorkbookExportTest {
    /**
     * The Robolectric application context supplies the table, the fill step and the cache
     * directory where every package in the test is written.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void exportedSheetReadsBack() throws Exception {
        // Two rows, with an ampersand in the first title, so the reread must return the text
        // unescaped.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "Title", "Number"});
        cursor.addRow(new Object[]{1L, "Faith & hope", 12});
        cursor.addRow(new Object[]{2L, "Love", 7});
        CursorTable table = new CursorTable(context, cursor);
        // The first argument picks the cursor column and the second sets the header text, so the
        // Number column shows as "No." in the header row.
        table.addColumnWithName("Title", "Title", 4f);
        table.addColumnWithName("Number", "No.", 1f);

        Workbook workbook = new Workbook();
        Workbook.Sheet sheet = workbook.addSheetNamed("Talks");
        sheet.addBigTitleRow("Congregation");
        sheet.addTitleRow("Public talks");
        FileUtils.fillTable(context, sheet, cursor, table, null);
        // A row moved after it was filled keeps its cells, as the publisher export moves its header.
        sheet.getRow(7).rowNumber = 9;
        // The page break goes on the row's new number, so the row must already be found under 9.
        sheet.getRow(9).pageBreak = 1;
        File file = new File(context.getCacheDir(), "talks.xlsx");
        assertTrue(workbook.writePackage(context, new FileOutputStream(file)));

        Workbook read = new Workbook();
        assertTrue(read.readFromFile(file));
        Workbook.Sheet talks = read.getSheet(0);
        assertEquals("Talks", talks.name);
        // The expected positions show the layout the fill produces: big title at row 1, title at
        // row 3, header at row 5 with bold text, and data from row 6.
        assertEquals("Congregation", talks.getRow(1).getString(0, null));
        assertEquals("Public talks", talks.getRow(3).getString(0, null));
        assertEquals("No.", talks.getRow(5).getString(1, null));
        assertTrue(talks.getRow(5).getCellStyleAt(0).font.bold);
        assertEquals("Faith & hope", talks.getRow(6).getString(0, null));
        assertEquals(12, talks.getRow(6).getInt(1, -1));
        assertEquals("Love", talks.getRow(9).getString(0, null));
        assertEquals(7, talks.getRow(9).getInt(1, -1));

        // A read workbook saved again, as the S-89 export saves its filled template, opens again.
        File again = new File(context.getCacheDir(), "talks-again.xlsx");
        // This save starts from the parts that were read in, not from a fresh build.
        assertTrue(read.writePackage(context, new FileOutputStream(again)));
        Workbook reread = new Workbook();
        assertTrue(reread.readFromFile(again));
        assertEquals("Faith & hope", reread.getSheet(0).getRow(6).getString(0, null));

        // Parts that the class does not model go back to their place in the element order.
        File edited = new File(context.getCacheDir(), "talks-edited.xlsx");
        // Each insertion is anchored on an element the first save wrote, so these three elements
        // come only from outside the class.
        String sheetXml = sheetXml(file).replace("<sheetViews", "<dimension ref=\"A1:B9\"/><sheetViews")
                .replace("<pageMargins", "<conditionalFormatting sqref=\"B6\"><cfRule type=\"expression\" priority=\"1\">"
                        + "<formula>1</formula></cfRule></conditionalFormatting><pageMargins")
                .replace("<rowBreaks", "<headerFooter><oddHeader>Talks</oddHeader></headerFooter><rowBreaks");
        try (ZipFile zip = new ZipFile(file); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(edited))) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Every entry is copied unchanged except the first worksheet, which gets the
                // edited XML.
                out.write(entry.getName().equals(SHEET) ? sheetXml.getBytes("UTF-8") : zip.getInputStream(entry).readAllBytes());
            }
        }
        Workbook templated = new Workbook();
        assertTrue(templated.readFromFile(edited));
        File saved = new File(context.getCacheDir(), "talks-saved.xlsx");
        assertTrue(templated.writePackage(context, new FileOutputStream(saved)));
        String written = sheetXml(saved);
        // Each check compares the start positions of two elements in the rewritten sheet, so any
        // element written out of schema order fails the test.
        assertTrue(written.indexOf("<dimension") < written.indexOf("<sheetViews"));
        assertTrue(written.indexOf("</sheetData>") < written.indexOf("<conditionalFormatting"));
        assertTrue(written.indexOf("<conditionalFormatting") < written.indexOf("<pageMargins"));
        assertTrue(written.indexOf("<pageMargins") < written.indexOf("<headerFooter"));
        assertTrue(written.indexOf("<headerFooter") < written.indexOf("<rowBreaks"));
    }

    /**
     * Path of the first worksheet part inside the saved package.
     */
    private static final String SHEET = "xl/worksheets/sheet1.xml";

    /**
     * Returns that worksheet part as UTF-8 text, so the checks can edit it and search it as plain
     * strings.
     */
    private static String sheetXml(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            return new String(zip.getInputStream(zip.getEntry(SHEET)).readAllBytes(), "UTF-8");
        }
    }
}
