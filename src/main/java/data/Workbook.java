/*
 * Reads and writes xlsx spreadsheet packages on Android, and lets callers build sheets, rows,
 * cells and styles in memory. Reading walks the zip entries in their stored order with
 * XmlPullParser. styles.xml fills the workbook-level font, fill, border, number-format and
 * cell-format lists, sharedStrings.xml fills the string table, workbook.xml supplies sheet names,
 * and worksheet, drawing, media and relationship parts become Sheet, Drawing, Media and
 * Relationship objects. Cells, rows, columns and formats refer to style objects that are shared by
 * reference and written back by their numeric id. Ids are taken from the list size or from the
 * element's position when read, so an id matches its place in the written list. Writing rebuilds
 * every part from the model into an in-memory zip and copies it to the output stream in one go,
 * with each nested class writing its own element.
 */
package data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Workbook {
    /**
     * Passed to parser.require, where a null namespace means the namespace is not checked, so
     * elements match by local tag name whatever namespace the part declares.
     */
    private static final String NO_NAMESPACE = null;
    /**
     * Cached by getBoldFont: created on first use as a copy of the default font with bold set, and
     * appended to fonts at that moment.
     */
    private Font boldFont;
    /**
     * Written into docProps/core.xml as dc:creator only when non-null; reading a package does not
     * set it.
     */
    private String creator;
    /**
     * Written into docProps/app.xml as Application only when non-null.
     */
    private String application;
    /**
     * Name and sheetId pairs from workbook.xml. Stays null until a sheets element has been read,
     * which is why parseWorksheet checks it before matching names.
     */
    private List<SheetEntry> sheetEntries;
    /**
     * Created lazily by addDrawing, so it is null until the first drawing is read or a sheet asks
     * for one; readPackage and writePackage check for null before using it.
     */
    private List<Drawing> drawings;
    /**
     * Images found under xl/media/, created on the first such entry; their ids count from 1 in the
     * order the entries are met.
     */
    private List<Media> media;
    /**
     * Set only when styles.xml contains a colors element; while null, no colors block is written.
     */
    private Colors colors;
    /**
     * Set only when styles.xml contains a tableStyles element; while null, no tableStyles block is
     * written.
     */
    private TableStyles tableStyles;
    /**
     * Lazily built header, top-border and bold styles. Each getter adds its style, and any border,
     * fill or font it needs, to the workbook lists once, then hands back the cached object.
     */
    private CellFormat headerStyle;
    private CellFormat topBorderStyle;
    private CellFormat boldStyle;
    /**
     * Zero-based index written as activeTab in the bookViews of workbook.xml; reading a package
     * leaves it unchanged.
     */
    int activeTab = 0;
    /**
     * Sheets in write order. A sheet's part name and rId come from its sheetId, not from its
     * position in this list.
     */
    private List<Sheet> sheets = new ArrayList<>();
    private List<Font> fonts = new ArrayList<>();
    /**
     * Cell style formats (cellStyleXfs), referred to by an xf's xfId; separate from cellXfs, whose
     * ids cells, rows and columns use in their s attribute.
     */
    private List<CellFormat> styleXfs = new ArrayList<>();
    private List<CellFormat> cellXfs = new ArrayList<>();
    private List<NamedStyle> cellStyles = new ArrayList<>();
    /**
     * Differential formats, referred to by dxfId from table style elements.
     */
    private List<DifferentialFormat> dxfs = new ArrayList<>();
    private List<Fill> fills = new ArrayList<>();
    private List<Border> borders = new ArrayList<>();
    /**
     * Only formats that carry a format code end up here through reading or createNumFmt; a
     * built-in id referenced by an xf gets a detached NumFormat instead.
     */
    private List<NumFormat> numFormats = new ArrayList<>();
    /**
     * Lazily created by Row.getString and then reused for every number formatted from any sheet of
     * this workbook.
     */
    private DecimalFormat numberFormat = null;
    /**
     * defaultFont, noFill, defaultBorder and normalStyle are the entries at index 0 of their
     * lists; readPackage reassigns them from the file, or puts them back when the file has none.
     */
    private Font defaultFont;
    private Fill noFill;
    private Border defaultBorder;
    private CellFormat normalStyle;
    /**
     * Replaced wholesale when a sharedStrings part is read; SharedString cells hold Integer
     * indexes into whichever table is current.
     */
    private SharedStrings sharedStrings;

    /**
     * Builds the minimal style set a new workbook writes: font 0, fill 0 with pattern none, fill 1
     * with pattern lightGray, border 0, cell format 0, one cell style format and a Normal named
     * style pointing at it.
     */
    public Workbook() {
        // fonts is empty here, so the default font gets id 0; every create method takes its id
        // from the list size before adding, which keeps each id equal to the entry's position.
        fonts.add(defaultFont = new Font(fonts.size()));
        defaultFont.size = 10;
        defaultFont.color = new Color(Color.NamedColor.Black);
        defaultFont.name = "Arial";
        defaultFont.family = 2;
        defaultFont.scheme = "minor";
        // fills starts empty, so noFill gets id 0 and the lightGray fill made next gets id 1.
        noFill = createPatternFill(Fill.PatternType.none);
        createPatternFill(Fill.PatternType.lightGray);
        defaultBorder = createBorder();
        // Must run after defaultFont, noFill and defaultBorder are assigned, because
        // createDefaultStyle reads those fields; the result is cell format 0.
        normalStyle = createDefaultStyle();
        // Built directly instead of through createStyle so that it lands in styleXfs, not cellXfs;
        // its id 0 matches its position there.
        CellFormat styleXf = new CellFormat(0, defaultFont, noFill, defaultBorder);
        styleXfs.add(styleXf);
        NamedStyle normal = new NamedStyle();
        // Links the Normal named style to style format 0 by number, which is how
        // NamedStyle.writeXml writes it.
        normal.xfId = styleXf.id;
        normal.name = "Normal";
        normal.builtinId = 0;
        cellStyles.add(normal);
        sharedStrings = new SharedStrings();
    }

    /**
     * The caller passes the element's position among cellStyleXfs children, so the id matches the
     * list index.
     */
    private CellFormat addStyleXf(int id) {
        CellFormat format = new CellFormat(id);
        styleXfs.add(format);
        return format;
    }

    /**
     * Appends each color child to the colors object, which readColors creates before any of its
     * children are read.
     */
    private void readMruColorList(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        // Loop shape shared by every reader in this class: advance until an end tag, ignore text
        // and other events, and give each child start tag to a reader that leaves the parser on
        // that child's own end tag. Because every child is consumed whole, the END_TAG that stops
        // the loop is this element's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("color")) {
                colors.addMruColor(readColor(parser, name));
                continue;
            }
            // Unknown children are consumed whole, so nesting depth stays in step with the loop.
            skipElement(parser);
        }
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element such
     * as <v/> the next event is already the end tag, so "" is returned and the parser stays on
     * that end tag.
     */
    private String readTextContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text;
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            // Moves past the text to the end tag; nextTag throws if anything other than a tag
            // follows.
            parser.nextTag();
        } else {
            text = "";
        }
        return text;
    }

    /**
     * Reads the children of the given element, passing any mruColors child to readMruColorList and
     * skipping the rest.
     */
    private void readMruColors(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("mruColors")) {
                readMruColorList(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Reads the text of a simple element and then checks the parser stands on that element's end
     * tag; a mismatch, such as a child element inside, throws XmlPullParserException.
     */
    private String readStringValue(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String text = readTextContent(parser);
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return text;
    }

    /**
     * Each col element becomes a Column whose index is its position among the col children,
     * counting from 0; other children are skipped without advancing the index.
     */
    private void readCols(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("col")) {
                readColumn(parser, name, sheet, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Resolves an s attribute to a cell format. A missing s gives null, so no s is written back.
     * An id not in cellXfs yet, as when a worksheet entry precedes styles.xml in the zip, gets a
     * detached CellFormat carrying that id; it is not added to the list but still writes the same
     * s value.
     */
    private CellFormat readStyleRef(XmlPullParser parser) {
        int id = getIntAttribute(parser, "s", -1);
        if (id == -1) {
            return null;
        }
        for (CellFormat format : cellXfs) {
            if (format.id == id) {
                return format;
            }
        }
        return new CellFormat(id);
    }

    /**
     * The parser is expected to stand on the root start tag, as parseDrawing's require demands; id
     * is the number taken from the part name.
     */
    private void readDrawingPart(ZipInputStream stream, int id) throws IOException, XmlPullParserException {
        parseDrawing(XmlWriter.createParser(stream), id);
    }

    private void readStylesPart(ZipInputStream stream) throws IOException, XmlPullParserException {
        parseStyleSheet(XmlWriter.createParser(stream));
    }

    /**
     * Keeps the whole xdr:wsDr element as one raw element tree; Drawing.writeXml later writes its
     * attributes and children back.
     */
    private void parseDrawing(XmlPullParser parser, int id) throws IOException, XmlPullParserException {
        Drawing drawing = addDrawing();
        // Replaces the sequential id addDrawing assigned with the number from the part name, so
        // relationship targets such as ../drawings/drawing2.xml resolve through findDrawing.
        drawing.id = id;
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "xdr:wsDr");
        drawing.extraElements = new ArrayList<>();
        drawing.extraElements.add(XmlWriter.readElement(parser, parser.getName()));
    }

    /**
     * Dispatches the children of styles.xml in document order. References are resolved as they are
     * met, so an xf whose fontId names a font not yet read receives a detached placeholder with
     * that id instead of the listed font.
     */
    private void parseStyleSheet(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "styleSheet");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Every branch reads its element through its end tag before continue moves on to the
            // next sibling.
            switch (name) {
                case "numFmts":
                    readNumFmts(parser, name);
                    continue;
                case "colors":
                    readColors(parser, name);
                    continue;
                case "cellStyles":
                    readCellStyles(parser, name);
                    continue;
                case "cellStyleXfs":
                    readStyleXfs(parser, name);
                    continue;
                case "dxfs":
                    readDxfs(parser, name);
                    continue;
                case "borders":
                    readBorders(parser, name);
                    continue;
                case "fills":
                    readFills(parser, name);
                    continue;
                case "fonts":
                    readFonts(parser, name);
                    continue;
                case "tableStyles":
                    readTableStyles(parser, name);
                    continue;
                case "cellXfs":
                    readCellXfs(parser, name);
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
    }

    /**
     * Stores only the relationship id; the drawing itself is found later by getOrCreateDrawing
     * through the sheet's relationships.
     */
    private void readDrawingRef(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        sheet.drawingRelId = getStringAttribute(parser, "r:id", "");
        // The drawing element is expected to be empty, so nextTag goes straight to its end tag.
        parser.nextTag();
    }

    /**
     * The style is registered before its attributes are read. Absent attributes keep the field
     * defaults, name null and pivot and table -1, which keeps them off the written element.
     */
    private void readTableStyle(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        TableStyles.TableStyle style = new TableStyles.TableStyle();
        tableStyles.addStyle(style);
        style.name = getStringAttribute(parser, "name", style.name);
        style.pivot = getIntAttribute(parser, "pivot", style.pivot);
        style.table = getIntAttribute(parser, "table", style.table);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tableStyleElement")) {
                readTableStyleElement(parser, name, style);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The fill's id is its position among fill elements; it is added to fills before its content
     * is read.
     */
    private Fill readFill(XmlPullParser parser, String tag, int id) throws IOException, XmlPullParserException {
        return readFillContent(parser, tag, addFill(id));
    }

    /**
     * dxfId is resolved against the dxfs already read from styles.xml; an unknown id gives a
     * detached DifferentialFormat that still writes the same dxfId.
     */
    private void readTableStyleElement(XmlPullParser parser, String tag, TableStyles.TableStyle style) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        TableStyles.TableStyle.TableStyleElement element = new TableStyles.TableStyle.TableStyleElement();
        style.elements.add(element);
        element.dxf = findDxf(parser, "dxfId");
        element.size = getIntAttribute(parser, "size", element.size);
        element.type = getStringAttribute(parser, "type", element.type);
        parser.nextTag();
    }

    /**
     * Fills the given Fill from its patternFill or gradientFill child. Used both for entries of
     * the fills list and for detached fills inside a dxf.
     */
    private Fill readFillContent(XmlPullParser parser, String tag, Fill fill) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("patternFill")) {
                if (!name.equals("gradientFill")) {
                    skipElement(parser);
                    continue;
                }
                fill.gradientFill = readGradientFill(parser, name);
                continue;
            }
            // A fill holding both children keeps both, and Fill.writeXml then writes only the
            // pattern fill.
            fill.patternFill = readPatternFill(parser, name);
        }
        return fill;
    }

    /**
     * A tableStyles element replaces any earlier TableStyles object rather than adding to it.
     */
    private void readTableStyles(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        tableStyles = new TableStyles();
        tableStyles.defaultPivotStyle = getStringAttribute(parser, "defaultPivotStyle", tableStyles.defaultPivotStyle);
        tableStyles.defaultTableStyle = getStringAttribute(parser, "defaultTableStyle", tableStyles.defaultTableStyle);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tableStyle")) {
                readTableStyle(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Same lookup rule as the other find methods: a missing or unparsable attribute gives null, a
     * listed id gives the listed Fill, and any other id gives a new Fill with that id that is not
     * added to fills.
     */
    private Fill findFill(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (Fill fill : fills) {
            if (fill.id == id) {
                return fill;
            }
        }
        return new Fill(id);
    }

    /**
     * Reads a t element into a TextElement and remembers xml:space="preserve", so
     * TextElement.writeXml puts the same attribute back on the written text.
     */
    private TextElement readTextRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        TextElement text = new TextElement();
        if (getStringAttribute(parser, "xml:space", "").equals("preserve")) {
            text.preserveSpace = true;
        }
        text.text = readTextContent(parser);
        // Throws XmlPullParserException if the t element contains a child element rather than
        // plain text, since readTextContent then leaves the parser on that child's start tag.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return text;
    }

    /**
     * Closes while letting no Throwable escape, so a failing close in a finally block cannot
     * replace the exception already in flight; null is ignored.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * index counts only fill elements, so each fill's id equals its position in the fills list as
     * it is written back.
     */
    private void readFills(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("fill")) {
                readFill(parser, name, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The parser is expected to start on the workbook start tag.
     */
    private void readWorkbookPart(ZipInputStream stream) throws IOException, XmlPullParserException {
        parseWorkbook(XmlWriter.createParser(stream));
    }

    /**
     * Returns the attribute as a float, or the default when it is absent, empty or not a number;
     * "0.75" gives 0.75 and "abc" gives the default.
     */
    private float getFloatAttribute(XmlPullParser parser, String attribute, float defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value != null && value.length() > 0) {
            try {
                return Float.parseFloat(value);
            } catch (Throwable e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The font's id is its position among font elements; it is added to fonts before its
     * properties are read.
     */
    private Font readFont(XmlPullParser parser, String tag, int id) throws IOException, XmlPullParserException {
        return readFontProperties(parser, tag, addFont(id));
    }

    /**
     * Only the sheets element of workbook.xml is used; bookViews and everything else are skipped
     * and regenerated on write.
     */
    private void parseWorkbook(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "workbook");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("sheets")) {
                skipElement(parser);
                continue;
            }
            readSheets(parser, name);
        }
    }

    /**
     * Parses an int attribute, using the default when it is absent, empty or unparsable. A value
     * with a dot is read as a float and truncated toward zero, so "2.9" gives 2 and "-1.5" gives
     * -1, while "abc" gives the default.
     */
    private int getIntAttribute(XmlPullParser parser, String attribute, int defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value != null && value.length() > 0) {
            try {
                if (value.contains(".")) {
                    return (int) Float.parseFloat(value);
                }
                return Integer.parseInt(value);
            } catch (Throwable e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Most font children are empty elements with a val attribute; after reading it, break leads to
     * nextTag, which moves onto that child's end tag. color and unknown children use continue
     * instead, because readColor and skipElement already leave the parser on the end tag.
     */
    private Font readFontProperties(XmlPullParser parser, String tag, Font font) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "vertAlign":
                    font.vertAlign = getStringAttribute(parser, "val", "");
                    break;
                case "extend":
                    // An element without val counts as on, so <b/> sets bold while <b val="0"/>
                    // clears it; the same holds for every boolean child here.
                    font.extend = getBooleanAttribute(parser, "val", true);
                    break;
                case "family":
                    font.family = getIntAttribute(parser, "val", font.family);
                    break;
                case "outline":
                    font.outline = getBooleanAttribute(parser, "val", true);
                    break;
                case "scheme":
                    font.scheme = getStringAttribute(parser, "val", font.scheme);
                    break;
                case "shadow":
                    font.shadow = getBooleanAttribute(parser, "val", true);
                    break;
                case "strike":
                    font.strike = getBooleanAttribute(parser, "val", true);
                    break;
                case "condense":
                    font.condense = getBooleanAttribute(parser, "val", true);
                    break;
                case "b":
                    font.bold = getBooleanAttribute(parser, "val", true);
                    break;
                case "i":
                    font.italic = getBooleanAttribute(parser, "val", true);
                    break;
                case "u":
                    font.underline = getBooleanAttribute(parser, "val", true);
                    break;
                case "sz":
                    // Sizes are held as int, so a fractional sz such as 10.5 becomes 10 through
                    // getIntAttribute's float branch.
                    font.size = getIntAttribute(parser, "val", font.size);
                    break;
                case "name":
                    font.name = getStringAttribute(parser, "val", "");
                    break;
                case "color":
                    font.color = readColor(parser, name);
                    continue;
                case "charset":
                    font.charset = getIntAttribute(parser, "val", font.charset);
                    break;
                default:
                    skipElement(parser);
                    continue;
            }
            // Moves from the empty child's start tag to its end tag; without it the loop's next()
            // would return that child's end tag and end the font early.
            parser.nextTag();
        }
        return font;
    }

    /**
     * Records one sheet's sheetId and name, and renames any sheet already parsed with that
     * sheetId. That covers worksheet parts stored before workbook.xml in the zip; parseWorksheet
     * covers the opposite order.
     */
    private void readSheetEntry(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        SheetEntry entry = new SheetEntry();
        entry.sheetId = getIntAttribute(parser, "sheetId", entry.sheetId);
        entry.name = getStringAttribute(parser, "name", entry.name);
        sheetEntries.add(entry);
        for (Sheet sheet : sheets) {
            if (sheet.sheetId == entry.sheetId) {
                sheet.name = entry.name;
            }
        }
        parser.nextTag();
    }

    /**
     * Unlike the numeric readers, an empty attribute comes back as "" instead of the default; only
     * a missing one gives the default.
     */
    private String getStringAttribute(XmlPullParser parser, String attribute, String defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * A missing fontId gives null; a fontId not in fonts gives a detached Font with that id, so
     * the same id is written back.
     */
    private Font findFont(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (Font font : fonts) {
            if (font.id == id) {
                return font;
            }
        }
        return new Font(id);
    }

    /**
     * Starts a fresh entry list each time a sheets element is read, so only the last sheets
     * element counts.
     */
    private void readSheets(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        sheetEntries = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("sheet")) {
                readSheetEntry(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Only "1" and "true" count as true; "0", "false", "TRUE" or any other present value gives
     * false, and the default applies only when the attribute is absent.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String attribute, boolean defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value != null) {
            return parseBoolean(value);
        }
        return defaultValue;
    }

    /**
     * index counts only font elements, so each font's id equals its position in fonts.
     */
    private void readFonts(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("font")) {
                readFont(parser, name, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * sheetId is the number from the part name, for example 3 for xl/worksheets/sheet3.xml; it
     * becomes the new Sheet's sheetId and so decides its part name when written back.
     */
    private void readSheetPart(ZipInputStream stream, int sheetId) throws IOException, XmlPullParserException {
        parseWorksheet(XmlWriter.createParser(stream), sheetId);
    }

    /**
     * Copies the rest of the current zip entry into memory. ZipInputStream.read returns -1 at the
     * end of the entry, which stops the loop. Only the buffer is closed, so the zip stream stays
     * open for the next entry; any exception is dropped and null is returned.
     */
    private static byte[] readAllBytes(ZipInputStream stream) {
        ByteArrayOutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            output = new ByteArrayOutputStream();
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    return output.toByteArray();
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            ignoreException(e);
            return null;
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * Parts of a differential format are built as detached objects with id -1 and are not added to
     * the workbook lists, since DifferentialFormat.writeXml writes them inline inside the dxf
     * element.
     */
    private void readDxfProperties(XmlPullParser parser, String tag, DifferentialFormat dxf) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "protection":
                    dxf.protection = readProtection(parser, name);
                    continue;
                case "border":
                    dxf.border = readBorderInto(parser, name, new Border(-1));
                    continue;
                case "numFmt":
                    // A numFmt inside a dxf gets its own NumFormat instead of going through
                    // addNumFmt, so numFormats is left unchanged.
                    dxf.numFormat = readNumFmt(parser, name, new NumFormat());
                    continue;
                case "fill":
                    dxf.fill = readFillContent(parser, name, new Fill(-1));
                    continue;
                case "font":
                    dxf.font = readFontProperties(parser, name, new Font(-1));
                    continue;
                case "alignment":
                    dxf.alignment = readAlignment(parser, name);
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
    }

    /**
     * A new sheet is appended for each worksheet part, with no check for an existing sheet of that
     * id. The name comes from sheetEntries when workbook.xml was read first; otherwise it stays
     * "Sheet" plus the id until readSheetEntry renames it.
     */
    private void parseWorksheet(XmlPullParser parser, int sheetId) throws IOException, XmlPullParserException {
        Sheet sheet = addSheetWithId(sheetId);
        List<SheetEntry> entries = sheetEntries;
        if (entries != null) {
            for (SheetEntry entry : entries) {
                if (entry.sheetId == sheetId) {
                    sheet.name = entry.name;
                }
            }
        }
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "worksheet");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Elements handled by name are rebuilt from the model on write; each handler reads
            // through the element's end tag.
            switch (name) {
                case "sheetViews":
                    readSheetViews(parser, name, sheet);
                    continue;
                case "sheetFormatPr":
                    readSheetFormat(parser, name, sheet.sheetFormat);
                    continue;
                case "mergeCells":
                    readMergeCells(parser, name, sheet);
                    continue;
                case "printOptions":
                    // printOptions and pageSetup objects are created only when the element is
                    // present, so a sheet without them writes neither.
                    sheet.printOptions = new PrintOptions();
                    readPrintOptions(parser, name, sheet.printOptions);
                    continue;
                case "pageMargins":
                    // pageMargins updates the sheet's existing object, so absent attributes keep
                    // its built-in defaults.
                    readPageMargins(parser, name, sheet.pageMargins);
                    continue;
                case "cols":
                    readCols(parser, name, sheet);
                    continue;
                case "pageSetup":
                    sheet.pageSetup = new PageSetup();
                    readPageSetup(parser, name, sheet.pageSetup);
                    continue;
                case "sheetData":
                    readSheetData(parser, name, sheet);
                    continue;
                case "hyperlinks":
                    readHyperlinks(parser, name, sheet);
                    continue;
                case "drawing":
                    readDrawingRef(parser, name, sheet);
                    continue;
                default:
                    // Unknown parts are kept as raw elements and written back unchanged.
                    if (sheet.extraElements == null) {
                        sheet.extraElements = new ArrayList<>();
                    }
                    sheet.extraElements.add(XmlWriter.readElement(parser, name));
                    continue;
            }
        }
    }

    // Accepts the ISO 8601 date forms: calendar, ordinal and week dates, with optional time.
    private static Date parseDate(String value) {
        // Defaults for missing parts: time 00:00:00 and day 1. Year 0 and month 0 remain when
        // nothing is parsed, as for null or empty input.
        int year = 0;
        int month = 0;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (value != null && value.length() > 0) {
            try {
                // Splits off an optional time after T; the date is always parts[0], whatever the
                // time holds.
                String[] parts = value.split("T");
                if (parts.length > 1) {
                    // Z is removed and the numbers are used as they stand: "12:30:45Z" gives hour
                    // 12, minute 30 and second 45.
                    String time = parts[1].replace("Z", "");
                    String[] timeParts = time.split(":");
                    if (timeParts.length > 1) {
                        hour = Integer.parseInt(timeParts[0]);
                        minute = Integer.parseInt(timeParts[1]);
                        if (timeParts.length > 2) {
                            second = Integer.parseInt(timeParts[2]);
                        }
                    } else {
                        // Compact time without colons: "1230" gives hour 12 and minute 30, and
                        // "123045" also gives second 45.
                        hour = Integer.parseInt(time.substring(0, 2));
                        if (time.length() >= 4) {
                            minute = Integer.parseInt(time.substring(2, 4));
                            if (time.length() >= 6) {
                                second = Integer.parseInt(time.substring(4, 6));
                            }
                        }
                    }
                }
                String date = parts[0];
                // A value starting with "--" has no year, so 0000 is put in front; "--MM-DD" is
                // then read as a dashed calendar date and "--MMDD" through the compact branch,
                // both with year 0.
                if (date.startsWith("--")) {
                    String rest = date.substring(2);
                    if (rest.contains("-")) {
                        date = "0000-" + rest;
                    } else {
                        date = "0000" + rest;
                    }
                }
                // Week dates, in the dashed form YYYY-Www-D or the compact YYYYWwwD, are
                // recognised by their W.
                if (date.contains("W")) {
                    String[] dateParts = date.split("-");
                    int week = 0;
                    int dayOfWeek = 0;
                    if (dateParts.length > 1) {
                        year = Integer.parseInt(dateParts[0]);
                        // substring(1) drops the W, so "W05" gives week 5.
                        week = Integer.parseInt(dateParts[1].substring(1));
                        if (dateParts.length > 2) {
                            dayOfWeek = Integer.parseInt(dateParts[2]);
                        }
                    } else {
                        year = Integer.parseInt(date.substring(0, 4));
                        if (date.length() >= 6) {
                            // Compact form: characters 5 and 6 hold the week after the W at index
                            // 4, and character 7 holds the day.
                            week = Integer.parseInt(date.substring(5, 7));
                            if (date.length() >= 8) {
                                dayOfWeek = Integer.parseInt(date.substring(7, 8));
                            }
                        }
                    }
                    // Calendar.getInstance uses the default time zone and locale, whose week rules
                    // decide which days belong to a given WEEK_OF_YEAR.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, 0, 1, 0, 0, 0);
                    // A missing day defaults to 5, which is Calendar.THURSDAY; a given digit is
                    // passed to Calendar as it stands, and there 1 is SUNDAY.
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek == 0 ? 5 : dayOfWeek);
                    calendar.set(Calendar.WEEK_OF_YEAR, week);
                    // Reading the fields back makes the lenient Calendar resolve week and weekday
                    // into year, month and day, which may lie in the year before or after the one
                    // given.
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH) + 1;
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    String[] dateParts = date.split("-");
                    if (dateParts.length == 2) {
                        year = Integer.parseInt(dateParts[0]);
                        // A three-digit second part is a day of the year: "YYYY-032" adds 31 days
                        // to the first of January, giving month 2, day 1.
                        if (dateParts[1].length() == 3) {
                            int dayOfYear = Integer.parseInt(dateParts[1]);
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, 0, 1, 0, 0, 0);
                            calendar.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                            month = calendar.get(Calendar.MONTH) + 1;
                            day = calendar.get(Calendar.DAY_OF_MONTH);
                        } else {
                            // Otherwise the form is YYYY-MM, with the day left at 1.
                            month = Integer.parseInt(dateParts[1]);
                            day = 1;
                        }
                    } else if (dateParts.length > 2) {
                        // Full YYYY-MM-DD; any further dash-separated parts are ignored.
                        year = Integer.parseInt(dateParts[0]);
                        month = Integer.parseInt(dateParts[1]);
                        day = Integer.parseInt(dateParts[2]);
                    } else if (date.length() == 6) {
                        year = Integer.parseInt(date.substring(0, 2));
                        if (year >= 70) {
                            year += 1900;
                        } else {
                            year += 2000;
                        }
                        month = Integer.parseInt(date.substring(2, 4));
                        day = Integer.parseInt(date.substring(4, 6));
                    } else if (date.length() == 7) {
                        year = Integer.parseInt(date.substring(0, 4));
                        int dayOfYear = Integer.parseInt(date.substring(4, 7));
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, 0, 1, 0, 0, 0);
                        calendar.add(Calendar.DAY_OF_YEAR, dayOfYear - 1);
                        month = calendar.get(Calendar.MONTH) + 1;
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                    } else {
                        year = Integer.parseInt(date.substring(0, 4));
                        if (date.length() >= 6) {
                            month = Integer.parseInt(date.substring(4, 6));
                            if (date.length() >= 8) {
                                day = Integer.parseInt(date.substring(6, 8));
                            } else {
                                day = 1;
                            }
                        } else {
                            day = 1;
                            month = 0;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure keeps whatever fields were already set and resets only the day
                // to 1, so a malformed string still yields a Date instead of an exception.
                ignoreException(e);
                day = 1;
            }
        }
        // The deprecated Date constructor counts years from 1900 and months from 0 and works
        // leniently in the default time zone, so month 0 becomes December of the year before;
        // month 3, day 5 becomes month index 2, day 5.
        return new Date(year - 1900, month - 1, day, hour, minute, second);
    }

    /**
     * A missing attribute gives null; an id not in dxfs gives a detached DifferentialFormat with
     * that id.
     */
    private DifferentialFormat findDxf(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (DifferentialFormat dxf : dxfs) {
            if (dxf.id == id) {
                return dxf;
            }
        }
        return new DifferentialFormat(id);
    }

    /**
     * Formats to minute precision with a literal Z in the pattern; the fields come from the
     * default time zone, and seconds parsed by parseDate are not written.
     */
    private static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(date);
    }

    /**
     * index counts only dxf elements, so each dxf's id equals its position in dxfs, the number
     * dxfId attributes use.
     */
    private void readDxfs(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("dxf")) {
                readDxfProperties(parser, name, addDxf(index));
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Looks up by the number from the part name, not by list position; returns null when no
     * drawing with that id exists.
     */
    private Drawing findDrawing(int id) {
        for (Drawing drawing : drawings) {
            if (drawing.id == id) {
                return drawing;
            }
        }
        return null;
    }

    /**
     * A missing xfId gives null, so the xf writes no xfId; an unknown id gives a detached
     * CellFormat with that id.
     */
    private CellFormat findStyleXf(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (CellFormat format : styleXfs) {
            if (format.id == id) {
                return format;
            }
        }
        return new CellFormat(id);
    }

    /**
     * Escapes only & and <, which is enough for element text. & must be replaced first, or the &
     * in the &lt; just added would be escaped again: "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * index counts only xf elements, so each style format's id equals its position in styleXfs.
     */
    private void readStyleXfs(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("xf")) {
                readXf(parser, name, addStyleXf(index));
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on its matching
     * end tag. depth starts at 1 for the start tag already read, rises on each nested start tag
     * and falls on each end tag; for <a><b/></a> it runs 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Called on anything other than a start tag it throws IllegalStateException instead of
            // skipping an unknown amount.
            throw new IllegalStateException();
        }
        parser.getName();
        int depth = 1;
        while (depth != 0) {
            int next = parser.next();
            if (next != XmlPullParser.START_TAG) {
                if (next != XmlPullParser.END_TAG) {
                    if (next != XmlPullParser.TEXT) {
                        continue;
                    }
                    parser.getText();
                    continue;
                }
                depth--;
                parser.getName();
                continue;
            }
            depth++;
            parser.getName();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                parser.getAttributeName(i);
                parser.getAttributeValue(i);
            }
        }
    }

    /**
     * Every attribute of the formula is kept, and unset ints stay at -1 so they are left out on
     * write. The text is escaped as read, because FormulaInfo writes it back raw.
     */
    private Sheet.Cell.FormulaInfo readFormula(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        // Starts with empty text; readTextContent below replaces it and gives "" for an empty f
        // element.
        Sheet.Cell.FormulaInfo formula = new Sheet.Cell.FormulaInfo("");
        formula.aca = getIntAttribute(parser, "aca", formula.aca);
        formula.bx = getIntAttribute(parser, "bx", formula.bx);
        formula.ca = getIntAttribute(parser, "ca", formula.ca);
        formula.del1 = getIntAttribute(parser, "del1", formula.del1);
        formula.del2 = getIntAttribute(parser, "del2", formula.del2);
        formula.dt2D = getIntAttribute(parser, "dt2D", formula.dt2D);
        formula.r1 = getStringAttribute(parser, "r1", formula.r1);
        formula.r2 = getStringAttribute(parser, "r2", formula.r2);
        formula.ref = getStringAttribute(parser, "ref", formula.ref);
        formula.si = getIntAttribute(parser, "si", formula.si);
        formula.t = getStringAttribute(parser, "t", formula.t);
        // The extra replacements cover >, ' and " that escapeXml leaves alone. After
        // readTextContent the parser stands on the f end tag, so readCell's loop moves on to the v
        // sibling.
        formula.text = escapeXml(readTextContent(parser)).replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
        return formula;
    }

    // Extracts the number between prefix and suffix, e.g. "xl/worksheets/sheet3.xml" -> 3.
    private static int parseSheetIndex(String name, String prefix, String suffix) {
        // A null or empty name, or one where the suffix is missing or at position 0, gives -1.
        // Text between prefix and suffix that is not a number makes Integer.parseInt throw
        // NumberFormatException, which ends the whole read.
        if (!isNullOrEmpty(name)) {
            int end = name.indexOf(suffix);
            if (end > 0) {
                return Integer.parseInt(name.substring(prefix.length(), end));
            }
        }
        return -1;
    }

    /**
     * Geometry attributes keep their zero defaults when absent, a missing type is stored as "",
     * and stop children are appended in document order.
     */
    private Fill.GradientFill readGradientFill(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Fill.GradientFill gradient = new Fill.GradientFill();
        gradient.top = getFloatAttribute(parser, "top", gradient.top);
        gradient.bottom = getFloatAttribute(parser, "bottom", gradient.bottom);
        gradient.left = getFloatAttribute(parser, "left", gradient.left);
        gradient.right = getFloatAttribute(parser, "right", gradient.right);
        gradient.degree = getIntAttribute(parser, "degree", gradient.degree);
        gradient.type = getStringAttribute(parser, "type", "");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("stop")) {
                gradient.addStop(readGradientStop(parser, name));
                continue;
            }
            skipElement(parser);
        }
        return gradient;
    }

    /**
     * A hyperlink without ref is dropped. The r:id is kept as read; it points into the sheet's
     * relationship part, which readPackage attaches separately.
     */
    private void readHyperlink(XmlPullParser parser, String tag, Sheet sheet, int index) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String relId = getStringAttribute(parser, "r:id", "");
        String ref = getStringAttribute(parser, "ref", "");
        if (!ref.equals("")) {
            sheet.addHyperlink(new Sheet.Hyperlink(relId, ref));
        }
        parser.nextTag();
    }

    /**
     * Reads each hyperlink child into the sheet's hyperlink list in document order.
     */
    private void readHyperlinks(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("hyperlink")) {
                readHyperlink(parser, name, sheet, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * A mergeCell with an empty or missing ref is skipped, so no empty range is written back.
     */
    private void readMergeCell(XmlPullParser parser, String tag, Sheet sheet, int index) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String ref = getStringAttribute(parser, "ref", "");
        if (!ref.equals("")) {
            sheet.addMergedRange(new Sheet.MergedRange(ref));
        }
        parser.nextTag();
    }

    private void readMergeCells(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("mergeCell")) {
                readMergeCell(parser, name, sheet, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Fills the given NumFormat in place and returns it; absent attributes keep its current id and
     * formatCode.
     */
    private NumFormat readNumFmt(XmlPullParser parser, String tag, NumFormat format) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        format.id = getIntAttribute(parser, "numFmtId", format.id);
        format.formatCode = getStringAttribute(parser, "formatCode", format.formatCode);
        parser.nextTag();
        return format;
    }

    /**
     * A repeated numFmtId does not add a second entry: the later formatCode replaces the earlier
     * one, keeping ids unique in numFormats.
     */
    private void addNumFmt(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        NumFormat format = new NumFormat();
        readNumFmt(parser, tag, format);
        for (NumFormat existing : numFormats) {
            if (existing.id == format.id) {
                existing.formatCode = format.formatCode;
                return;
            }
        }
        numFormats.add(format);
    }

    /**
     * Does nothing with the exception; callers use it where a failure is dropped and a fallback
     * value follows.
     */
    private static void ignoreException(Exception e) {
    }

    /**
     * Built-in number formats are not listed in numFmts, so an id such as 14 gives a detached
     * NumFormat without a format code; the xf still writes numFmtId 14.
     */
    private NumFormat findNumFmt(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (NumFormat format : numFormats) {
            if (format.id == id) {
                return format;
            }
        }
        return new NumFormat(id);
    }

    /**
     * Exact, case-sensitive match: "1" and "true" give true, everything else false.
     */
    private static boolean parseBoolean(String value) {
        return value.equals("1") || value.equals("true");
    }

    /**
     * Reads each numFmt child through addNumFmt, which merges entries that share an id.
     */
    private void readNumFmts(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("numFmt")) {
                addNumFmt(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    private static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Updates the sheet's existing PageMargins, so missing attributes keep its defaults.
     */
    private void readPageMargins(XmlPullParser parser, String tag, PageMargins margins) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        margins.top = getFloatAttribute(parser, "top", margins.top);
        margins.bottom = getFloatAttribute(parser, "bottom", margins.bottom);
        margins.left = getFloatAttribute(parser, "left", margins.left);
        margins.right = getFloatAttribute(parser, "right", margins.right);
        margins.header = getFloatAttribute(parser, "header", margins.header);
        margins.footer = getFloatAttribute(parser, "footer", margins.footer);
        parser.nextTag();
    }

    /**
     * Updates the object in place; absent attributes keep their defaults, and those still at -1 or
     * null stay off the written element.
     */
    private void readPageSetup(XmlPullParser parser, String tag, PageSetup pageSetup) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        pageSetup.blackAndWhite = getIntAttribute(parser, "blackAndWhite", pageSetup.blackAndWhite);
        pageSetup.cellComments = getStringAttribute(parser, "cellComments", pageSetup.cellComments);
        pageSetup.copies = getIntAttribute(parser, "copies", pageSetup.copies);
        pageSetup.draft = getIntAttribute(parser, "draft", pageSetup.draft);
        pageSetup.errors = getStringAttribute(parser, "errors", pageSetup.errors);
        pageSetup.firstPageNumber = getIntAttribute(parser, "firstPageNumber", pageSetup.firstPageNumber);
        pageSetup.useFirstPageNumber = getIntAttribute(parser, "useFirstPageNumber", pageSetup.useFirstPageNumber);
        pageSetup.fitToHeight = getIntAttribute(parser, "fitToHeight", pageSetup.fitToHeight);
        pageSetup.fitToWidth = getIntAttribute(parser, "fitToWidth", pageSetup.fitToWidth);
        pageSetup.horizontalDpi = getIntAttribute(parser, "horizontalDpi", pageSetup.horizontalDpi);
        pageSetup.verticalDpi = getIntAttribute(parser, "verticalDpi", pageSetup.verticalDpi);
        String orientation = getStringAttribute(parser, "orientation", "");
        // An unknown or missing orientation keeps the current value, portrait for a new PageSetup.
        switch (orientation) {
            case "portrait":
                pageSetup.orientation = PageSetup.PageOrientation.portrait;
                break;
            case "landscape":
                pageSetup.orientation = PageSetup.PageOrientation.landscape;
                break;
            case "default":
                pageSetup.orientation = PageSetup.PageOrientation.Default;
                break;
            default:
                break;
        }
        pageSetup.pageOrder = getStringAttribute(parser, "pageOrder", pageSetup.pageOrder);
        pageSetup.paperSize = getIntAttribute(parser, "paperSize", pageSetup.paperSize);
        pageSetup.scale = getIntAttribute(parser, "scale", pageSetup.scale);
        pageSetup.usePrinterDefaults = getIntAttribute(parser, "usePrinterDefaults", pageSetup.usePrinterDefaults);
        parser.nextTag();
    }

    /**
     * Updates the given pane; absent attributes keep null or 0 and are not written back.
     */
    private void readPane(XmlPullParser parser, String tag, SheetViews.SheetView.Pane pane) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        pane.activePane = getStringAttribute(parser, "activePane", pane.activePane);
        pane.state = getStringAttribute(parser, "state", pane.state);
        pane.topLeftCell = getStringAttribute(parser, "topLeftCell", pane.topLeftCell);
        pane.xSplit = getFloatAttribute(parser, "xSplit", pane.xSplit);
        pane.ySplit = getFloatAttribute(parser, "ySplit", pane.ySplit);
        parser.nextTag();
    }

    /**
     * Reads every part of the zip in stored order. Style lists are cleared first, but sheets are
     * not, so parsed sheets are appended to any already present. References between parts are
     * resolved by name or id as each part is met, so a relationship part is attached only to a
     * sheet or drawing read before it.
     */
    private boolean readPackage(FileInputStream input) throws IOException, XmlPullParserException {
        ZipInputStream zip = null;
        try {
            // The constructor's default entries are removed along with the rest; after the loop
            // they are put back only into lists the file leaves empty.
            fonts.clear();
            fills.clear();
            cellXfs.clear();
            styleXfs.clear();
            numFormats.clear();
            cellStyles.clear();
            dxfs.clear();
            borders.clear();
            // drawings and media are null until first used, so only lists that exist are cleared.
            if (drawings != null) {
                drawings.clear();
            }
            if (media != null) {
                media.clear();
            }
            zip = new ZipInputStream(input);
            while (true) {
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    break;
                }
                String name = entry.getName();
                // Worksheet parts: the number in the name becomes the sheetId, and a name giving
                // -1 is skipped.
                if (name.startsWith("xl/worksheets/sheet")) {
                    int index = parseSheetIndex(name, "xl/worksheets/sheet", ".xml");
                    if (index >= 0) {
                        readSheetPart(zip, index);
                    }
                    continue;
                }
                if (name.equals("xl/sharedStrings.xml")) {
                    readSharedStringsPart(zip);
                    continue;
                }
                if (name.equals("xl/styles.xml")) {
                    readStylesPart(zip);
                    continue;
                }
                if (name.equals("xl/workbook.xml")) {
                    readWorkbookPart(zip);
                    continue;
                }
                // Each media file is kept as raw bytes under its file name, so writePackage can
                // put it back at the same path.
                if (name.startsWith("xl/media/")) {
                    if (media == null) {
                        media = new ArrayList<>();
                    }
                    // Ids run 1, 2, 3 in the order media entries are met.
                    Media item = new Media(media.size() + 1);
                    item.name = name.substring("xl/media/".length());
                    // null when reading the entry failed; getBytes then hands back that null.
                    item.bytes = readAllBytes(zip);
                    media.add(item);
                    continue;
                }
                // Drawing parts: the number in the name becomes the drawing's id, which
                // relationship targets are matched against later.
                if (name.startsWith("xl/drawings/drawing")) {
                    int index = parseSheetIndex(name, "xl/drawings/drawing", ".xml");
                    if (index >= 0) {
                        readDrawingPart(zip, index);
                    }
                    continue;
                }
                List<Relationship> relationships;
                // Drawing relationship parts are attached to the drawing whose id equals the
                // number in their name, and skipped when there is no such drawing.
                if (name.startsWith("xl/drawings/_rels/drawing")) {
                    int index = parseSheetIndex(name, "xl/drawings/_rels/drawing", ".xml.rels");
                    if (index < 0) {
                        continue;
                    }
                    Drawing drawing = findDrawing(index);
                    if (drawing == null) {
                        continue;
                    }
                    if (drawing.relationships == null) {
                        drawing.relationships = new ArrayList<>();
                    }
                    relationships = drawing.relationships;
                } else {
                    // Any other entry, including docProps and the package relationship parts, is
                    // skipped; writePackage regenerates those.
                    if (!name.startsWith("xl/worksheets/_rels/sheet")) {
                        continue;
                    }
                    int index = parseSheetIndex(name, "xl/worksheets/_rels/sheet", ".xml.rels");
                    if (index < 0) {
                        continue;
                    }
                    // A relationship part for a sheet not read yet is skipped.
                    Sheet sheet = findSheet(index);
                    if (sheet == null) {
                        continue;
                    }
                    if (sheet.relationships == null) {
                        sheet.relationships = new ArrayList<>();
                    }
                    relationships = sheet.relationships;
                }
                // New relationships are appended to the list already held by the sheet or drawing.
                readRelationshipsPart(zip, relationships);
            }
        } finally {
            // Closing the zip stream also closes the FileInputStream it wraps, so the callers'
            // later close of that stream has nothing left to do.
            closeQuietly(zip);
        }
        // Restores index 0 of each core list: when the file had none, the constructor's object
        // goes back in; otherwise the file's first entry becomes the default that
        // createDefaultStyle and the other create methods use.
        if (fonts.size() == 0) {
            fonts.add(defaultFont);
        } else {
            defaultFont = fonts.get(0);
        }
        if (fills.size() == 0) {
            fills.add(noFill);
        } else {
            noFill = fills.get(0);
        }
        if (borders.size() == 0) {
            borders.add(defaultBorder);
        } else {
            defaultBorder = borders.get(0);
        }
        if (cellXfs.size() == 0) {
            cellXfs.add(normalStyle);
        } else {
            normalStyle = cellXfs.get(0);
        }
        // Counts all sheets, including any that were in the workbook before this read.
        return getSheetCount() > 0;
    }

    /**
     * patternType stays null when absent; fgColor and bgColor are read through readColor, which
     * leaves the parser on each color's end tag.
     */
    private Fill.PatternFill readPatternFill(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Fill.PatternFill pattern = new Fill.PatternFill();
        pattern.type = getStringAttribute(parser, "patternType", pattern.type);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("fgColor")) {
                if (!name.equals("bgColor")) {
                    skipElement(parser);
                    continue;
                }
                pattern.bgColor = readColor(parser, name);
                continue;
            }
            pattern.fgColor = readColor(parser, name);
        }
        return pattern;
    }

    /**
     * Builds PhoneticProps from the children of the given element and ends by checking that the
     * parser stands on that element's end tag.
     */
    private PhoneticProps readPhoneticProps(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticProps props = new PhoneticProps();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "fontId":
                    props.font = findFont(parser, name);
                    continue;
                case "type":
                    props.type = getStringAttribute(parser, name, "");
                    continue;
                case "alignment":
                    props.alignment = getStringAttribute(parser, name, "");
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
        // Throws XmlPullParserException if the loop did not stop on this element's own end tag.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return props;
    }

    /**
     * horizontal and vertical default to Automatic when absent or unknown, and an absent
     * readingOrder gives null, so none of them is written back unless the file had it.
     */
    private Alignment readAlignment(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Alignment alignment = new Alignment();
        alignment.horizontal = parseHorizontal(parser, "horizontal");
        alignment.vertical = parseVertical(parser, "vertical");
        alignment.readingOrder = parseReadingOrder(parser, "readingOrder");
        alignment.indent = getIntAttribute(parser, "indent", alignment.indent);
        alignment.relativeIndent = getIntAttribute(parser, "relativeIndent", alignment.relativeIndent);
        alignment.shrinkToFit = getIntAttribute(parser, "shrinkToFit", alignment.shrinkToFit);
        alignment.wrapText = getIntAttribute(parser, "wrapText", alignment.wrapText);
        alignment.textRotation = getIntAttribute(parser, "textRotation", alignment.textRotation);
        alignment.justifyLastLine = getIntAttribute(parser, "justifyLastLine", alignment.justifyLastLine);
        // alignment is an empty element; nextTag moves to its end tag so the caller's loop resumes
        // on the next sibling.
        parser.nextTag();
        return alignment;
    }

    /**
     * Builds a PhoneticRun from the children of the given element and confirms the parser ends on
     * that element's end tag.
     */
    private PhoneticRun readPhoneticRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        PhoneticRun run = new PhoneticRun();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "t":
                    run.text = readTextRun(parser, name);
                    continue;
                case "eb":
                    run.endBase = getIntAttribute(parser, name, 0);
                    continue;
                case "sb":
                    run.startBase = getIntAttribute(parser, name, 0);
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return run;
    }

    /**
     * Maps the attribute by exact, case-sensitive name; absent or unknown values give Automatic,
     * which Alignment.writeXml leaves out.
     */
    private Alignment.HorizontalAlignment parseHorizontal(XmlPullParser parser, String attribute) {
        String value = getStringAttribute(parser, attribute, "");
        switch (value) {
            case "center":
                return Alignment.HorizontalAlignment.Center;
            case "centerContinuous":
                return Alignment.HorizontalAlignment.CenterContinuous;
            case "justify":
                return Alignment.HorizontalAlignment.Justify;
            case "general":
                return Alignment.HorizontalAlignment.General;
            case "fill":
                return Alignment.HorizontalAlignment.Fill;
            case "left":
                return Alignment.HorizontalAlignment.Left;
            case "right":
                return Alignment.HorizontalAlignment.Right;
            case "distributed":
                return Alignment.HorizontalAlignment.Distributed;
            default:
                return Alignment.HorizontalAlignment.Automatic;
        }
    }

    /**
     * Updates the given options in place; attributes left at -1 are not written back.
     */
    private void readPrintOptions(XmlPullParser parser, String tag, PrintOptions options) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        options.gridLines = getIntAttribute(parser, "gridLines", options.gridLines);
        options.gridLinesSet = getIntAttribute(parser, "gridLinesSet", options.gridLinesSet);
        options.draft = getIntAttribute(parser, "draft", options.draft);
        options.horizontalCentered = getIntAttribute(parser, "horizontalCentered", options.horizontalCentered);
        options.verticalCentered = getIntAttribute(parser, "verticalCentered", options.verticalCentered);
        parser.nextTag();
    }

    /**
     * Maps by exact name; absent or unknown values give Automatic, which Alignment.writeXml leaves
     * out.
     */
    private Alignment.VerticalAlignment parseVertical(XmlPullParser parser, String attribute) {
        String value = getStringAttribute(parser, attribute, "");
        switch (value) {
            case "bottom":
                return Alignment.VerticalAlignment.Bottom;
            case "center":
                return Alignment.VerticalAlignment.Center;
            case "justify":
                return Alignment.VerticalAlignment.Justify;
            case "top":
                return Alignment.VerticalAlignment.Top;
            case "distributed":
                return Alignment.VerticalAlignment.Distributed;
            default:
                return Alignment.VerticalAlignment.Automatic;
        }
    }

    /**
     * Absent attributes stay -1 and are left out on write; nextTag moves onto the empty element's
     * end tag.
     */
    private Protection readProtection(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Protection protection = new Protection();
        protection.hidden = getIntAttribute(parser, "hidden", protection.hidden);
        protection.locked = getIntAttribute(parser, "locked", protection.locked);
        parser.nextTag();
        return protection;
    }

    /**
     * The border's id is its position among border elements; it is added to borders before its
     * sides are read.
     */
    private Border readBorderAt(XmlPullParser parser, String tag, int id) throws IOException, XmlPullParserException {
        return readBorderInto(parser, tag, addBorder(id));
    }

    /**
     * Compares the number with the enum ordinals: 0 ContextDependent, 1 LeftToRight, 2
     * RightToLeft. A missing value or one such as 3 gives null, which Alignment.writeXml leaves
     * out.
     */
    private Alignment.ReadingOrder parseReadingOrder(XmlPullParser parser, String attribute) {
        int value = getIntAttribute(parser, attribute, -1);
        Alignment.ReadingOrder leftToRight = Alignment.ReadingOrder.LeftToRight;
        if (value == leftToRight.ordinal()) {
            return leftToRight;
        }
        Alignment.ReadingOrder rightToLeft = Alignment.ReadingOrder.RightToLeft;
        if (value == rightToLeft.ordinal()) {
            return rightToLeft;
        }
        Alignment.ReadingOrder contextDependent = Alignment.ReadingOrder.ContextDependent;
        if (value == contextDependent.ordinal()) {
            return contextDependent;
        }
        return null;
    }

    /**
     * Sides missing from the element keep what the Border constructor gave: left, right, top and
     * bottom black with undefined style, which BorderSide.writeXml skips. diagonal, horizontal and
     * vertical stay null unless read.
     */
    private Border readBorderInto(XmlPullParser parser, String tag, Border border) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        border.diagonalDown = getIntAttribute(parser, "diagonalDown", border.diagonalDown);
        border.diagonalUp = getIntAttribute(parser, "diagonalUp", border.diagonalUp);
        border.outline = getIntAttribute(parser, "outline", border.outline);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "vertical":
                    border.vertical = readBorderSide(parser, name);
                    continue;
                case "bottom":
                    border.bottom = readBorderSide(parser, name);
                    continue;
                case "diagonal":
                    border.diagonal = readBorderSide(parser, name);
                    continue;
                case "top":
                    border.top = readBorderSide(parser, name);
                    continue;
                case "left":
                    border.left = readBorderSide(parser, name);
                    continue;
                case "right":
                    border.right = readBorderSide(parser, name);
                    continue;
                case "horizontal":
                    border.horizontal = readBorderSide(parser, name);
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
        return border;
    }

    /**
     * Missing attributes become "", which Relationship.writeXml treats like null and omits for
     * Target and TargetMode.
     */
    private Relationship readRelationship(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String id = getStringAttribute(parser, "Id", "");
        String type = getStringAttribute(parser, "Type", "");
        String target = getStringAttribute(parser, "Target", "");
        String targetMode = getStringAttribute(parser, "TargetMode", "");
        parser.nextTag();
        return new Relationship(id, type, target, targetMode);
    }

    /**
     * A missing borderId gives null; an id not in borders gives a detached Border with that id.
     */
    private Border findBorder(XmlPullParser parser, String attribute) {
        int id = getIntAttribute(parser, attribute, -1);
        if (id == -1) {
            return null;
        }
        for (Border border : borders) {
            if (border.id == id) {
                return border;
            }
        }
        return new Border(id);
    }

    private void readRelationshipsPart(ZipInputStream stream, List<Relationship> relationships) throws IOException, XmlPullParserException {
        parseRelationships(XmlWriter.createParser(stream), relationships);
    }

    /**
     * The caller supplies the id, the element's position among border elements.
     */
    private Border addBorder(int id) {
        Border border = new Border(id);
        borders.add(border);
        return border;
    }

    /**
     * The element name, left, top and so on, becomes the side's name, which writeXml uses as the
     * tag. A style that setStyle does not match stays undefined, and such a side is not written.
     */
    private BorderSide readBorderSide(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        BorderSide side = new BorderSide(tag);
        side.setStyle(getStringAttribute(parser, "style", ""));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("color")) {
                side.color = readColor(parser, name);
                continue;
            }
            skipElement(parser);
        }
        return side;
    }

    /**
     * The parser is expected to stand on the Relationships root; each Relationship child is
     * appended to the given list in document order.
     */
    private void parseRelationships(XmlPullParser parser, List<Relationship> relationships) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Relationships");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("Relationship")) {
                skipElement(parser);
                continue;
            }
            relationships.add(readRelationship(parser, name));
        }
    }

    /**
     * The caller supplies the id, the xf's position among cellXfs children, which equals the s
     * value cells use.
     */
    private CellFormat addCellXf(int id) {
        CellFormat format = new CellFormat(id);
        cellXfs.add(format);
        return format;
    }

    /**
     * index counts only border elements, so each border's id equals its position in borders.
     */
    private void readBorders(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("border")) {
                readBorderAt(parser, name, index);
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The row number defaults to 1 when r is missing, and createRow slots the row into number
     * order. Absent attributes keep the Row defaults of -1 and stay off the written row.
     */
    private void readRow(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Sheet.Row row = sheet.createRow(getIntAttribute(parser, "r", 1));
        row.hidden = getIntAttribute(parser, "hidden", row.hidden);
        // Resolved against cellXfs as read so far; readStyleRef falls back to a detached format
        // when styles.xml has not been read yet.
        row.rowStyle = readStyleRef(parser);
        row.customFormat = getIntAttribute(parser, "customFormat", row.customFormat);
        row.phonetic = getIntAttribute(parser, "ph", row.phonetic);
        row.height = getFloatAttribute(parser, "ht", row.height);
        row.customHeight = getIntAttribute(parser, "customHeight", row.customHeight);
        row.thickBottom = getIntAttribute(parser, "thickBot", row.thickBottom);
        row.thickTop = getIntAttribute(parser, "thickTop", row.thickTop);
        row.outlineLevel = getIntAttribute(parser, "outlineLevel", row.outlineLevel);
        row.collapsed = getIntAttribute(parser, "collapsed", row.collapsed);
        row.spans = getStringAttribute(parser, "spans", row.spans);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("c")) {
                readCell(parser, name, row);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * New ids run from the list size plus one, so the first drawing gets 1; parseDrawing then
     * replaces it with the part number.
     */
    private Drawing addDrawing() {
        if (drawings == null) {
            drawings = new ArrayList<>();
        }
        Drawing drawing = new Drawing(drawings.size() + 1);
        drawings.add(drawing);
        return drawing;
    }

    /**
     * The column index comes from the cell reference, so "C7" gives 2; the row number is taken
     * from the enclosing row, not from the digits in r.
     */
    private void readCell(XmlPullParser parser, String tag, Sheet.Row row) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Sheet.Cell cell = row.createCell(Sheet.Column.columnIndex(getStringAttribute(parser, "r", "")));
        cell.style = readStyleRef(parser);
        cell.cm = getIntAttribute(parser, "cm", cell.cm);
        cell.vm = getIntAttribute(parser, "vm", cell.vm);
        cell.phonetic = getIntAttribute(parser, "ph", cell.phonetic);
        // A missing or unknown t means Number, the type a new Cell starts with.
        String type = getStringAttribute(parser, "t", "");
        if (type.equals("str")) {
            cell.type = Sheet.Cell.CellType.StringX;
        } else if (type.equals("s")) {
            cell.type = Sheet.Cell.CellType.SharedString;
        } else if (type.equals("inlineStr")) {
            cell.type = Sheet.Cell.CellType.RichText;
        } else if (type.equals("e")) {
            cell.type = Sheet.Cell.CellType.Error;
        } else if (type.equals("d")) {
            cell.type = Sheet.Cell.CellType.Date;
        } else if (type.equals("b")) {
            cell.type = Sheet.Cell.CellType.Boolean;
        } else {
            cell.type = Sheet.Cell.CellType.Number;
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "f":
                    cell.formula = readFormula(parser, name);
                    continue;
                // The value text is converted by cell type: SharedString to an Integer index into
                // the string table, Number to a Double, Boolean through parseBoolean and Date
                // through parseDate; StringX, Error and RichText keep the string.
                case "v": {
                    String text = readStringValue(parser, name);
                    Object value = text;
                    // An empty v leaves the value null, so the cell is written back without a
                    // value.
                    if (value != null && text.length() > 0) {
                        switch (cell.type) {
                            case SharedString:
                                value = Integer.valueOf(text);
                                break;
                            case Number:
                                // A value that is not a number makes Double.parseDouble throw
                                // NumberFormatException, which nothing here catches, so the whole
                                // read fails.
                                value = Double.parseDouble(text);
                                break;
                            case Boolean:
                                value = parseBoolean(text);
                                break;
                            case Date:
                                value = parseDate(text);
                                break;
                            default:
                                break;
                        }
                        cell.value = value;
                    }
                    continue;
                }
                // The whole is element is read as a single rich text run, taking its t and rPr
                // children.
                case "is": {
                    Sheet.RichText richText = new Sheet.RichText();
                    richText.addRun(readRichTextRun(parser, name));
                    cell.value = richText;
                    continue;
                }
                default:
                    skipElement(parser);
                    continue;
            }
        }
        // Confirms the parser stopped on the cell's own end tag.
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
    }

    /**
     * Reads one run: rPr into the run's properties and t into its text; other children are
     * skipped.
     */
    private RichTextRun readRichTextRun(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        RichTextRun run = new RichTextRun();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("t")) {
                if (!name.equals("rPr")) {
                    skipElement(parser);
                    continue;
                }
                readRunProperties(parser, name, run);
                continue;
            }
            run.text = readTextRun(parser, name);
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return run;
    }

    /**
     * Used for both cellStyleXfs and cellXfs entries. References are resolved against lists
     * already read from styles.xml, with detached placeholders for ids not yet present, so every
     * id is written back unchanged.
     */
    private void readXf(XmlPullParser parser, String tag, CellFormat format) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        format.font = findFont(parser, "fontId");
        format.fill = findFill(parser, "fillId");
        format.border = findBorder(parser, "borderId");
        format.numFormat = findNumFmt(parser, "numFmtId");
        // xfId links a cell format to its cell style format in styleXfs.
        format.xf = findStyleXf(parser, "xfId");
        format.applyNumberFormat = getIntAttribute(parser, "applyNumberFormat", format.applyNumberFormat);
        format.applyAlignment = getIntAttribute(parser, "applyAlignment", format.applyAlignment);
        format.applyProtection = getIntAttribute(parser, "applyProtection", format.applyProtection);
        format.applyFont = getIntAttribute(parser, "applyFont", format.applyFont);
        format.applyFill = getIntAttribute(parser, "applyFill", format.applyFill);
        format.applyBorder = getIntAttribute(parser, "applyBorder", format.applyBorder);
        format.pivotButton = getIntAttribute(parser, "pivotButton", format.pivotButton);
        format.quotePrefix = getIntAttribute(parser, "quotePrefix", format.quotePrefix);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("protection")) {
                if (!name.equals("alignment")) {
                    skipElement(parser);
                    continue;
                }
                format.alignment = readAlignment(parser, name);
                continue;
            }
            format.protection = readProtection(parser, name);
        }
    }

    /**
     * Mirrors readFontProperties for a run's rPr: empty val elements end with nextTag, while t,
     * color and unknown children leave the parser on their own end tag. rFont fills fontName, and
     * sz is kept as a float, so 10.5 stays 10.5.
     */
    private void readRunProperties(XmlPullParser parser, String tag, RichTextRun run) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "vertAlign":
                    run.vertAlign = getStringAttribute(parser, "val", "");
                    break;
                case "extend":
                    run.extend = getBooleanAttribute(parser, "val", true);
                    break;
                case "family":
                    run.family = getIntAttribute(parser, "val", run.family);
                    break;
                case "outline":
                    run.outline = getBooleanAttribute(parser, "val", true);
                    break;
                case "scheme":
                    run.scheme = getStringAttribute(parser, "val", run.scheme);
                    break;
                case "shadow":
                    run.shadow = getBooleanAttribute(parser, "val", true);
                    break;
                case "strike":
                    run.strike = getBooleanAttribute(parser, "val", true);
                    break;
                case "condense":
                    run.condense = getBooleanAttribute(parser, "val", true);
                    break;
                case "b":
                    run.bold = getBooleanAttribute(parser, "val", true);
                    break;
                case "i":
                    run.italic = getBooleanAttribute(parser, "val", true);
                    break;
                case "t":
                    run.text = readTextRun(parser, name);
                    continue;
                case "u":
                    run.underline = getBooleanAttribute(parser, "val", true);
                    break;
                case "sz":
                    run.size = getFloatAttribute(parser, "val", run.size);
                    break;
                case "color":
                    run.color = readColor(parser, name);
                    continue;
                case "rFont":
                    run.fontName = getStringAttribute(parser, "val", run.fontName);
                    break;
                case "charset":
                    run.charset = getIntAttribute(parser, "val", run.charset);
                    break;
                default:
                    skipElement(parser);
                    continue;
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
    }

    /**
     * index counts only xf elements, so each format's id is its position, the same number cells
     * write in their s attribute.
     */
    private void readCellXfs(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("xf")) {
                readXf(parser, name, addCellXf(index));
                index++;
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The item's index is the number of items before it, so it equals its list position and the
     * numbers stored in SharedString cells.
     */
    private void readSharedStringItem(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        SharedStrings.SharedStringItem item = new SharedStrings.SharedStringItem(sharedStrings.getUniqueCount());
        sharedStrings.addItem(item);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "phoneticPr":
                    item.phoneticProps = readPhoneticProps(parser, name);
                    continue;
                case "r":
                    item.addRun(readRichTextRun(parser, name));
                    continue;
                case "t":
                    item.text = readTextRun(parser, name);
                    continue;
                case "rPh":
                    item.addPhoneticRun(readPhoneticRun(parser, name));
                    continue;
                default:
                    skipElement(parser);
                    continue;
            }
        }
    }

    /**
     * The style is added before its attributes are read; absent ints stay -1 and a missing name
     * stays null, and NamedStyle.writeXml leaves those out.
     */
    private void readCellStyle(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        NamedStyle style = new NamedStyle();
        cellStyles.add(style);
        style.builtinId = getIntAttribute(parser, "builtinId", style.builtinId);
        style.customBuiltin = getIntAttribute(parser, "customBuiltin", style.customBuiltin);
        style.hidden = getIntAttribute(parser, "hidden", style.hidden);
        style.iLevel = getIntAttribute(parser, "iLevel", style.iLevel);
        style.name = getStringAttribute(parser, "name", style.name);
        style.xfId = getIntAttribute(parser, "xfId", style.xfId);
        parser.nextTag();
    }

    /**
     * The parser is expected to stand on the sst root.
     */
    private void readSharedStringsPart(ZipInputStream stream) throws IOException, XmlPullParserException {
        parseSharedStrings(XmlWriter.createParser(stream));
    }

    /**
     * Reads each cellStyle child into cellStyles in document order.
     */
    private void readCellStyles(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("cellStyle")) {
                readCellStyle(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Replaces the workbook's string table with a new one. count is taken from the file, while
     * uniqueCount is not read; it is recomputed from the item list when written.
     */
    private void parseSharedStrings(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "sst");
        SharedStrings strings = new SharedStrings();
        sharedStrings = strings;
        strings.count = getIntAttribute(parser, "count", strings.count);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("si")) {
                readSharedStringItem(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The caller supplies the id, the fill's position among fill elements.
     */
    private Fill addFill(int id) {
        Fill fill = new Fill(id);
        fills.add(fill);
        return fill;
    }

    /**
     * min and max from the file override the values the Column constructor derived from the
     * position. bestFit is set to -1 when absent, so it is not written back, although a new Column
     * starts at 1.
     */
    private void readColumn(XmlPullParser parser, String tag, Sheet sheet, int index) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Sheet.Column column = sheet.addColumnAt(index);
        column.min = getIntAttribute(parser, "min", column.min);
        column.max = getIntAttribute(parser, "max", column.max);
        column.width = getFloatAttribute(parser, "width", column.width);
        column.customWidth = getIntAttribute(parser, "customWidth", column.customWidth);
        column.bestFit = getIntAttribute(parser, "bestFit", -1);
        column.hidden = getIntAttribute(parser, "hidden", column.hidden);
        column.style = readStyleRef(parser);
        column.collapsed = getIntAttribute(parser, "collapsed", column.collapsed);
        column.outlineLevel = getIntAttribute(parser, "outlineLevel", column.outlineLevel);
        column.phonetic = getIntAttribute(parser, "phonetic", column.phonetic);
        parser.nextTag();
    }

    /**
     * Reads each row child in document order; createRow keeps the rows sorted whatever that order
     * is.
     */
    private void readSheetData(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("row")) {
                readRow(parser, name, sheet);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * Picks one representation in fixed order: indexed, then rgb, then theme, then a non-zero
     * tint, else auto. A color with several attributes keeps only the first found, so theme="1"
     * with tint="0.5" keeps only the theme. The finally block moves to the end tag on every path,
     * which is why callers continue after it.
     */
    private Color readColor(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        try {
            int indexed = getIntAttribute(parser, "indexed", -1);
            if (indexed != -1) {
                Color color = new Color();
                color.indexed = indexed;
                return color;
            }
            String rgb = getStringAttribute(parser, "rgb", "");
            if (rgb.length() > 0) {
                return new Color(rgb);
            }
            int theme = getIntAttribute(parser, "theme", -1);
            if (theme != -1) {
                return new Color(theme);
            }
            float tint = getFloatAttribute(parser, "tint", 0.0F);
            // -0.0F and 0.0F compare equal, so only a tint other than zero takes this branch; a
            // missing tint falls through to auto.
            if (tint != -0.0F) {
                return new Color(tint);
            }
            return new Color(getBooleanAttribute(parser, "auto", false));
        } finally {
            parser.nextTag();
        }
    }

    /**
     * Updates the sheet's SheetFormat in place; defaultRowHeight keeps the 15 set by the Sheet
     * constructor when absent.
     */
    private void readSheetFormat(XmlPullParser parser, String tag, SheetFormat format) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        format.baseColWidth = getIntAttribute(parser, "baseColWidth", format.baseColWidth);
        format.customHeight = getIntAttribute(parser, "customHeight", format.customHeight);
        format.defaultColWidth = getFloatAttribute(parser, "defaultColWidth", format.defaultColWidth);
        format.defaultRowHeight = getFloatAttribute(parser, "defaultRowHeight", format.defaultRowHeight);
        format.outlineLevelCol = getIntAttribute(parser, "outlineLevelCol", format.outlineLevelCol);
        format.outlineLevelRow = getIntAttribute(parser, "outlineLevelRow", format.outlineLevelRow);
        format.thickBottom = getIntAttribute(parser, "thickBottom", format.thickBottom);
        format.thickTop = getIntAttribute(parser, "thickTop", format.thickTop);
        format.zeroHeight = getIntAttribute(parser, "zeroHeight", format.zeroHeight);
        parser.nextTag();
    }

    /**
     * Starts a new Colors object and routes indexedColors and mruColors children to their readers.
     */
    private void readColors(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        colors = new Colors();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("mruColors")) {
                if (!name.equals("indexedColors")) {
                    skipElement(parser);
                    continue;
                }
                readIndexedColors(parser, name);
                continue;
            }
            readMruColors(parser, name);
        }
    }

    /**
     * The view is added to the sheet's list before it is filled in. The constructor's default view
     * is removed from the list first, so a parsed sheet writes only the views read here.
     */
    private void readSheetView(XmlPullParser parser, String tag, Sheet sheet, SheetViews.SheetView view) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        sheet.sheetViews.views.remove(sheet.defaultView);
        sheet.sheetViews.views.add(view);
        view.colorId = getIntAttribute(parser, "colorId", view.colorId);
        view.defaultGridColor = getIntAttribute(parser, "defaultGridColor", view.defaultGridColor);
        view.rightToLeft = getIntAttribute(parser, "rightToLeft", view.rightToLeft);
        view.topLeftCell = getStringAttribute(parser, "topLeftCell", view.topLeftCell);
        view.showGridLines = getIntAttribute(parser, "showGridLines", view.showGridLines);
        view.showRowColHeaders = getIntAttribute(parser, "showRowColHeaders", view.showRowColHeaders);
        view.showRuler = getIntAttribute(parser, "showRuler", view.showRuler);
        view.showFormulas = getIntAttribute(parser, "showFormulas", view.showFormulas);
        view.showOutlineSymbols = getIntAttribute(parser, "showOutlineSymbols", view.showOutlineSymbols);
        view.showWhiteSpace = getIntAttribute(parser, "showWhiteSpace", view.showWhiteSpace);
        view.showZeros = getIntAttribute(parser, "showZeros", view.showZeros);
        view.tabSelected = getIntAttribute(parser, "tabSelected", view.tabSelected);
        view.workbookViewId = getIntAttribute(parser, "workbookViewId", view.workbookViewId);
        view.windowProtection = getIntAttribute(parser, "windowProtection", view.windowProtection);
        view.view = getStringAttribute(parser, "view", view.view);
        view.zoomScale = getIntAttribute(parser, "zoomScale", view.zoomScale);
        view.zoomScaleNormal = getIntAttribute(parser, "zoomScaleNormal", view.zoomScaleNormal);
        view.zoomScalePageLayoutView = getIntAttribute(parser, "zoomScalePageLayoutView", view.zoomScalePageLayoutView);
        view.zoomScaleSheetLayoutView = getIntAttribute(parser, "zoomScaleSheetLayoutView", view.zoomScaleSheetLayoutView);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (!name.equals("pane")) {
                if (view.extraElements == null) {
                    view.extraElements = new ArrayList<>();
                }
                view.extraElements.add(XmlWriter.readElement(parser, name));
                continue;
            }
            view.pane = new SheetViews.SheetView.Pane();
            readPane(parser, name, view.pane);
        }
    }

    private Font addFont(int id) {
        Font font = new Font(id);
        fonts.add(font);
        return font;
    }

    /**
     * The rgb string is kept exactly as in the file; an element without rgb adds nothing.
     */
    private void readRgbColor(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        String rgb = getStringAttribute(parser, "rgb", "");
        if (!rgb.equals("")) {
            colors.addIndexedColor(rgb);
        }
        parser.nextTag();
    }

    /**
     * Each sheetView child gets a fresh SheetView; readSheetView puts it into the sheet's list.
     */
    private void readSheetViews(XmlPullParser parser, String tag, Sheet sheet) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("sheetView")) {
                readSheetView(parser, name, sheet, new SheetViews.SheetView());
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * The caller supplies the id, the dxf's position among dxf elements.
     */
    private DifferentialFormat addDxf(int id) {
        DifferentialFormat dxf = new DifferentialFormat(id);
        dxfs.add(dxf);
        return dxf;
    }

    /**
     * Reads each rgbColor child in order, which keeps the indexed color numbering of the file.
     */
    private void readIndexedColors(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("rgbColor")) {
                readRgbColor(parser, name);
                continue;
            }
            skipElement(parser);
        }
    }

    /**
     * position is read as an int, so a fractional value such as 0.5 is truncated to 0.
     */
    private Fill.GradientFill.GradientStop readGradientStop(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
        Fill.GradientFill.GradientStop stop = new Fill.GradientFill.GradientStop();
        stop.position = getIntAttribute(parser, "position", stop.position);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("color")) {
                stop.color = readColor(parser, name);
                continue;
            }
            skipElement(parser);
        }
        return stop;
    }

    /**
     * The id is derived from the list size: the first format created in a new workbook gets 164,
     * and after reading a file holding formats 164 and 165 the next one gets 166.
     */
    public NumFormat createNumFmt(String formatCode) {
        NumFormat format = new NumFormat(numFormats.size(), formatCode);
        numFormats.add(format);
        return format;
    }

    /**
     * Each call appends a new cell format built from the current defaults; it does not return the
     * shared normal style.
     */
    public CellFormat createDefaultStyle() {
        return createStyle(defaultFont, noFill, defaultBorder);
    }

    /**
     * The copy shares the font, fill, border, numFormat and alignment objects of the source, so
     * setting copy.font.bold also changes the source's font. protection, xf and the apply flags
     * are not copied.
     */
    public CellFormat copyStyle(CellFormat source) {
        CellFormat format = createDefaultStyle();
        format.font = source.font;
        format.fill = source.fill;
        format.border = source.border;
        format.numFormat = source.numFormat;
        format.alignment = source.alignment;
        return format;
    }

    /**
     * Appends a new cell format with the given font and the default fill and border.
     */
    public CellFormat createStyleWithFont(Font font) {
        return createStyle(font, noFill, defaultBorder);
    }

    /**
     * The id is the list size before adding, so it equals the position the format is written at in
     * cellXfs and the s value cells will write.
     */
    public CellFormat createStyle(Font font, Fill fill, Border border) {
        CellFormat format = new CellFormat(cellXfs.size(), font, fill, border);
        cellXfs.add(format);
        return format;
    }

    /**
     * The new sheet's id is the sheet count plus one, so the first sheet is Sheet1, stored as
     * sheet1.xml.
     */
    public Sheet addSheet() {
        Sheet sheet = new Sheet(this);
        sheets.add(sheet);
        return sheet;
    }

    /**
     * Uses the given id as is; no check is made for a sheet that already has it.
     */
    public Sheet addSheetWithId(int sheetId) {
        Sheet sheet = new Sheet(this, sheetId);
        sheets.add(sheet);
        return sheet;
    }

    /**
     * A null or empty name keeps the default "Sheet" plus the id.
     */
    public Sheet addSheetNamed(String name) {
        Sheet sheet = addSheet();
        if (name != null && name.length() > 0) {
            sheet.name = name;
        }
        return sheet;
    }

    /**
     * An index at or past the end is ignored; a negative index reaches List.remove, which throws
     * IndexOutOfBoundsException.
     */
    public void removeSheet(int index) {
        if (index < sheets.size()) {
            sheets.remove(index);
        }
    }

    /**
     * Mode "wt" opens the target for writing and truncates it. A null stream from the content
     * resolver makes writePackage return false.
     */
    public boolean saveToUri(Context context, Uri uri) throws IOException {
        return writePackage(context, context.getContentResolver().openOutputStream(uri, "wt"));
    }

    /**
     * Assembles the whole package in a ByteArrayOutputStream first and copies it to the stream
     * only once every entry is done, so the stream receives nothing if an exception occurs
     * earlier. The stream is closed at the end; false is returned only for a null stream.
     */
    public boolean writePackage(Context context, OutputStream stream) throws IOException {
        if (stream == null) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buffer);

        // Content types: default mappings by extension, then one override per part written below;
        // the sheet and drawing part names here must match the entry names used further down.
        XmlWriter contentTypes = new XmlWriter(false);
        contentTypes.startTagWithNamespace("Types", "http://schemas.openxmlformats.org/package/2006/content-types");
        contentTypes.openStartTag("Default").attributeString("ContentType", "application/vnd.openxmlformats-package.relationships+xml")
                .attributeString("Extension", "rels").closeEmptyTag();
        contentTypes.openStartTag("Default").attributeString("ContentType", "application/xml").attributeString("Extension", "xml").closeEmptyTag();
        contentTypes.openStartTag("Default").attributeString("ContentType", "image/png").attributeString("Extension", "png").closeEmptyTag();
        contentTypes.openStartTag("Default").attributeString("ContentType", "image/jpeg").attributeString("Extension", "jpg").closeEmptyTag();
        contentTypes.openStartTag("Default").attributeString("ContentType", "image/jpeg").attributeString("Extension", "jpeg").closeEmptyTag();
        contentTypes.openStartTag("Override").attributeString("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml")
                .attributeString("PartName", "/docProps/app.xml").closeEmptyTag();
        contentTypes.openStartTag("Override").attributeString("ContentType", "application/vnd.openxmlformats-package.core-properties+xml")
                .attributeString("PartName", "/docProps/core.xml").closeEmptyTag();
        contentTypes.openStartTag("Override")
                .attributeString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml")
                .attributeString("PartName", "/xl/sharedStrings.xml").closeEmptyTag();
        contentTypes.openStartTag("Override").attributeString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml")
                .attributeString("PartName", "/xl/styles.xml").closeEmptyTag();
        contentTypes.openStartTag("Override").attributeString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml")
                .attributeString("PartName", "/xl/workbook.xml").closeEmptyTag();
        // Sheet part names come from sheetId, the same way the workbook relationships and the
        // worksheet entries build them.
        for (Sheet sheet : sheets) {
            contentTypes.openStartTag("Override")
                    .attributeString("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
                    .attributeString("PartName", "/xl/worksheets/sheet" + sheet.sheetId + ".xml").closeEmptyTag();
            // Only sheets that already reference a drawing get an override; getOrCreateDrawing
            // does not create anything here because hasDrawing is true.
            if (sheet.hasDrawing()) {
                Drawing drawing = sheet.getOrCreateDrawing();
                if (drawing != null) {
                    contentTypes.openStartTag("Override").attributeString("ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml")
                            .attributeString("PartName", "/xl/drawings/drawing" + drawing.id + ".xml").closeEmptyTag();
                }
            }
        }
        contentTypes.endTag();
        contentTypes.writeToEntry(zip, "[Content_Types].xml");

        // The app properties part names the application only when one is set.
        XmlWriter appProperties = new XmlWriter();
        appProperties.startTagWithNamespace("Properties", "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
        String applicationName = application;
        if (applicationName != null) {
            appProperties.stringElement("Application", applicationName);
        }
        appProperties.endTag();
        appProperties.writeToEntry(zip, "docProps/app.xml");

        // Core properties record the moment of writing as the creation time.
        XmlWriter coreProperties = new XmlWriter(false);
        coreProperties.beginTag("cp:coreProperties").increaseIndent()
                .newLineAttribute("xmlns:cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties")
                .newLineAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/").newLineAttribute("xmlns:dcterms", "http://purl.org/dc/terms/")
                .newLineAttribute("xmlns:dcmitype", "http://purl.org/dc/dcmitype/")
                .newLineAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").closeStartTag().decreaseIndent();
        // The pattern puts a literal Z after the time, which is taken in the default time zone.
        coreProperties.textElement("dcterms:created", "xsi:type", "dcterms:W3CDTF",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Calendar.getInstance().getTime()));
        String creatorName = creator;
        if (creatorName != null) {
            coreProperties.stringElement("dc:creator", creatorName);
        }
        coreProperties.endTag();
        coreProperties.writeToEntry(zip, "docProps/core.xml");

        // Package relationships: rId1 to rId3 point at the workbook and the two property parts
        // written above.
        XmlWriter rootRelationships = new XmlWriter(false);
        rootRelationships.startTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
        rootRelationships.openStartTag("Relationship").increaseIndent().newLineAttribute("Id", "rId1").attributeString("Target", "xl/workbook.xml")
                .newLineAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").closeEmptyTag().decreaseIndent();
        rootRelationships.openStartTag("Relationship").increaseIndent().newLineAttribute("Id", "rId2").attributeString("Target", "docProps/app.xml")
                .newLineAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties")
                .closeEmptyTag().decreaseIndent();
        rootRelationships.openStartTag("Relationship").increaseIndent().newLineAttribute("Id", "rId3").attributeString("Target", "docProps/core.xml")
                .newLineAttribute("Type", "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties").closeEmptyTag()
                .decreaseIndent();
        rootRelationships.endTag();
        rootRelationships.writeToEntry(zip, "_rels/.rels");

        // Workbook relationships: rId1 and rId2 are shared strings and styles, then each sheet's
        // own rId; workbook.xml below uses the same rId per sheet, so the two parts agree.
        XmlWriter workbookRelationships = new XmlWriter(false);
        workbookRelationships.startTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
        workbookRelationships.openStartTag("Relationship").attributeString("Id", "rId1").attributeString("Target", "sharedStrings.xml")
                .attributeString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings").closeEmptyTag();
        workbookRelationships.openStartTag("Relationship").attributeString("Id", "rId2").attributeString("Target", "styles.xml")
                .attributeString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").closeEmptyTag();
        for (Sheet sheet : sheets) {
            workbookRelationships.openStartTag("Relationship").attributeString("Id", sheet.rId).attributeString("Target", "worksheets/sheet" + sheet.sheetId + ".xml")
                    .attributeString("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet").closeEmptyTag();
        }
        workbookRelationships.endTag();
        workbookRelationships.writeToEntry(zip, "xl/_rels/workbook.xml.rels");

        // The shared string part is written even when no strings were added.
        XmlWriter sharedStringsWriter = new XmlWriter();
        sharedStrings.writeXml(sharedStringsWriter);
        sharedStringsWriter.writeToEntry(zip, "xl/sharedStrings.xml");

        // Each block's count is the list size and entries go out in list order, so an id used by
        // cells or xfs must equal the entry's position in its list.
        XmlWriter styles = new XmlWriter();
        styles.startTagWithNamespace("styleSheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        styles.beginTag("numFmts").attributeInt("count", numFormats.size()).closeStartTag();
        for (NumFormat format : numFormats) {
            format.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("fonts").attributeInt("count", fonts.size()).closeStartTag();
        for (Font font : fonts) {
            font.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("fills").attributeInt("count", fills.size()).closeStartTag();
        for (Fill fill : fills) {
            fill.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("borders").attributeInt("count", borders.size()).closeStartTag();
        for (Border border : borders) {
            border.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("cellStyleXfs").attributeInt("count", styleXfs.size()).closeStartTag();
        for (CellFormat format : styleXfs) {
            format.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("cellXfs").attributeInt("count", cellXfs.size()).closeStartTag();
        for (CellFormat format : cellXfs) {
            format.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("cellStyles").attributeInt("count", cellStyles.size()).closeStartTag();
        for (NamedStyle style : cellStyles) {
            style.writeXml(styles);
        }
        styles.endTag();
        styles.beginTag("dxfs").attributeInt("count", dxfs.size()).closeStartTag();
        for (DifferentialFormat dxf : dxfs) {
            dxf.writeXml(styles);
        }
        styles.endTag();
        // Optional blocks, written only when styles.xml supplied them.
        Colors colorTable = colors;
        if (colorTable != null) {
            colorTable.writeXml(styles);
        }
        TableStyles tableStyleList = tableStyles;
        if (tableStyleList != null) {
            tableStyleList.writeXml(styles);
        }
        styles.endTag();
        styles.writeToEntry(zip, "xl/styles.xml");

        XmlWriter workbookXml = new XmlWriter();
        workbookXml.beginTag("workbook").increaseIndent().newLineAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                .newLineAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().decreaseIndent();
        workbookXml.emptyElement("workbookPr");
        // activeTab chooses the sheet shown first, as a zero-based index.
        workbookXml.startTag("bookViews").emptyElementInt("workbookView", "activeTab", activeTab).endTag();
        workbookXml.startTag("sheets");
        // Each sheet entry carries the name, the rId used in the workbook relationships, the
        // sheetId and visible or hidden.
        for (Sheet sheet : sheets) {
            workbookXml.openStartTag("sheet").attributeString("name", sheet.name).attributeString("r:id", sheet.rId).attributeInt("sheetId", sheet.sheetId)
                    .attributeString("state", sheet.getVisibility()).closeEmptyTag();
        }
        workbookXml.endTag();
        workbookXml.endTag();
        workbookXml.writeToEntry(zip, "xl/workbook.xml");

        // Sheet parts and their relationship parts; the relationship part is left out when the
        // sheet has none.
        for (Sheet sheet : sheets) {
            XmlWriter sheetXml = new XmlWriter();
            sheet.writeXml(sheetXml);
            sheetXml.writeToEntry(zip, "xl/worksheets/sheet" + sheet.sheetId + ".xml");
            if (sheet.relationships != null && sheet.relationships.size() > 0) {
                XmlWriter sheetRelationships = new XmlWriter();
                sheetRelationships.startTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                for (Relationship relationship : sheet.relationships) {
                    relationship.writeXml(sheetRelationships);
                }
                sheetRelationships.endTag();
                sheetRelationships.writeToEntry(zip, "xl/worksheets/_rels/sheet" + sheet.sheetId + ".xml.rels");
            }
        }
        // Each drawing is written with a relationships part, even an empty one.
        List<Drawing> drawingList = drawings;
        if (drawingList != null) {
            for (Drawing drawing : drawingList) {
                XmlWriter drawingXml = new XmlWriter();
                drawing.writeXml(drawingXml);
                drawingXml.writeToEntry(zip, "xl/drawings/drawing" + drawing.id + ".xml");
                XmlWriter drawingRelationships = new XmlWriter();
                drawingRelationships.startTagWithNamespace("Relationships", "http://schemas.openxmlformats.org/package/2006/relationships");
                for (Relationship relationship : drawing.relationships) {
                    relationship.writeXml(drawingRelationships);
                }
                drawingRelationships.endTag();
                drawingRelationships.writeToEntry(zip, "xl/drawings/_rels/drawing" + drawing.id + ".xml.rels");
            }
        }
        // Media go back under xl/media/ with their original names; getBytes prefers a bitmap, then
        // a file, then the bytes read.
        List<Media> mediaList = media;
        if (mediaList != null) {
            for (Media item : mediaList) {
                XmlWriter.writeEntry(zip, "xl/media/" + item.name, item.getBytes());
            }
        }
        // finish writes the zip's central directory into the buffer, which must be complete before
        // it is copied out.
        zip.finish();
        buffer.writeTo(stream);
        closeQuietly(buffer);
        closeQuietly(zip);
        // The caller's stream is closed here, so it cannot be written to after this call.
        closeQuietly(stream);
        return true;
    }

    /**
     * Created once per workbook: a copy of the default font with bold on, added to fonts on the
     * first call.
     */
    public Font getBoldFont() {
        if (boldFont == null) {
            (boldFont = copyDefaultFont()).bold = true;
        }
        return boldFont;
    }

    /**
     * A bold style with its own new border whose top side is medium; the other sides stay
     * undefined and are not written.
     */
    public CellFormat getTopBorderStyle() {
        if (topBorderStyle == null) {
            (topBorderStyle = createStyleWithFont(getBoldFont())).border = createBorder();
            topBorderStyle.border.top.style = BorderSide.BorderStyle.medium;
        }
        return topBorderStyle;
    }

    /**
     * Bold and vertically centred, with a medium bottom border and a solid fill of color F8F8F8;
     * the border and fill are new entries added on the first call only.
     */
    public CellFormat getHeaderStyle() {
        if (headerStyle == null) {
            (headerStyle = createStyleWithFont(getBoldFont())).alignment = new Alignment(Alignment.VerticalAlignment.Center);
            headerStyle.border = createBorder();
            CellFormat style = headerStyle;
            style.border.bottom.style = BorderSide.BorderStyle.medium;
            style.fill = createSolidFillColor(new Color("#F8F8F8"));
        }
        return headerStyle;
    }

    /**
     * A bold style created once from getBoldFont and then reused.
     */
    public CellFormat getBoldStyle() {
        if (boldStyle == null) {
            boldStyle = createStyleWithFont(getBoldFont());
        }
        return boldStyle;
    }

    /**
     * An index past the end gives null; a negative index throws from List.get.
     */
    public Sheet getSheet(int index) {
        if (index < sheets.size()) {
            return sheets.get(index);
        }
        return null;
    }

    /**
     * Looks up by sheetId, not by position; null when no sheet has that id.
     */
    public Sheet findSheet(int sheetId) {
        for (Sheet sheet : sheets) {
            if (sheet.sheetId == sheetId) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * The copy gets a new id, the sheet count plus one at the time of copying, takes the given
     * name and is appended at the end.
     */
    public Sheet copySheet(int index, String name) {
        Sheet sheet = getSheet(index).copy();
        sheets.add(sheet);
        sheet.name = name;
        return sheet;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    /**
     * Opens the content for reading and parses it; the stream is closed whatever happens, and
     * parse errors reach the caller.
     */
    public boolean readFromUri(Context context, Uri uri) throws IOException, XmlPullParserException {
        FileInputStream stream = null;
        try {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            stream = new FileInputStream(descriptor.getFileDescriptor());
            return readPackage(stream);
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Parses the file as an xlsx package; the stream is closed whatever happens.
     */
    public boolean readFromFile(File file) throws IOException, XmlPullParserException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            return readPackage(stream);
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Same as readFromFile for a file path.
     */
    public boolean readFromPath(String path) throws IOException, XmlPullParserException {
        return readFromFile(new File(path));
    }

    /**
     * New border whose id equals its position; its four sides start black with undefined style, so
     * it writes no sides until a style is set.
     */
    public Border createBorder() {
        Border border = new Border(borders.size());
        borders.add(border);
        return border;
    }

    /**
     * The rgb string goes through the Color constructor, so "#RRGGBB" and "RRGGBB" both work.
     */
    public Fill createSolidFill(String rgb) {
        return createSolidFillColor(new Color(rgb));
    }

    /**
     * Wraps the color as the foreground of a solid pattern fill and adds it to fills.
     */
    public Fill createSolidFillColor(Color color) {
        return addFillPattern(new Fill.PatternFill(Fill.PatternType.solid, color));
    }

    /**
     * The id is the list size before adding, so it matches the fill's written position.
     */
    public Fill addFillPattern(Fill.PatternFill pattern) {
        Fill fill = new Fill(fills.size(), pattern);
        fills.add(fill);
        return fill;
    }

    /**
     * Adds a fill of the given pattern with no colors.
     */
    public Fill createPatternFill(Fill.PatternType type) {
        return addFillPattern(new Fill.PatternFill(type));
    }

    /**
     * Each call appends a new font to the workbook.
     */
    public Font copyDefaultFont() {
        return copyFont(defaultFont);
    }

    /**
     * A new font with the next id and every listed property of the source; the Color object is
     * shared, not copied.
     */
    public Font copyFont(Font source) {
        Font font = new Font(fonts.size());
        font.color = source.color;
        font.size = source.size;
        font.name = source.name;
        font.family = source.family;
        font.scheme = source.scheme;
        font.bold = source.bold;
        font.italic = source.italic;
        font.underline = source.underline;
        font.outline = source.outline;
        font.shadow = source.shadow;
        font.strike = source.strike;
        font.charset = source.charset;
        font.condense = source.condense;
        font.extend = source.extend;
        font.vertAlign = source.vertAlign;
        fonts.add(font);
        return font;
    }

    /**
     * In-memory drawing part: the raw xdr:wsDr element read from the file, the drawing's
     * relationships and picture anchors, written back together by writeXml.
     */
    static class Drawing {
        /**
         * Holds the root element read by parseDrawing; writeXml uses element 0 only.
         */
        private List<XmlWriter.XmlElement> extraElements;
        private List<Relationship> relationships = new ArrayList<>();
        private List<PictureAnchor> pictures = new ArrayList<>();
        /**
         * The number in the part name drawingN.xml, used to match relationship targets.
         */
        private int id;

        public Drawing(int id) {
            this.id = id;
        }

        /**
         * Copies relationships, pictures and raw elements into new lists, keeping the same id;
         * Sheet.copy assigns a new id afterwards.
         */
        private Drawing copy() {
            Drawing drawing = new Drawing(id);
            if (relationships != null) {
                drawing.relationships = new ArrayList<>();
                for (Relationship relationship : relationships) {
                    drawing.relationships.add(relationship.copy());
                }
            }
            if (pictures != null) {
                drawing.pictures = new ArrayList<>();
                for (PictureAnchor picture : pictures) {
                    drawing.pictures.add(picture.copy());
                }
            }
            if (extraElements != null) {
                drawing.extraElements = new ArrayList<>();
                for (XmlWriter.XmlElement element : extraElements) {
                    drawing.extraElements.add(element.copy());
                }
            }
            return drawing;
        }

        public void writeXml(XmlWriter writer) {
            XmlWriter.XmlElement root;
            if (extraElements != null && extraElements.size() > 0) {
                root = extraElements.get(0);
            } else {
                root = null;
            }
            writer.beginTag("xdr:wsDr").increaseIndent();
            if (root != null) {
                // The original root element's namespace declarations are written back unchanged.
                for (XmlWriter.XmlElement.XmlAttribute attribute : (List<XmlWriter.XmlElement.XmlAttribute>) root.attributes) {
                    attribute.writeTo(writer);
                }
            } else {
                writer.newLineAttribute("xmlns:xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing")
                        .newLineAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main")
                        .newLineAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            }
            writer.closeStartTag().decreaseIndent();
            // The children of the raw root are written back as read, before any picture anchors in
            // the pictures list.
            if (root != null && root.children != null) {
                for (XmlWriter.XmlElement child : (List<XmlWriter.XmlElement>) root.children) {
                    child.writeTo(writer);
                }
            }
            for (PictureAnchor picture : pictures) {
                picture.writeXml(writer);
            }
            writer.endTag();
        }

        /**
         * A picture placed between two cells; it refers to its image through embedId, a
         * relationship id of the drawing.
         */
        static class PictureAnchor {
            private int locksWithSheet = 1;
            private int colStart;
            private int rowStart;
            private int colEnd;
            private int rowEnd;
            private String name;
            private String embedId;

            private PictureAnchor(int colStart, int rowStart, int colEnd, int rowEnd, String name, String embedId) {
                this.colStart = colStart;
                this.rowStart = rowStart;
                this.colEnd = colEnd;
                this.rowEnd = rowEnd;
                this.name = name;
                this.embedId = embedId;
            }

            private PictureAnchor copy() {
                PictureAnchor anchor = new PictureAnchor(colStart, rowStart, colEnd, rowEnd, name, embedId);
                anchor.locksWithSheet = locksWithSheet;
                return anchor;
            }

            /**
             * End cells before the start are raised to the start, and the clamp is kept in the
             * fields. The to marker is one past the end cell with zero offset, so columns 2 to 3
             * give from col 2 and to col 4, covering both cells whole.
             */
            public void writeXml(XmlWriter writer) {
                writer.beginTag("xdr:twoCellAnchor").attributeString("editAs", "twoCell").closeStartTag();
                if (colEnd < colStart) {
                    colEnd = colStart;
                }
                if (rowEnd < rowStart) {
                    rowEnd = rowStart;
                }
                writer.startTag("xdr:from").intElement("xdr:col", colStart).intElement("xdr:colOff", 0).intElement("xdr:row", rowStart).intElement("xdr:rowOff", 0).endTag();
                writer.startTag("xdr:to").intElement("xdr:col", colEnd + 1).intElement("xdr:colOff", 0).intElement("xdr:row", rowEnd + 1).intElement("xdr:rowOff", 0).endTag();
                writer.startTag("xdr:pic").startTag("xdr:nvPicPr").openStartTag("xdr:cNvPr").attributeInt("id", 0).attributeString("name", name).attributeString("title", "Image").closeEmptyTag()
                        .emptyElementInt("xdr:cNvPicPr", "preferRelativeResize", 0).endTag().startTag("xdr:blipFill").openStartTag("a:blip")
                        .attributeString("cstate", "print").attributeString("r:embed", embedId).closeEmptyTag().startTag("a:stretch").emptyElement("a:fillRect").endTag().endTag().startTag("xdr:spPr")
                        .beginTag("a:prstGeom").attributeString("prst", "rect").closeStartTag().emptyElement("a:avLst").endTag().emptyElement("a:noFill").endTag().endTag();
                writer.openStartTag("xdr:clientData").attributeInt("LocksWithSheet", locksWithSheet).attributeInt("fPrintsWithSheet", 1).closeEmptyTag();
                writer.endTag();
            }
        }
    }

    /**
     * An image part; getBytes takes its data from a bitmap, a file or raw bytes, checked in that
     * order.
     */
    static class Media {
        private String name;
        private File file;
        private Bitmap bitmap;
        private byte[] bytes;
        private int id;

        public Media(int id) {
            this.id = id;
        }

        /**
         * A bitmap is compressed at quality 100, as JPEG when the name ends in .jpg and as PNG
         * otherwise, then recycled, so it cannot be compressed again. A file is read whole into an
         * array sized from its length.
         */
        public byte[] getBytes() throws IOException {
            Bitmap source = bitmap;
            DataInputStream dataStream = null;
            if (source != null) {
                ByteArrayOutputStream output = null;
                try {
                    output = new ByteArrayOutputStream();
                    Bitmap.CompressFormat format;
                    if (name.endsWith(".jpg")) {
                        format = Bitmap.CompressFormat.JPEG;
                    } else {
                        format = Bitmap.CompressFormat.PNG;
                    }
                    bitmap.compress(format, 100, output);
                    bitmap.recycle();
                    return output.toByteArray();
                } finally {
                    Workbook.closeQuietly(output);
                }
            }
            File source2 = file;
            if (source2 != null) {
                BufferedInputStream input = null;
                byte[] data;
                try {
                    data = new byte[(int) source2.length()];
                    input = new BufferedInputStream(new FileInputStream(file));
                    dataStream = new DataInputStream(input);
                    dataStream.readFully(data);
                } finally {
                    Workbook.closeQuietly(dataStream);
                    Workbook.closeQuietly(input);
                }
                return data;
            }
            return bytes;
        }
    }

    /**
     * The shared string table. count is the number of uses and uniqueCount the number of items;
     * SharedString cells store an item's index.
     */
    public static class SharedStrings {
        private final String namespace;
        private int count;
        private List<SharedStringItem> items;

        public SharedStrings() {
            namespace = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
            count = 0;
            items = new ArrayList<>();
        }

        /**
         * Strings are stored as given and deduplicated by comparing the text. count
         * counts every use, while uniqueCount counts distinct items. For example, adding "a" twice
         * gives count 2, uniqueCount 1, and index 0 both times. The linear scan makes each call
         * O(n).
         */
        private int addString(String text) {
            count++;
            for (SharedStringItem item : items) {
                TextElement itemText = item.text;
                // Items read with only rich runs have no plain text and never match, so a string
                // equal to their joined text gets a new item.
                if (itemText != null && text.equals(itemText.getText())) {
                    return item.index;
                }
            }
            SharedStringItem item = new SharedStringItem(getUniqueCount(), text);
            addItem(item);
            return item.index;
        }

        /**
         * Items normally sit at the position equal to their index, so items.get(index) is tried
         * first; otherwise a linear scan, and null when no item has that index.
         */
        private String getString(int index) {
            if (index < getUniqueCount()) {
                SharedStringItem item = items.get(index);
                if (item.index == index) {
                    return item.getText();
                }
            }
            for (SharedStringItem item : items) {
                if (item.index == index) {
                    return item.getText();
                }
            }
            return null;
        }

        public void addItem(SharedStringItem item) {
            items.add(item);
        }

        public int getUniqueCount() {
            return items.size();
        }

        /**
         * count and uniqueCount are written as they stand: count is what was read plus one per
         * addString call.
         */
        public void writeXml(XmlWriter writer) {
            writer.beginTag("sst").attributeString("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main").attributeInt("count", count)
                    .attributeInt("uniqueCount", getUniqueCount()).closeStartTag();
            for (SharedStringItem item : items) {
                item.writeXml(writer);
            }
            writer.endTag();
        }

        /**
         * One si element: plain text, rich text runs or both, plus optional phonetic runs and
         * properties.
         */
        private static class SharedStringItem {
            private PhoneticProps phoneticProps;
            private List<RichTextRun> runs = null;
            private List<PhoneticRun> phoneticRuns = null;
            private int index;
            public TextElement text;

            public SharedStringItem(int index) {
                this.index = index;
            }

            public SharedStringItem(int index, String text) {
                this.index = index;
                this.text = new TextElement(text);
            }

            /**
             * Runs and phonetic runs are written before the plain t element.
             */
            private void writeXml(XmlWriter writer) {
                writer.beginTag("si").closeStartTag();
                if (runs != null) {
                    for (RichTextRun run : runs) {
                        run.writeXml(writer);
                    }
                }
                if (phoneticRuns != null) {
                    for (PhoneticRun run : phoneticRuns) {
                        run.writeXml(writer);
                    }
                }
                if (text != null) {
                    text.writeXml(writer);
                }
                if (phoneticProps != null) {
                    phoneticProps.writeXml(writer);
                }
                writer.endTag();
            }

            public PhoneticRun addPhoneticRun(PhoneticRun run) {
                if (phoneticRuns == null) {
                    phoneticRuns = new ArrayList<>();
                }
                phoneticRuns.add(run);
                return run;
            }

            public RichTextRun addRun(RichTextRun run) {
                if (runs == null) {
                    runs = new ArrayList<>();
                }
                runs.add(run);
                return run;
            }

            /**
             * Rich runs take precedence and their texts are joined in order; the plain text is
             * used only when there are no runs.
             */
            public String getText() {
                if (runs != null) {
                    return Sheet.RichText.joinText(runs);
                }
                if (text != null) {
                    return text.getText();
                }
                return null;
            }
        }
    }

    /**
     * A worksheet: rows sorted by number, each holding cells sorted by column, plus columns,
     * merged ranges, hyperlinks, relationships and view, format and print settings. Style objects
     * belong to the workbook and are only referenced here.
     */
    public static class Sheet {
        private List<MergedRange> mergedRanges;
        private List<Hyperlink> hyperlinks;
        /**
         * Relationship list shared by hyperlinks and the drawing; ids made here are "rId" plus the
         * list size plus one.
         */
        private List<Relationship> relationships;
        /**
         * Id of the drawing's relationship; non-null means the sheet has a drawing.
         */
        private String drawingRelId;
        /**
         * Worksheet children that parseWorksheet does not handle, kept raw and placed by
         * writeExtras.
         */
        private List<XmlWriter.XmlElement> extraElements;
        private PageSetup pageSetup;
        private PrintOptions printOptions;
        /**
         * Row number of the row last created through createRow; getRow leaves it unchanged.
         */
        public int currentRow;
        private boolean visible = true;
        private List<Column> columns = new ArrayList<>();
        private List<Row> rows = new ArrayList<>();
        private SheetViews sheetViews = new SheetViews();
        private SheetFormat sheetFormat = new SheetFormat();
        private PageMargins pageMargins = new PageMargins();
        public Workbook workbook;
        /**
         * Decides the part name xl/worksheets/sheetN.xml and the rId.
         */
        private int sheetId;
        public String name;
        private String rId;
        /**
         * The view created by the constructor, kept so it can be found again in sheetViews.
         */
        private SheetViews.SheetView defaultView;

        public Sheet(Workbook workbook) {
            this(workbook, workbook.sheets.size() + 1);
        }

        public Sheet(Workbook workbook, int sheetId) {
            this.workbook = workbook;
            this.sheetId = sheetId;
            name = "Sheet" + sheetId;
            // rId1 and rId2 of the workbook are taken by shared strings and styles.
            rId = "rId" + (sheetId + 2);
            // 15 is written as defaultRowHeight and is the height Row.getHeight reports for rows
            // without their own.
            sheetFormat.defaultRowHeight = 15.0F;
            defaultView = new SheetViews.SheetView();
            defaultView.workbookViewId = 0;
            // The default view shows row and column headers and grid lines.
            defaultView.showRowColHeaders = 1;
            defaultView.showGridLines = 1;
            sheetViews.views.add(defaultView);
        }

        /**
         * Adds a hyperlink for one cell and an external relationship holding the URL; the link
         * receives the relationship's id.
         */
        private void addLinkCell(int column, int row, String url) {
            Hyperlink link = new Hyperlink(column, row);
            addHyperlink(link);
            addHyperlinkRel(link, url);
        }

        private void addHyperlink(Hyperlink link) {
            if (hyperlinks == null) {
                hyperlinks = new ArrayList<>();
            }
            hyperlinks.add(link);
        }

        private MergedRange addMergedRange(MergedRange range) {
            if (mergedRanges == null) {
                mergedRanges = new ArrayList<>();
            }
            mergedRanges.add(range);
            return range;
        }

        /**
         * Ids are "rId" plus the new list size, so the first is rId1; relationships read from a
         * file keep their own ids in the same list.
         */
        private Relationship addRelationship() {
            if (relationships == null) {
                relationships = new ArrayList<>();
            }
            Relationship relationship = new Relationship(relationships.size() + 1);
            relationships.add(relationship);
            return relationship;
        }

        /**
         * The target is relative to the worksheet part and uses the ../drawings/drawing prefix
         * that getOrCreateDrawing parses back.
         */
        private Relationship addDrawingRel(Drawing drawing) {
            Relationship relationship = addRelationship();
            relationship.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
            relationship.target = "../drawings/drawing" + drawing.id + ".xml";
            return relationship;
        }

        /**
         * The URL is stored as an External target, and the link takes the relationship id so its
         * r:id attribute points at it.
         */
        private Relationship addHyperlinkRel(Hyperlink link, String url) {
            Relationship relationship = addRelationship();
            relationship.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
            relationship.target = url;
            relationship.targetMode = "External";
            link.relId = relationship.id;
            return relationship;
        }

        /**
         * With a drawing reference, follows the relationship to its target, takes N from
         * ../drawings/drawingN.xml and looks it up in the workbook, giving null when a step fails.
         * Without one, creates a drawing and a relationship to it and stores the relationship id.
         */
        private Drawing getOrCreateDrawing() {
            Drawing drawing;
            if (hasDrawing()) {
                Relationship relationship = findRelationship(drawingRelId);
                if (relationship != null) {
                    int id = Workbook.parseSheetIndex(relationship.target, "../drawings/drawing", ".xml");
                    if (id >= 0) {
                        return workbook.findDrawing(id);
                    }
                }
                drawing = null;
            } else {
                drawing = workbook.addDrawing();
                drawingRelId = addDrawingRel(drawing).id;
            }
            return drawing;
        }

        /**
         * Compares ids exactly; null when there is no list or no match.
         */
        private Relationship findRelationship(String id) {
            List<Relationship> list = relationships;
            if (list != null) {
                for (Relationship relationship : list) {
                    if (relationship.id.equals(id)) {
                        return relationship;
                    }
                }
            }
            return null;
        }

        private String getVisibility() {
            return visible ? "visible" : "hidden";
        }

        private boolean hasDrawing() {
            return drawingRelId != null;
        }

        /**
         * Changes the height used by rows without their own and the value written in
         * sheetFormatPr.
         */
        public void adjustDefaultRowHeight(float delta) {
            sheetFormat.defaultRowHeight += delta;
        }

        /**
         * Columns are zero-based and rows as written, so (0, 1, 2, 1) merges A1:C1.
         */
        public MergedRange mergeCells(int fromColumn, int fromRow, int toColumn, int toRow) {
            return addMergedRange(new MergedRange(fromColumn, fromRow, toColumn, toRow));
        }

        /**
         * Uses the row count plus one, not the highest row number: with rows 1 and 5 present the
         * new row is 3.
         */
        public Row addRow() {
            return createRow(rows.size() + 1);
        }

        /**
         * Inserts in rowNumber order, scanning back from the end so appending in order stays
         * cheap. A row with an existing number does not replace the old one: it goes in front of
         * it, and both are written.
         */
        public Row createRow(int rowNumber) {
            currentRow = rowNumber;
            Row row = new Row(this, rowNumber);
            int size = rows.size();
            if (size != 0 && rows.get(size - 1).rowNumber >= rowNumber) {
                int index;
                // Finds the last row with a smaller number: with rows 1, 3, 5 and a new 4 the loop
                // stops at 3, and the row goes in at position 2.
                for (index = rows.size() - 2; index >= 0 && rows.get(index).rowNumber >= rowNumber; index--) {
                }
                rows.add(index + 1, row);
                return row;
            }
            rows.add(row);
            return row;
        }

        /**
         * Each call adds a new format to the workbook's cellXfs.
         */
        public CellFormat newDefaultStyle() {
            return workbook.createDefaultStyle();
        }

        public CellFormat copyStyle(CellFormat source) {
            return workbook.copyStyle(source);
        }

        /**
         * Rows, columns, merged ranges, relationships and hyperlinks are copied, while cells share
         * their value and formula objects with the source. extraElements, sheetFormat, sheetViews,
         * pageMargins, pageSetup and printOptions are shared by reference, so changing one on
         * either sheet changes both.
         */
        public Sheet copy() {
            Sheet sheet = new Sheet(workbook);
            sheet.name = name;
            sheet.visible = visible;
            for (Row row : rows) {
                sheet.rows.add(row.copy(sheet));
            }
            for (Column column : columns) {
                sheet.columns.add(column.copy());
            }
            if (mergedRanges != null) {
                sheet.mergedRanges = new ArrayList<>();
                for (MergedRange range : mergedRanges) {
                    sheet.mergedRanges.add(range.copy());
                }
            }
            Drawing drawingCopy = null;
            // The drawing is copied under a new id, the drawing count plus one, and added to the
            // workbook.
            if (hasDrawing()) {
                sheet.drawingRelId = drawingRelId;
                Drawing drawing = getOrCreateDrawing();
                if (drawing != null) {
                    drawingCopy = drawing.copy();
                    drawingCopy.id = workbook.drawings.size() + 1;
                    workbook.drawings.add(drawingCopy);
                }
            }
            if (relationships != null) {
                sheet.relationships = new ArrayList<>();
                for (Relationship relationship : relationships) {
                    Relationship relationshipCopy = relationship.copy();
                    // The copied drawing relationship is pointed at the id given to drawingCopy
                    // above.
                    if (drawingCopy != null && relationshipCopy.id.equals(sheet.drawingRelId)) {
                        relationshipCopy.target = "../drawings/drawing" + drawingCopy.id + ".xml";
                    }
                    sheet.relationships.add(relationshipCopy);
                }
            }
            if (hyperlinks != null) {
                sheet.hyperlinks = new ArrayList<>();
                for (Hyperlink link : hyperlinks) {
                    sheet.hyperlinks.add(link.copy());
                }
            }
            sheet.extraElements = extraElements;
            sheet.sheetFormat = sheetFormat;
            sheet.sheetViews = sheetViews;
            sheet.pageMargins = pageMargins;
            sheet.pageSetup = pageSetup;
            sheet.printOptions = printOptions;
            return sheet;
        }

        /**
         * Zero-based column and row as given: cellRef(0, 1) gives A1.
         */
        public String cellRef(int column, int row) {
            return new CellRange(column, row).toString();
        }

        public float getDefaultRowHeight() {
            return sheetFormat.defaultRowHeight;
        }

        /**
         * Returns the row with that number, creating it when missing; currentRow is restored
         * because createRow moves it.
         */
        public Row getRow(int rowNumber) {
            for (Row row : rows) {
                if (row.rowNumber == rowNumber) {
                    return row;
                }
            }
            int current = currentRow;
            try {
                return createRow(rowNumber);
            } finally {
                currentRow = current;
            }
        }

        public List<Row> getRows() {
            return rows;
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getSheetId() {
            return sheetId;
        }

        public CellFormat getTopBorderStyleValue() {
            return workbook.getTopBorderStyle();
        }

        public CellFormat getHeaderStyleValue() {
            return workbook.getHeaderStyle();
        }

        public CellFormat getBoldStyleValue() {
            return workbook.getBoldStyle();
        }

        /**
         * Looks up by the column's index, the position it was created with, not by min or max.
         */
        public Column findColumn(int index) {
            for (Column column : columns) {
                if (column.index == index) {
                    return column;
                }
            }
            return null;
        }

        /**
         * Creates a PageSetup on first use, so the sheet then writes a pageSetup element.
         */
        public void setPageOrientation(PageSetup.PageOrientation orientation) {
            if (pageSetup == null) {
                pageSetup = new PageSetup();
            }
            pageSetup.orientation = orientation;
        }

        /**
         * Rows are 1-based inside; this shifts a zero-based row up by one, so row 0 becomes row 1.
         */
        public void setCellStringZeroBased(int column, int row, String text) {
            setCellString(column, row + 1, text);
        }

        /**
         * Goes through getRow and putString, so an existing row and cell are reused instead of
         * duplicated.
         */
        public void setCellString(int column, int row, String text) {
            getRow(row).putString(column, text);
        }

        /**
         * With a title: row 3, with the bold style as the row's default cell style and the title
         * in column 0. Without one: an empty row 2.
         */
        public Row addTitleRow(String title) {
            Row row;
            if (title != null && title.length() > 0) {
                row = createRow(3);
                row.setCellStyle(getBoldStyleValue());
                row.setString(0, title);
            } else {
                row = createRow(2);
            }
            return row;
        }

        /**
         * Adds an italic, right-aligned label in the given column of the title row. Each call adds
         * a new style and a new font to the workbook lists.
         */
        public Row addLabeledValue(String title, String label, int column) {
            Row row = addTitleRow(title);
            if (label != null && label.length() > 0) {
                CellFormat style;
                if (row.getCellStyle() != null) {
                    style = copyStyle(row.getCellStyle());
                } else {
                    // Without a title the row came from createRow(2); its number moves from 2 to 3
                    // here, after it was already placed.
                    row.rowNumber++;
                    style = workbook.createDefaultStyle();
                }
                (style.font = workbook.copyDefaultFont()).italic = true;
                style.alignment = new Alignment(Alignment.HorizontalAlignment.Right);
                // The label's font is a fresh copy of the default made italic, not the row style's
                // font, so the label is italic but not bold.
                row.setString(column, label).setStyle(style);
            }
            return row;
        }

        /**
         * The height becomes 1.2 times the current one, so 15 becomes 18, and the title in column
         * 0 uses a new bold size-14 font.
         */
        public Row addBigTitleRow(String title) {
            Row row = addRow();
            row.setHeight(row.getHeight() * 1.2F);
            Font font = workbook.copyDefaultFont();
            font.bold = true;
            font.size = 14;
            CellFormat style = workbook.createStyleWithFont(font);
            row.setString(0, title).setStyle(style);
            return row;
        }

        /** The worksheet's child elements in the order that the schema requires. */
        private static final List<String> ELEMENT_ORDER = Arrays.asList("sheetPr", "dimension", "sheetViews",
                "sheetFormatPr", "cols", "sheetData", "sheetCalcPr", "sheetProtection", "protectedRanges", "scenarios",
                "autoFilter", "sortState", "dataConsolidate", "customSheetViews", "mergeCells", "phoneticPr",
                "conditionalFormatting", "dataValidations", "hyperlinks", "printOptions", "pageMargins", "pageSetup",
                "headerFooter", "rowBreaks", "colBreaks", "customProperties", "cellWatches", "ignoredErrors", "smartTags",
                "drawing", "legacyDrawing", "legacyDrawingHF", "drawingHF", "picture", "oleObjects", "controls",
                "webPublishItems", "tableParts", "extLst");

        /**
         * Writes the extra elements whose place in ELEMENT_ORDER is from "from" up to, not
         * including, "to"; a null "from" also takes the unknown ones, a null "to" runs to the end.
         */
        private void writeExtras(XmlWriter writer, String from, String to) {
            List<XmlWriter.XmlElement> extras = extraElements;
            if (extras != null) {
                for (XmlWriter.XmlElement element : extras) {
                    int index = ELEMENT_ORDER.indexOf(element.name);
                    // For from "phoneticPr" and to "hyperlinks" the window is positions 15 to 17,
                    // so conditionalFormatting and dataValidations read from a file land after
                    // mergeCells and before hyperlinks. Unknown names have position -1, which only
                    // a null from admits.
                    if (index >= (from == null ? -1 : ELEMENT_ORDER.indexOf(from))
                            && index < (to == null ? ELEMENT_ORDER.size() : ELEMENT_ORDER.indexOf(to))) {
                        element.writeTo(writer);
                    }
                }
            }
        }

        /**
         * Extra elements are written at their place in the schema's element order; unknown ones
         * come first, before sheetViews.
         */
        public void writeXml(XmlWriter writer) {
            writer.beginTag("worksheet").increaseIndent().newLineAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main")
                    .newLineAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships").closeStartTag().decreaseIndent();
            writeExtras(writer, null, "sheetViews");
            sheetViews.writeXml(writer);
            sheetFormat.writeXml(writer);
            // cols is left out when the sheet has no columns.
            if (columns.size() > 0) {
                writer.startTag("cols");
                for (Column column : columns) {
                    column.writeXml(writer);
                }
                writer.endTag();
            }
            // sheetData is written even when there are no rows.
            writer.startTag("sheetData");
            for (Row row : rows) {
                row.writeXml(writer);
            }
            writer.endTag();
            writeExtras(writer, "sheetCalcPr", "mergeCells");
            if (mergedRanges != null && mergedRanges.size() > 0) {
                writer.beginTag("mergeCells").attributeInt("count", mergedRanges.size()).closeStartTag();
                for (MergedRange range : mergedRanges) {
                    range.writeXml(writer);
                }
                writer.endTag();
            }
            writeExtras(writer, "phoneticPr", "hyperlinks");
            if (hyperlinks != null && hyperlinks.size() > 0) {
                writer.startTag("hyperlinks");
                for (Hyperlink link : hyperlinks) {
                    link.writeXml(writer);
                }
                writer.endTag();
            }
            if (printOptions != null) {
                printOptions.writeXml(writer);
            }
            // pageMargins is always written; printOptions and pageSetup only when present.
            pageMargins.writeXml(writer);
            if (pageSetup != null) {
                pageSetup.writeXml(writer);
            }
            writeExtras(writer, "headerFooter", "rowBreaks");
            // Manual row breaks come from rows whose pageBreak is 1; count and manualBreakCount
            // are both the number found.
            List<Row> breaks = new ArrayList<>();
            for (Row row : rows) {
                if (row.pageBreak == 1) {
                    breaks.add(row);
                }
            }
            if (breaks.size() > 0) {
                writer.beginTag("rowBreaks").attributeInt("count", breaks.size()).attributeInt("manualBreakCount", breaks.size()).closeStartTag();
                for (Row row : breaks) {
                    writer.openStartTag("brk").attributeInt("id", row.rowNumber).attributeInt("max", 16383).attributeInt("man", 1).closeEmptyTag();
                }
                writer.endTag();
            }
            writeExtras(writer, "rowBreaks", "drawing");
            // The drawing reference sits between the extras from rowBreaks to smartTags and those
            // from legacyDrawing on.
            if (drawingRelId != null) {
                writer.emptyElementString("drawing", "r:id", drawingRelId);
            }
            writeExtras(writer, "legacyDrawing", null);
            writer.endTag();
        }

        /**
         * Adds the border to the workbook's list; the sheet keeps no border of its own.
         */
        public Border createBorder() {
            return workbook.createBorder();
        }

        /**
         * The index is the current column count, so columns added in order get 0, 1, 2 and write
         * min and max 1, 2, 3.
         */
        public Column addColumn(float width) {
            return createColumn(columns.size(), width);
        }

        /**
         * Width -1 means no width attribute is written.
         */
        public Column addColumnAt(int index) {
            return createColumn(index, -1.0F);
        }

        /**
         * Appends without sorting or checking for an existing index; customWidth is set to 1 in
         * every case.
         */
        public Column createColumn(int index, float width) {
            Column column = new Column(index);
            column.width = width;
            column.customWidth = 1;
            columns.add(column);
            return column;
        }

        public Fill createSolidFill(String rgb) {
            return workbook.createSolidFill(rgb);
        }

        /**
         * A hyperlink on a cell or range, pointing by relId at a relationship that holds the
         * target.
         */
        private static class Hyperlink {
            private CellRange range;
            private String relId;

            public Hyperlink(int column, int row) {
                range = new CellRange(column, row);
            }

            /**
             * Copies the range and keeps the relId, so it names the same-numbered relationship in
             * the copied list.
             */
            public Hyperlink copy() {
                return new Hyperlink(relId, range.copy());
            }

            public void writeXml(XmlWriter writer) {
                writer.openStartTag("hyperlink").attributeString("r:id", relId).attributeString("ref", range.toString()).closeEmptyTag();
            }

            public Hyperlink(String relId, String ref) {
                this(relId, new CellRange(ref));
            }

            public Hyperlink(String relId, CellRange range) {
                this.relId = relId;
                this.range = range;
            }
        }

        /**
         * One mergeCell entry holding the merged range.
         */
        public static class MergedRange {
            private CellRange range;

            public MergedRange(int fromColumn, int fromRow, int toColumn, int toRow) {
                range = new CellRange(fromColumn, fromRow, toColumn, toRow);
            }

            public MergedRange copy() {
                return new MergedRange(range.copy());
            }

            public void writeXml(XmlWriter writer) {
                writer.emptyElementString("mergeCell", "ref", range.toString());
            }

            public MergedRange(String ref) {
                range = new CellRange(ref);
            }

            public MergedRange(CellRange range) {
                this.range = range;
            }
        }

        /**
         * A col element. min and max are 1-based column numbers, starting as index plus one.
         * Fields at -1 mean unset and stay off the written element; bestFit starts at 1 and is
         * therefore written unless changed.
         */
        public static class Column {
            private CellFormat style;
            private float width = -1.0F;
            private int customWidth = -1;
            private int bestFit = 1;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            int phonetic = -1;
            private int index;
            int min;
            int max;

            public Column(int index) {
                this.index = index;
                max = min = index + 1;
            }

            // Converts a cell reference such as "$AB12" to a zero-based column index.
            public static int columnIndex(String ref) {
                char[] chars = ref.toUpperCase(Locale.ROOT).toCharArray();
                int result = 0;
                for (int i = 0; i < chars.length; i++) {
                    int c = chars[i];
                    // $ is allowed only as the first character; a later $ throws
                    // IllegalArgumentException.
                    if (c == '$') {
                        if (i != 0) {
                            throw new IllegalArgumentException("Bad col ref format '" + ref + "'");
                        }
                    } else if (c < '0' || c > '9') {
                        c -= 64;
                        result = result * 26 + c;
                    }
                }
                // Turns the 1-based result into a zero-based index, so "AB12" gives 27; a
                // reference with no letters gives -1.
                result--;
                return result;
            }

            /**
             * Inverse of columnIndex: 0 gives A, 25 gives Z, 27 gives AB (27 % 26 = 1 is B, then
             * 27 / 26 - 1 = 0 is A). Subtracting 1 after each division gives a numbering with no
             * zero digit.
             */
            public static String columnName(int index) {
                StringBuilder builder = new StringBuilder();
                do {
                    builder.insert(0, (char) (index % 26 + 65));
                    index = index / 26 - 1;
                } while (index >= 0);
                return builder.toString();
            }

            /**
             * Field-by-field copy; the style object is shared with the source.
             */
            private Column copy() {
                Column column = new Column(index);
                column.min = min;
                column.max = max;
                column.width = width;
                column.customWidth = customWidth;
                column.bestFit = bestFit;
                column.style = style;
                column.hidden = hidden;
                column.outlineLevel = outlineLevel;
                column.collapsed = collapsed;
                column.phonetic = phonetic;
                return column;
            }

            public void setWidth(float width) {
                this.width = width;
            }

            /**
             * Adds to the current width and marks it custom; an unset width of -1 is included, so
             * adjustWidth(10) on an unset column gives 9.
             */
            public void adjustWidth(float delta) {
                width += delta;
                customWidth = 1;
            }

            public float getWidth() {
                return width;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            /**
             * min and max are always written; every other attribute only when set.
             */
            public void writeXml(XmlWriter writer) {
                writer.openStartTag("col").attributeInt("min", min).attributeInt("max", max);
                if (width != -1.0F) {
                    writer.attributeFloat("width", width);
                }
                if (customWidth != -1) {
                    writer.attributeInt("customWidth", customWidth);
                }
                if (bestFit != -1) {
                    writer.attributeInt("bestFit", bestFit);
                }
                if (hidden != -1) {
                    writer.attributeInt("hidden", hidden);
                }
                if (style != null) {
                    writer.attributeInt("style", style.id);
                }
                if (outlineLevel != -1) {
                    writer.attributeInt("outlineLevel", outlineLevel);
                }
                if (collapsed != -1) {
                    writer.attributeInt("collapsed", collapsed);
                }
                if (phonetic != -1) {
                    writer.attributeInt("phonetic", phonetic);
                }
                writer.closeEmptyTag();
            }
        }

        /**
         * A row element. Fields at -1 mean unset and stay off the written element. cellStyle is a
         * default applied to cells created later, while rowStyle is the row's own s attribute.
         */
        public static class Row {
            private CellFormat cellStyle;
            private CellFormat rowStyle;
            String spans;
            private List<Cell> cells = new ArrayList<>();
            int customFormat = -1;
            public int hidden = -1;
            int outlineLevel = -1;
            int collapsed = -1;
            private float height = -1.0F;
            private int customHeight = -1;
            int phonetic = -1;
            int thickBottom = -1;
            int thickTop = -1;
            private Sheet sheet;
            public int rowNumber;
            /**
             * Set to 1 to have Sheet.writeXml list this row in rowBreaks.
             */
            public int pageBreak = -1;

            public Row(Sheet sheet, int rowNumber) {
                this.sheet = sheet;
                this.rowNumber = rowNumber;
            }

            /**
             * Linear search by column; returns the first match, or null when the row has no such
             * cell.
             */
            private Cell findCell(int column) {
                for (Cell cell : cells) {
                    if (cell.column == column) {
                        return cell;
                    }
                }
                return null;
            }

            public void setCellStyle(CellFormat style) {
                cellStyle = style;
            }

            public void writeXml(XmlWriter writer) {
                writer.beginTag("row").attributeInt("r", rowNumber);
                if (hidden != -1) {
                    writer.attributeInt("hidden", hidden);
                }
                if (outlineLevel != -1) {
                    writer.attributeInt("outlineLevel", outlineLevel);
                }
                if (collapsed != -1) {
                    writer.attributeInt("collapsed", collapsed);
                }
                if (rowStyle != null) {
                    writer.attributeInt("s", rowStyle.id);
                    // customFormat goes out only together with s.
                    writer.attributeInt("customFormat", customFormat);
                }
                if (phonetic != -1) {
                    writer.attributeInt("ph", phonetic);
                }
                if (height != -1.0F) {
                    writer.attributeFloat("ht", height);
                }
                if (customHeight != -1) {
                    writer.attributeInt("customHeight", customHeight);
                }
                if (thickBottom != -1) {
                    writer.attributeInt("thickBot", thickBottom);
                }
                if (thickTop != -1) {
                    writer.attributeInt("thickTop", thickTop);
                }
                if (spans != null) {
                    writer.attributeString("spans", spans);
                }
                writer.closeStartTag();
                for (Cell cell : cells) {
                    // Callers may move a row after filling it, so cells follow the row's number.
                    cell.row = rowNumber;
                    cell.writeXml(writer);
                }
                writer.endTag();
            }

            /** Marks the row's used columns as 1 to lastColumn (the "spans" hint). */
            public void setFormulaRow(int lastColumn) {
                spans = "1:" + lastColumn;
            }

            /**
             * The row's default cellStyle is applied to the new cell. Cells are kept in column
             * order as rows are in createRow; a cell for an existing column goes in front of the
             * old one instead of replacing it.
             */
            public Cell createCell(int column) {
                Cell cell = new Cell(sheet, column, rowNumber);
                if (cellStyle != null) {
                    cell.setStyle(cellStyle);
                }
                int size = cells.size();
                if (size != 0 && cells.get(size - 1).column >= column) {
                    int index;
                    for (index = cells.size() - 2; index >= 0 && cells.get(index).column >= column; index--) {
                    }
                    cells.add(index + 1, cell);
                    return cell;
                }
                cells.add(cell);
                return cell;
            }

            /**
             * Creates a new cell even when the column already has one; putString and putFormula
             * reuse an existing cell.
             */
            public Cell setNumber(int column, double value) {
                Cell cell = createCell(column);
                cell.setNumber(value);
                return cell;
            }

            public Cell setInt(int column, int value) {
                Cell cell = createCell(column);
                cell.setInt(value);
                return cell;
            }

            public Cell setString(int column, String text) {
                Cell cell = createCell(column);
                cell.setSharedString(text);
                return cell;
            }

            /**
             * The cell's row at creation goes into the hyperlink reference, so changing rowNumber
             * later does not move the link.
             */
            public Cell setLinkCell(int column, String text, String url) {
                Cell cell = createCell(column);
                cell.setSharedString(text);
                sheet.addLinkCell(cell.column, cell.row, url);
                return cell;
            }

            public Cell setFormula(int column, String formula) {
                Cell cell = createCell(column);
                cell.setFormulaText(formula);
                return cell;
            }

            /**
             * Builds SUM over one column: column 2, rows 1 to 10 gives SUM(C1:C10).
             */
            public Cell setSumFormula(int column, int fromRow, int toRow) {
                return setFormula(column, new CellRange(column, fromRow, column, toRow).toSumFormula());
            }

            /**
             * Height relative to the sheet default: with default 15, an offset of 3 gives 18, and
             * the height is marked custom.
             */
            public void setHeightOffset(float offset) {
                setHeight(sheet.sheetFormat.defaultRowHeight + offset);
            }

            /**
             * Cells are copied into the target sheet, and the style references and attributes
             * listed below are carried over.
             */
            public Row copy(Sheet target) {
                Row row = new Row(target, rowNumber);
                for (Cell cell : cells) {
                    row.cells.add(cell.copy(target));
                }
                row.cellStyle = cellStyle;
                row.rowStyle = rowStyle;
                row.customFormat = customFormat;
                row.hidden = hidden;
                row.outlineLevel = outlineLevel;
                row.collapsed = collapsed;
                row.height = height;
                row.customHeight = customHeight;
                row.phonetic = phonetic;
                row.spans = spans;
                row.thickBottom = thickBottom;
                row.thickTop = thickTop;
                return row;
            }

            /**
             * Falls back to the sheet default when no height has been set.
             */
            public float getHeight() {
                if (height != -1.0F) {
                    return height;
                }
                return sheet.sheetFormat.defaultRowHeight;
            }

            public CellFormat getCellStyle() {
                return cellStyle;
            }

            /**
             * Throws NullPointerException when the row has no cell in that column.
             */
            public CellFormat getCellStyleAt(int column) {
                return findCell(column).getStyle();
            }

            /**
             * Converts by cell type: shared and other strings are parsed, so "abc" gives the
             * default; numbers come back as stored, booleans as 1 or 0 and dates as milliseconds
             * since the epoch. A missing cell or null value gives the default.
             */
            public double getNumber(int column, double defaultValue) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null) {
                    String text;
                    switch (cell.type) {
                        case SharedString:
                            text = sheet.workbook.sharedStrings.getString((Integer) cell.value);
                            break;
                        case Number:
                            if (cell.value instanceof Integer) {
                                return ((Integer) cell.value).intValue();
                            }
                            return (Double) cell.value;
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? 1.0 : 0.0;
                        case Date:
                            return ((Date) cell.value).getTime();
                        case RichText:
                            text = ((RichText) cell.value).getText();
                            break;
                        case StringX:
                            text = (String) cell.value;
                            break;
                        default:
                            text = null;
                            break;
                    }
                    if (text != null) {
                        // Parsing goes through float, so text such as "0.1" comes back with float
                        // precision, about 0.10000000149.
                        float parsed;
                        try {
                            parsed = Float.parseFloat(text);
                        } catch (Throwable e) {
                            return defaultValue;
                        }
                        return parsed;
                    }
                }
                return defaultValue;
            }

            /**
             * Like getNumber but for ints: text must parse as an int, so "2.5" gives the default;
             * a Double is truncated toward zero, and a Date's millisecond count is cast to int,
             * keeping only its low 32 bits.
             */
            public int getInt(int column, int defaultValue) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null) {
                    String text;
                    switch (cell.type) {
                        case SharedString:
                            text = sheet.workbook.sharedStrings.getString((Integer) cell.value);
                            break;
                        case Number:
                            if (cell.value instanceof Integer) {
                                return (Integer) cell.value;
                            }
                            return (int) ((Double) cell.value).doubleValue();
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? 1 : 0;
                        case Date:
                            return (int) ((Date) cell.value).getTime();
                        case RichText:
                            text = ((RichText) cell.value).getText();
                            break;
                        case StringX:
                            text = (String) cell.value;
                            break;
                        default:
                            text = null;
                            break;
                    }
                    if (text != null) {
                        try {
                            return Integer.parseInt(text);
                        } catch (Throwable e) {
                            return defaultValue;
                        }
                    }
                }
                return defaultValue;
            }

            /**
             * Integer numbers print as they are; doubles keep at most four fraction digits with no
             * grouping, so 3.14159 gives "3.1416" and 1234567.0 gives "1234567". Booleans give "1"
             * or "0", dates the formatDate form.
             */
            public String getString(int column, String defaultValue) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null) {
                    switch (cell.type) {
                        case SharedString:
                            return sheet.workbook.sharedStrings.getString((Integer) cell.value);
                        case Number: {
                            if (cell.value instanceof Integer) {
                                return String.valueOf(cell.value);
                            }
                            Workbook workbook = sheet.workbook;
                            if (workbook.numberFormat == null) {
                                // Created once per workbook; DecimalFormat follows the default
                                // locale, which decides the decimal separator.
                                workbook.numberFormat = new DecimalFormat("#");
                                workbook.numberFormat.setMaximumFractionDigits(4);
                                workbook.numberFormat.setGroupingUsed(false);
                            }
                            return workbook.numberFormat.format(cell.value);
                        }
                        case Boolean:
                            return ((Boolean) cell.value).booleanValue() ? "1" : "0";
                        case Date:
                            return Workbook.formatDate((Date) cell.value);
                        case RichText:
                            return ((RichText) cell.value).getText();
                        default:
                            return (String) cell.value;
                    }
                }
                return defaultValue;
            }

            /**
             * A missing or non-date cell gives the epoch, new Date(0), not null.
             */
            public Date getDate(int column) {
                Cell cell = findCell(column);
                if (cell != null && cell.value != null && cell.type == Cell.CellType.Date) {
                    return (Date) cell.value;
                }
                return new Date(0L);
            }

            /**
             * A missing cell reports Number, the type new cells start with.
             */
            public Cell.CellType getCellType(int column) {
                Cell cell = findCell(column);
                if (cell != null) {
                    return cell.type;
                }
                return Cell.CellType.Number;
            }

            /**
             * Reuses the cell in that column when there is one, else creates it.
             */
            public Cell putString(int column, String text) {
                Cell cell = findCell(column);
                if (cell == null) {
                    return setString(column, text);
                }
                cell.setSharedString(text);
                return cell;
            }

            /**
             * Reuses the cell in that column when there is one; the formula replaces any earlier
             * one.
             */
            public Cell putFormula(int column, String formula) {
                Cell cell = findCell(column);
                if (cell == null) {
                    return setFormula(column, formula);
                }
                cell.setFormulaText(formula);
                return cell;
            }

            /**
             * Any explicit height also sets customHeight to 1.
             */
            public void setHeight(float height) {
                this.height = height;
                customHeight = 1;
            }
        }

        /**
         * One c element: a value whose Java type follows the cell type (Integer index, Double or
         * Integer, Boolean, Date, RichText or String), an optional formula and a style reference.
         */
        public static class Cell {
            private Object value;
            private FormulaInfo formula;
            private CellFormat style;
            private int cm = -1;
            private int vm = -1;
            private int phonetic = -1;
            private Sheet sheet;
            public int column;
            /**
             * Set from the row at creation; used for the r attribute and for the hyperlink
             * setLinkCell makes.
             */
            private int row;
            private CellType type;

            public Cell(Sheet sheet, int column, int row) {
                this.sheet = sheet;
                this.column = column;
                this.row = row;
                type = CellType.Number;
            }

            /**
             * Value, formula and style are shared with the source cell, not duplicated.
             */
            private Cell copy(Sheet target) {
                Cell cell = new Cell(target, column, row);
                cell.value = value;
                cell.formula = formula;
                cell.type = type;
                cell.style = style;
                cell.cm = cm;
                cell.vm = vm;
                cell.phonetic = phonetic;
                return cell;
            }

            /**
             * A leading "=" is dropped, and the formula is escaped here because FormulaInfo writes
             * its text raw. For example, "=A1>0" is stored as "A1&gt;0".
             */
            private void setFormulaText(String formula) {
                if (formula != null) {
                    if (formula.startsWith("=")) {
                        formula = formula.substring(1);
                    }
                    formula = Workbook.escapeXml(formula).replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
                }
                // A null formula still creates a FormulaInfo, holding null text.
                this.formula = new FormulaInfo(formula);
            }

            public CellFormat getStyle() {
                return style;
            }

            public void setStyle(CellFormat style) {
                this.style = style;
            }

            public void setNumber(double number) {
                value = number;
                type = CellType.Number;
            }

            public void setInt(int number) {
                value = number;
                type = CellType.Number;
            }

            public void setSharedString(String text) {
                // Non-empty text is added to the workbook's string table and the cell keeps the
                // index; null or empty text leaves no value, so the cell is written as an empty
                // element still carrying t="s".
                value = text != null && text.length() != 0 ? Integer.valueOf(sheet.workbook.sharedStrings.addString(text)) : null;
                type = CellType.SharedString;
            }

            /**
             * A cell with neither value nor formula is written as a self-closing element;
             * otherwise the formula comes before the value. The value's form follows the type:
             * indexes and booleans as ints, dates through formatDate, rich text as an is element
             * and other strings escaped.
             */
            public void writeXml(XmlWriter writer) {
                boolean empty = value == null && formula == null;
                if (empty) {
                    writer.openStartTag("c");
                } else {
                    writer.beginTag("c");
                }
                // Column and row become the reference: column 2 in row 7 gives "C7".
                writer.attributeString("r", Column.columnName(column) + row);
                if (style != null) {
                    writer.attributeInt("s", style.id);
                }
                if (cm != -1) {
                    writer.attributeInt("cm", cm);
                }
                if (vm != -1) {
                    writer.attributeInt("vm", vm);
                }
                if (phonetic != -1) {
                    writer.attributeInt("ph", phonetic);
                }
                switch (type) {
                    case SharedString:
                        writer.attributeString("t", "s");
                        break;
                    case Number:
                        writer.attributeString("t", "n");
                        break;
                    case Boolean:
                        writer.attributeString("t", "b");
                        break;
                    case Date:
                        writer.attributeString("t", "d");
                        break;
                    case RichText:
                        writer.attributeString("t", "inlineStr");
                        break;
                    case StringX:
                        writer.attributeString("t", "str");
                        break;
                    case Error:
                        writer.attributeString("t", "e");
                        break;
                    default:
                        break;
                }
                if (empty) {
                    writer.closeEmptyTag();
                } else {
                    writer.closeStartTag();
                    if (formula != null) {
                        formula.writeXml(writer);
                    }
                    if (value != null) {
                        switch (type) {
                            case SharedString:
                                writer.intElement("v", (Integer) value);
                                break;
                            case Number:
                                if (value instanceof Integer) {
                                    writer.intElement("v", (Integer) value);
                                    break;
                                }
                                writer.doubleElement("v", (Double) value);
                                break;
                            case Boolean:
                                writer.intElement("v", ((Boolean) value).booleanValue() ? 1 : 0);
                                break;
                            case Date:
                                writer.stringElement("v", Workbook.formatDate((Date) value));
                                break;
                            case RichText:
                                ((RichText) value).writeXml(writer);
                                break;
                            default:
                                writer.stringElement("v", Workbook.escapeXml((String) value));
                                break;
                        }
                    }
                    writer.endTag();
                }
            }

            /**
             * The f element; attributes go out in fixed order, aca, bx, ca, del1, del2, dt2D, r1,
             * r2, ref, si and t, each only when set.
             */
            public static class FormulaInfo {
                private String r1;
                private String r2;
                private String ref;
                private String t;
                private int aca = -1;
                private int bx = -1;
                private int ca = -1;
                private int del1 = -1;
                private int del2 = -1;
                private int dt2D = -1;
                private int si = -1;
                private String text;

                public FormulaInfo(String text) {
                    this.text = text;
                }

                public void writeXml(XmlWriter writer) {
                    writer.beginTag("f");
                    if (aca != -1) {
                        writer.attributeInt("aca", aca);
                    }
                    if (bx != -1) {
                        writer.attributeInt("bx", bx);
                    }
                    if (ca != -1) {
                        writer.attributeInt("ca", ca);
                    }
                    if (del1 != -1) {
                        writer.attributeInt("del1", del1);
                    }
                    if (del2 != -1) {
                        writer.attributeInt("del2", del2);
                    }
                    if (dt2D != -1) {
                        writer.attributeInt("dt2D", dt2D);
                    }
                    if (r1 != null) {
                        writer.attributeString("r1", r1);
                    }
                    if (r2 != null) {
                        writer.attributeString("r2", r2);
                    }
                    if (ref != null) {
                        writer.attributeString("ref", ref);
                    }
                    if (si != -1) {
                        writer.attributeInt("si", si);
                    }
                    if (t != null) {
                        writer.attributeString("t", t);
                    }
                    writer.openBody(false);
                    writer.writeRaw(text);
                    writer.endElement(false);
                }
            }

            /**
             * Each type maps to a t attribute value: StringX str, SharedString s, RichText
             * inlineStr, Number n, Boolean b, Date d and Error e, in both readCell and writeXml.
             */
            public enum CellType {
                StringX,
                SharedString,
                RichText,
                Number,
                Boolean,
                Date,
                Error
            }
        }

        /**
         * A single cell such as "B2" when to is null, otherwise a range such as "A1:C3".
         */
        public static class CellRange {
            private String from;
            private String to;

            public CellRange(int column, int row) {
                this(Column.columnName(column), row);
            }

            public CellRange copy() {
                return new CellRange(from, to);
            }

            /**
             * Wraps the range text, so A1:A3 gives SUM(A1:A3).
             */
            public String toSumFormula() {
                return "SUM(" + toString() + ")";
            }

            @Override
            public String toString() {
                if (to == null) {
                    return from;
                }
                return from.concat(":").concat(to);
            }

            /**
             * Zero-based columns, rows as given: (0, 1, 2, 3) gives A1:C3.
             */
            public CellRange(int fromColumn, int fromRow, int toColumn, int toRow) {
                this(Column.columnName(fromColumn) + fromRow, Column.columnName(toColumn) + toRow);
            }

            public CellRange(String from) {
                this.from = from;
                to = null;
            }

            /**
             * CellRange("B", 2) gives the single cell B2.
             */
            public CellRange(String column, int row) {
                this(column + row, null);
            }

            public CellRange(String from, String to) {
                this.from = from;
                this.to = to;
            }
        }

        /**
         * Inline rich text whose runs are written inside an is element.
         */
        public static class RichText {
            private List<RichTextRun> runs = new ArrayList<>();

            /**
             * Concatenates run texts in order, skipping runs without text; no runs give "".
             */
            public static String joinText(List<RichTextRun> runs) {
                StringBuilder builder = new StringBuilder();
                for (RichTextRun run : runs) {
                    String text = run.getText();
                    if (text != null) {
                        builder.append(text);
                    }
                }
                return builder.toString();
            }

            public RichTextRun addRun(RichTextRun run) {
                runs.add(run);
                return run;
            }

            public String getText() {
                return joinText(runs);
            }

            public void writeXml(XmlWriter writer) {
                writer.beginTag("is").closeStartTag();
                for (RichTextRun run : runs) {
                    run.writeXml(writer);
                }
                writer.endTag();
            }
        }
    }

    /**
     * A font entry in styles.xml, referred to by id. Fields at -1 or null stay off the written
     * element, and boolean flags are written only when true.
     */
    public static class Font {
        public Color color;
        private String name;
        public String scheme;
        public String vertAlign;
        public boolean bold;
        public boolean italic;
        public boolean underline;
        public int size = -1;
        private int family = -1;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;
        public boolean outline = false;
        public boolean shadow = false;
        public boolean strike = false;
        private int id;

        public Font(int id) {
            this.id = id;
        }

        /**
         * Child order is fixed: sz, color, name, family, scheme, vertAlign, then the flag elements
         * and charset.
         */
        public void writeXml(XmlWriter writer) {
            writer.startTag("font");
            if (size != -1) {
                writer.emptyElementInt("sz", "val", size);
            }
            if (color != null) {
                color.writeXml(writer);
            }
            if (name != null) {
                writer.emptyElementString("name", "val", name);
            }
            if (family != -1) {
                writer.emptyElementInt("family", "val", family);
            }
            if (scheme != null) {
                writer.emptyElementString("scheme", "val", scheme);
            }
            if (vertAlign != null) {
                writer.emptyElementString("vertAlign", "val", vertAlign);
            }
            if (bold) {
                writer.emptyElement("b");
            }
            if (italic) {
                writer.emptyElement("i");
            }
            if (underline) {
                writer.emptyElement("u");
            }
            if (outline) {
                writer.emptyElement("outline");
            }
            if (shadow) {
                writer.emptyElement("shadow");
            }
            if (strike) {
                writer.emptyElement("strike");
            }
            if (charset != -1) {
                writer.emptyElementInt("charset", "val", charset);
            }
            if (condense) {
                writer.emptyElement("condense");
            }
            if (extend) {
                writer.emptyElement("extend");
            }
            writer.endTag();
        }
    }

    /**
     * A fill entry referred to by id from cell formats; holds a pattern fill or a gradient fill.
     */
    public static class Fill {
        private GradientFill gradientFill;
        private int id;
        private PatternFill patternFill;

        public Fill(int id) {
            this.id = id;
        }

        /**
         * When both are set only the pattern fill is written.
         */
        public void writeXml(XmlWriter writer) {
            writer.startTag("fill");
            if (patternFill != null) {
                patternFill.writeXml(writer);
            } else if (gradientFill != null) {
                gradientFill.writeXml(writer);
            }
            writer.endTag();
        }

        public Fill(int id, PatternFill patternFill) {
            this.id = id;
            this.patternFill = patternFill;
        }

        /**
         * Zero values of top, bottom, left, right and degree count as unset and are not written.
         */
        public static class GradientFill {
            float top;
            float bottom;
            float left;
            float right;
            int degree;
            String type;
            private List<GradientStop> stops = new ArrayList<>();

            public void addStop(GradientStop stop) {
                stops.add(stop);
            }

            public void writeXml(XmlWriter writer) {
                writer.beginTag("gradientFill");
                if (type != null) {
                    writer.attributeString("type", type);
                }
                if (top != 0.0F) {
                    writer.attributeFloat("top", top);
                }
                if (bottom != 0.0F) {
                    writer.attributeFloat("bottom", bottom);
                }
                if (left != 0.0F) {
                    writer.attributeFloat("left", left);
                }
                if (right != 0.0F) {
                    writer.attributeFloat("right", right);
                }
                if (degree != 0) {
                    writer.attributeInt("degree", degree);
                }
                writer.closeStartTag();
                for (GradientStop stop : stops) {
                    stop.writeXml(writer);
                }
                writer.endTag();
            }

            /**
             * One gradient stop: its position and an optional color.
             */
            public static class GradientStop {
                private int position;
                private Color color;

                public void writeXml(XmlWriter writer) {
                    writer.beginTag("stop").attributeInt("position", position).closeStartTag();
                    if (color != null) {
                        color.writeXml(writer);
                    }
                    writer.endTag();
                }
            }
        }

        public static class PatternFill {
            public Color bgColor;
            public String type;
            public Color fgColor;

            public PatternFill() {
            }

            /**
             * patternType is written as it stands, then fgColor before bgColor, each under its own
             * tag through writeNamed.
             */
            public void writeXml(XmlWriter writer) {
                writer.beginTag("patternFill").attributeString("patternType", type).closeStartTag();
                if (fgColor != null) {
                    fgColor.writeNamed(writer, "fgColor");
                }
                if (bgColor != null) {
                    bgColor.writeNamed(writer, "bgColor");
                }
                writer.endTag();
            }

            /**
             * The enum constant's name is the attribute value: none, lightGray or solid.
             */
            public PatternFill(PatternType type) {
                this.type = type.toString();
            }

            public PatternFill(PatternType type, Color fgColor) {
                this(type);
                this.fgColor = fgColor;
            }
        }

        private enum PatternType {
            none,
            lightGray,
            solid
        }
    }

    /**
     * A border entry referred to by id. Side order on write is left, right, top, bottom, diagonal,
     * horizontal, vertical; sides with undefined style produce nothing.
     */
    public static class Border {
        public BorderSide diagonal;
        public BorderSide horizontal;
        public BorderSide vertical;
        public int diagonalDown = -1;
        public int diagonalUp = -1;
        public int outline = -1;
        private int id;
        public BorderSide left;
        public BorderSide right;
        public BorderSide top;
        public BorderSide bottom;

        /**
         * The four main sides start black with undefined style, so setting a style is enough to
         * make a side appear.
         */
        public Border(int id) {
            this.id = id;
            Color black = new Color(Color.NamedColor.Black);
            left = new BorderSide("left", black);
            right = new BorderSide("right", black);
            top = new BorderSide("top", black);
            bottom = new BorderSide("bottom", black);
        }

        public void writeXml(XmlWriter writer) {
            writer.beginTag("border");
            if (diagonalDown != -1) {
                writer.attributeInt("diagonalDown", diagonalDown);
            }
            if (diagonalUp != -1) {
                writer.attributeInt("diagonalUp", diagonalUp);
            }
            if (outline != -1) {
                writer.attributeInt("outline", outline);
            }
            writer.closeStartTag();
            if (left != null) {
                left.writeXml(writer);
            }
            if (right != null) {
                right.writeXml(writer);
            }
            if (top != null) {
                top.writeXml(writer);
            }
            if (bottom != null) {
                bottom.writeXml(writer);
            }
            if (diagonal != null) {
                diagonal.writeXml(writer);
            }
            if (horizontal != null) {
                horizontal.writeXml(writer);
            }
            if (vertical != null) {
                vertical.writeXml(writer);
            }
            writer.endTag();
        }
    }

    /**
     * An xf entry, used in both cellStyleXfs and cellXfs. font, fill, border, numFormat and xf are
     * written as the ids of those objects; apply flags at -1 are left out.
     */
    public static class CellFormat {
        public NumFormat numFormat;
        public CellFormat xf;
        public Alignment alignment;
        public Protection protection;
        public int applyAlignment = -1;
        public int applyBorder = -1;
        public int applyFill = -1;
        public int applyFont = -1;
        public int applyNumberFormat = -1;
        public int applyProtection = -1;
        public int pivotButton = -1;
        public int quotePrefix = -1;
        private int id;
        public Font font;
        public Fill fill;
        public Border border;

        public CellFormat(int id) {
            this.id = id;
        }

        /**
         * Attributes go out in fixed order; alignment and protection follow as child elements.
         */
        public void writeXml(XmlWriter writer) {
            writer.beginTag("xf");
            if (numFormat != null) {
                writer.attributeInt("numFmtId", numFormat.id);
            }
            if (applyNumberFormat != -1) {
                writer.attributeInt("applyNumberFormat", applyNumberFormat);
            }
            if (xf != null) {
                writer.attributeInt("xfId", xf.id);
            }
            if (font != null) {
                writer.attributeInt("fontId", font.id);
            }
            if (applyFont != -1) {
                writer.attributeInt("applyFont", applyFont);
            }
            if (fill != null) {
                writer.attributeInt("fillId", fill.id);
            }
            if (applyFill != -1) {
                writer.attributeInt("applyFill", applyFill);
            }
            if (border != null) {
                writer.attributeInt("borderId", border.id);
            }
            if (applyBorder != -1) {
                writer.attributeInt("applyBorder", applyBorder);
            }
            if (pivotButton != -1) {
                writer.attributeInt("pivotButton", pivotButton);
            }
            if (quotePrefix != -1) {
                writer.attributeInt("quotePrefix", quotePrefix);
            }
            if (applyAlignment != -1) {
                writer.attributeInt("applyAlignment", applyAlignment);
            }
            if (applyProtection != -1) {
                writer.attributeInt("applyProtection", applyProtection);
            }
            writer.closeStartTag();
            if (alignment != null) {
                alignment.writeXml(writer);
            }
            if (protection != null) {
                protection.writeXml(writer);
            }
            writer.endTag();
        }

        public CellFormat(int id, Font font, Fill fill, Border border) {
            this.id = id;
            this.font = font;
            this.fill = fill;
            this.border = border;
        }
    }

    /**
     * A t element; null or empty text writes nothing, not even an empty t.
     */
    public static class TextElement {
        public boolean preserveSpace = false;
        private String text;

        public TextElement() {
        }

        public String getText() {
            return text;
        }

        public void writeXml(XmlWriter writer) {
            String value = text;
            if (value != null && value.length() > 0) {
                if (preserveSpace) {
                    // The text is escaped here because it is held unescaped, as the parser returns
                    // element text.
                    writer.textElement("t", "xml:space", "preserve", Workbook.escapeXml(text));
                } else {
                    writer.stringElement("t", Workbook.escapeXml(text));
                }
            }
        }

        public TextElement(String text) {
            this.text = text;
        }
    }

    /**
     * A text run: formatting written in rPr, then its text. Unlike Font, size is a float and the
     * font name is written as rFont.
     */
    public static class RichTextRun {
        public Color color;
        private String fontName;
        public String scheme;
        public String vertAlign;
        private TextElement text;
        public float size = -1.0F;
        private int family = -1;
        public int charset = -1;
        public boolean condense = false;
        public boolean extend = false;
        public boolean bold = false;
        public boolean italic = false;
        public boolean underline = false;
        public boolean outline = false;
        public boolean shadow = false;
        public boolean strike = false;

        public String getText() {
            TextElement value = text;
            if (value == null) {
                return null;
            }
            return value.getText();
        }

        /**
         * rPr is written in every case, empty when no property is set.
         */
        public void writeXml(XmlWriter writer) {
            writer.startTag("r");
            writer.startTag("rPr");
            if (size != -1.0F) {
                writer.emptyElementFloat("sz", "val", size);
            }
            if (color != null) {
                color.writeXml(writer);
            }
            if (fontName != null) {
                writer.emptyElementString("rFont", "val", fontName);
            }
            if (family != -1) {
                writer.emptyElementInt("family", "val", family);
            }
            if (scheme != null) {
                writer.emptyElementString("scheme", "val", scheme);
            }
            if (vertAlign != null) {
                writer.emptyElementString("vertAlign", "val", vertAlign);
            }
            if (bold) {
                writer.emptyElement("b");
            }
            if (italic) {
                writer.emptyElement("i");
            }
            if (underline) {
                writer.emptyElement("u");
            }
            if (outline) {
                writer.emptyElement("outline");
            }
            if (shadow) {
                writer.emptyElement("shadow");
            }
            if (strike) {
                writer.emptyElement("strike");
            }
            if (charset != -1) {
                writer.emptyElementInt("charset", "val", charset);
            }
            if (condense) {
                writer.emptyElement("condense");
            }
            if (extend) {
                writer.emptyElement("extend");
            }
            writer.endTag();
            if (text != null) {
                text.writeXml(writer);
            }
            writer.endTag();
        }
    }

    /**
     * An rPh element; eb and sb are written in every case, 0 when unset.
     */
    public static class PhoneticRun {
        private int endBase;
        private int startBase;
        private TextElement text;

        public void writeXml(XmlWriter writer) {
            writer.beginTag("rPh").attributeInt("eb", endBase).attributeInt("sb", startBase).closeStartTag();
            if (text != null) {
                text.writeXml(writer);
            }
            writer.endTag();
        }
    }

    /**
     * A phoneticPr element; the font is written by id, and null fields are left out.
     */
    public static class PhoneticProps {
        public Font font;
        public String alignment;
        public String type;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("phoneticPr");
            if (font != null) {
                writer.attributeInt("fontId", font.id);
            }
            if (alignment != null) {
                writer.attributeString("alignment", alignment);
            }
            if (type != null) {
                writer.attributeString("type", type);
            }
            writer.closeEmptyTag();
        }
    }

    /**
     * One sheet element from workbook.xml: its sheetId and name.
     */
    private class SheetEntry {
        int sheetId;
        String name;
    }

    /**
     * A number format. Entries without a format code write nothing.
     */
    public static class NumFormat {
        private int id;
        private String formatCode;

        public NumFormat() {
        }

        public void writeXml(XmlWriter writer) {
            if (formatCode != null) {
                writer.openStartTag("numFmt").attributeInt("numFmtId", id).attributeString("formatCode", formatCode).closeEmptyTag();
            }
        }

        public NumFormat(int id) {
            this.id = id;
        }

        // Custom number formats are numbered from 164 on; lower ids are built in.
        public NumFormat(int index, String formatCode) {
            this.formatCode = formatCode;
            id = index + 164;
        }
    }

    /**
     * A color in one of five forms; writeNamed writes the first one set, in the order indexed,
     * rgb, theme, non-zero tint, auto.
     */
    public static class Color {
        private int indexed = -1;
        private int theme;
        private float tint;
        private boolean auto;
        private String rgb;

        public Color() {
            theme = -1;
            tint = 0.0F;
            auto = false;
        }

        public void writeXml(XmlWriter writer) {
            writeNamed(writer, "color");
        }

        /**
         * tag lets the same color be written as color, fgColor or bgColor.
         */
        public void writeNamed(XmlWriter writer, String tag) {
            if (indexed != -1) {
                writer.emptyElementInt(tag, "indexed", indexed);
            } else if (rgb != null) {
                writer.emptyElementString(tag, "rgb", rgb);
            } else if (theme != -1) {
                writer.emptyElementInt(tag, "theme", theme);
            } else if (tint != 0.0) {
                writer.emptyElementFloat(tag, "tint", tint);
            } else {
                writer.emptyElementInt(tag, "auto", auto ? 1 : 0);
            }
        }

        public Color(float tint) {
            theme = -1;
            auto = false;
            this.tint = tint;
        }

        public Color(int theme) {
            tint = 0.0F;
            auto = false;
            this.theme = theme;
        }

        /**
         * Strips # and makes a six-digit value eight digits with FF in front: "#F8F8F8" becomes
         * "FFF8F8F8". Other lengths are kept as they are after removing #.
         */
        public Color(String rgb) {
            theme = -1;
            tint = 0.0F;
            auto = false;
            if (rgb != null && rgb.length() > 0) {
                rgb = rgb.replace("#", "");
                if (rgb.length() == 6) {
                    rgb = "FF" + rgb;
                }
            }
            this.rgb = rgb;
        }

        public Color(NamedColor color) {
            theme = -1;
            tint = 0.0F;
            auto = false;
            // Indexed colors count from Black: Black (ordinal 1) gives 0, White 1 and Cyan 7;
            // Undefined gives -1, meaning not indexed, so that color is written as auto.
            indexed = color.ordinal() - 1;
        }

        public Color(boolean auto) {
            theme = -1;
            tint = 0.0F;
            this.auto = auto;
        }

        public enum NamedColor {
            Undefined,
            Black,
            White,
            Red,
            Green,
            Blue,
            Yellow,
            Magenta,
            Cyan
        }
    }

    /**
     * One side of a border, written under its name, left, top and so on.
     */
    public static class BorderSide {
        public BorderStyle style = BorderStyle.undefined;
        private String name;
        public Color color;

        public BorderSide(String name) {
            this.name = name;
        }

        /**
         * Matches the value against the enum names exactly; no match or null leaves undefined,
         * which is not among the candidates.
         */
        public void setStyle(String value) {
            style = BorderStyle.undefined;
            if (value != null) {
                for (BorderStyle candidate : new BorderStyle[]{BorderStyle.none, BorderStyle.thin, BorderStyle.medium, BorderStyle.thick,
                        BorderStyle.dotted, BorderStyle.hair, BorderStyle.DOUBLE, BorderStyle.dashDot, BorderStyle.dashDotDot, BorderStyle.dashed,
                        BorderStyle.mediumDashDot, BorderStyle.mediumDashDotDot, BorderStyle.mediumDashed, BorderStyle.slantDashDot}) {
                    if (value.equals(candidate.toString())) {
                        style = candidate;
                        return;
                    }
                }
            }
        }

        public void writeXml(XmlWriter writer) {
            // An undefined side writes nothing.
            if (style != BorderStyle.undefined) {
                writer.beginTag(name).attributeString("style", style.toString().toLowerCase()).closeStartTag();
                if (color != null) {
                    color.writeXml(writer);
                }
                writer.endTag();
            }
        }

        public BorderSide(String name, Color color) {
            this(name);
            this.color = color;
        }

        public enum BorderStyle {
            undefined,
            none,
            thin,
            medium,
            thick,
            dotted,
            hair,
            DOUBLE,
            dashDot,
            dashDotDot,
            dashed,
            mediumDashDot,
            mediumDashDotDot,
            mediumDashed,
            slantDashDot
        }
    }

    /**
     * An alignment element. Automatic values, a null reading order and fields at -1 or 0 are left
     * out; a new Alignment has readingOrder ContextDependent, which is written as 0.
     */
    public static class Alignment {
        public HorizontalAlignment horizontal = HorizontalAlignment.Automatic;
        VerticalAlignment vertical = VerticalAlignment.Automatic;
        ReadingOrder readingOrder = ReadingOrder.ContextDependent;
        public int indent = -1;
        int relativeIndent = -1;
        public int shrinkToFit = -1;
        public int wrapText = -1;
        public int justifyLastLine = -1;
        public int textRotation = 0;

        public Alignment() {
        }

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("alignment");
            if (horizontal != HorizontalAlignment.Automatic) {
                // Lower-cases only the first letter, so CenterContinuous becomes centerContinuous.
                writer.attributeString("horizontal", Character.toLowerCase(horizontal.toString().charAt(0)) + horizontal.toString().substring(1));
            }
            if (vertical != VerticalAlignment.Automatic) {
                // Vertical names are single words, so lower-casing gives top, bottom, center,
                // justify and distributed.
                writer.attributeString("vertical", vertical.toString().toLowerCase());
            }
            if (readingOrder != null) {
                // The ordinal is the number written: ContextDependent 0, LeftToRight 1,
                // RightToLeft 2. parseReadingOrder relies on the same order, so the constants must
                // keep it.
                writer.attributeInt("readingOrder", readingOrder.ordinal());
            }
            if (indent != -1) {
                writer.attributeInt("indent", indent);
            }
            if (relativeIndent != -1) {
                writer.attributeInt("relativeIndent", relativeIndent);
            }
            if (shrinkToFit != -1) {
                writer.attributeInt("shrinkToFit", shrinkToFit);
            }
            if (wrapText != -1) {
                writer.attributeInt("wrapText", wrapText);
            }
            if (textRotation != 0) {
                writer.attributeInt("textRotation", textRotation);
            }
            if (justifyLastLine != -1) {
                writer.attributeInt("justifyLastLine", justifyLastLine);
            }
            writer.closeEmptyTag();
        }

        public Alignment(HorizontalAlignment horizontal) {
            this.horizontal = horizontal;
        }

        public Alignment(VerticalAlignment vertical) {
            this.vertical = vertical;
        }

        public Alignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            this.vertical = vertical;
            this.horizontal = horizontal;
        }

        public enum HorizontalAlignment {
            Automatic,
            General,
            Center,
            Left,
            Right,
            Fill,
            Justify,
            CenterContinuous,
            Distributed
        }

        public enum VerticalAlignment {
            Automatic,
            Top,
            Bottom,
            Center,
            Justify,
            Distributed
        }

        enum ReadingOrder {
            ContextDependent,
            LeftToRight,
            RightToLeft
        }
    }

    /**
     * A protection element; hidden and locked are written only when not -1.
     */
    public static class Protection {
        public int hidden = -1;
        public int locked = -1;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("protection");
            if (hidden != -1) {
                writer.attributeInt("hidden", hidden);
            }
            if (locked != -1) {
                writer.attributeInt("locked", locked);
            }
            writer.closeEmptyTag();
        }
    }

    /**
     * A dxf entry with its parts written inline in fixed order; table style elements refer to it
     * by id.
     */
    public static class DifferentialFormat {
        public Font font;
        public Fill fill;
        public Border border;
        public NumFormat numFormat;
        public Alignment alignment;
        public Protection protection;
        private int id;

        public DifferentialFormat(int id) {
            this.id = id;
        }

        public void writeXml(XmlWriter writer) {
            writer.startTag("dxf");
            if (font != null) {
                font.writeXml(writer);
            }
            if (fill != null) {
                fill.writeXml(writer);
            }
            if (border != null) {
                border.writeXml(writer);
            }
            if (numFormat != null) {
                numFormat.writeXml(writer);
            }
            if (alignment != null) {
                alignment.writeXml(writer);
            }
            if (protection != null) {
                protection.writeXml(writer);
            }
            writer.endTag();
        }
    }

    /**
     * A cellStyle entry; builtinId, iLevel and xfId are written when 0 or more, so 0 is a valid
     * value for them.
     */
    public static class NamedStyle {
        private String name;
        private int builtinId = -1;
        private int customBuiltin = -1;
        private int hidden = -1;
        private int iLevel = -1;
        private int xfId = -1;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("cellStyle");
            if (builtinId >= 0) {
                writer.attributeInt("builtinId", builtinId);
            }
            if (customBuiltin != -1) {
                writer.attributeInt("customBuiltin", customBuiltin);
            }
            if (hidden != -1) {
                writer.attributeInt("hidden", hidden);
            }
            if (iLevel >= 0) {
                writer.attributeInt("iLevel", iLevel);
            }
            if (xfId >= 0) {
                writer.attributeInt("xfId", xfId);
            }
            if (name != null) {
                writer.attributeString("name", name);
            }
            writer.closeEmptyTag();
        }
    }

    /**
     * The optional colors block of styles.xml.
     */
    public static class Colors {
        IndexedColorsList indexedColors;
        MruColorsList mruColors;

        public void addIndexedColor(String rgb) {
            if (indexedColors == null) {
                indexedColors = new IndexedColorsList();
            }
            indexedColors.addColor(rgb);
        }

        public void addMruColor(Color color) {
            if (mruColors == null) {
                mruColors = new MruColorsList();
            }
            mruColors.addColor(color);
        }

        /**
         * An else-if: mruColors is written only when there is no indexed list.
         */
        public void writeXml(XmlWriter writer) {
            writer.startTag("colors");
            if (indexedColors != null) {
                indexedColors.writeXml(writer);
            } else if (mruColors != null) {
                mruColors.writeXml(writer);
            }
            writer.endTag();
        }

        public static class IndexedColorsList {
            List<String> colors = new ArrayList<>();

            public void addColor(String rgb) {
                colors.add(rgb);
            }

            public void writeXml(XmlWriter writer) {
                writer.startTag("indexedColors");
                for (String rgb : colors) {
                    writer.openStartTag("rgbColor").attributeString("rgb", rgb).closeEmptyTag();
                }
                writer.endTag();
            }
        }

        public static class MruColorsList {
            List<Color> colors = new ArrayList<>();

            public void addColor(Color color) {
                colors.add(color);
            }

            public void writeXml(XmlWriter writer) {
                writer.startTag("mruColors");
                for (Color color : colors) {
                    color.writeXml(writer);
                }
                writer.endTag();
            }
        }
    }

    /**
     * The table styles block; count attributes are recomputed from the list sizes on write.
     */
    public static class TableStyles {
        String defaultPivotStyle;
        String defaultTableStyle;
        List<TableStyle> styles = new ArrayList<>();

        public void addStyle(TableStyle style) {
            styles.add(style);
        }

        public void writeXml(XmlWriter writer) {
            writer.beginTag("tableStyles");
            if (defaultPivotStyle != null) {
                writer.attributeString("defaultPivotStyle", defaultPivotStyle);
            }
            if (defaultTableStyle != null) {
                writer.attributeString("defaultTableStyle", defaultTableStyle);
            }
            writer.attributeInt("count", styles.size());
            writer.closeStartTag();
            for (TableStyle style : styles) {
                style.writeXml(writer);
            }
            writer.endTag();
        }

        public static class TableStyle {
            String name;
            int pivot = -1;
            int table = -1;
            List<TableStyleElement> elements = new ArrayList<>();

            public void writeXml(XmlWriter writer) {
                writer.beginTag("tableStyle");
                if (name != null) {
                    writer.attributeString("name", name);
                }
                if (pivot != -1) {
                    writer.attributeInt("pivot", pivot);
                }
                if (table != -1) {
                    writer.attributeInt("table", table);
                }
                writer.attributeInt("count", elements.size());
                writer.closeStartTag();
                for (TableStyleElement element : elements) {
                    element.writeXml(writer);
                }
                writer.endTag();
            }

            /**
             * size 1 is the default and is not written.
             */
            public static class TableStyleElement {
                DifferentialFormat dxf;
                String type;
                int size = 1;

                public void writeXml(XmlWriter writer) {
                    writer.openStartTag("tableStyleElement");
                    if (dxf != null) {
                        writer.attributeInt("dxfId", dxf.id);
                    }
                    if (size != 1) {
                        writer.attributeInt("size", size);
                    }
                    if (type != null) {
                        writer.attributeString("type", type);
                    }
                    writer.closeEmptyTag();
                }
            }
        }
    }

    /**
     * Margins are written in full every time; the defaults are 0.3 for header and footer, 0.75 for
     * top and bottom and 0.7 for left and right.
     */
    private static class PageMargins {
        private float header = 0.3F;
        private float footer = 0.3F;
        private float top = 0.75F;
        private float bottom = 0.75F;
        private float left = 0.7F;
        private float right = 0.7F;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("pageMargins").attributeFloat("header", header).attributeFloat("footer", footer).attributeFloat("top", top)
                    .attributeFloat("bottom", bottom).attributeFloat("left", left).attributeFloat("right", right).closeEmptyTag();
        }
    }

    /**
     * Int fields at -1 and null strings are left out; fitToHeight and fitToWidth start at 1 and
     * orientation at portrait, so those are written even for a new PageSetup.
     */
    public static class PageSetup {
        private String cellComments;
        private String errors;
        private String pageOrder;
        private PageOrientation orientation = PageOrientation.portrait;
        private int horizontalDpi = -1;
        private int verticalDpi = -1;
        private int blackAndWhite = -1;
        private int copies = -1;
        private int draft = -1;
        private int firstPageNumber = -1;
        private int useFirstPageNumber = -1;
        private int fitToHeight = 1;
        private int fitToWidth = 1;
        private int paperSize = -1;
        private int scale = -1;
        private int usePrinterDefaults = -1;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("pageSetup");
            if (horizontalDpi != -1) {
                writer.attributeInt("horizontalDpi", horizontalDpi);
            }
            if (verticalDpi != -1) {
                writer.attributeInt("verticalDpi", verticalDpi);
            }
            if (blackAndWhite != -1) {
                writer.attributeInt("blackAndWhite", blackAndWhite);
            }
            if (cellComments != null) {
                writer.attributeString("cellComments", cellComments);
            }
            if (copies != -1) {
                writer.attributeInt("copies", copies);
            }
            if (draft != -1) {
                writer.attributeInt("draft", draft);
            }
            if (errors != null) {
                writer.attributeString("errors", errors);
            }
            if (firstPageNumber != -1) {
                writer.attributeInt("firstPageNumber", firstPageNumber);
            }
            if (useFirstPageNumber != -1) {
                writer.attributeInt("useFirstPageNumber", useFirstPageNumber);
            }
            if (fitToHeight != -1) {
                writer.attributeInt("fitToHeight", fitToHeight);
            }
            if (fitToWidth != -1) {
                writer.attributeInt("fitToWidth", fitToWidth);
            }
            if (pageOrder != null) {
                writer.attributeString("pageOrder", pageOrder);
            }
            if (paperSize != -1) {
                writer.attributeInt("paperSize", paperSize);
            }
            if (scale != -1) {
                writer.attributeInt("scale", scale);
            }
            // Orientation is written in every case, lower-cased: Default gives "default".
            writer.attributeString("orientation", orientation.toString().toLowerCase());
            if (usePrinterDefaults != -1) {
                writer.attributeInt("usePrinterDefaults", usePrinterDefaults);
            }
            writer.closeEmptyTag();
        }

        public enum PageOrientation {
            Default,
            portrait,
            landscape
        }
    }

    /**
     * A printOptions element whose fields are written only when not -1.
     */
    private static class PrintOptions {
        private int gridLines = -1;
        private int gridLinesSet = -1;
        private int draft = -1;
        private int horizontalCentered = -1;
        private int verticalCentered = -1;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("printOptions");
            if (gridLines != -1) {
                writer.attributeInt("gridLines", gridLines);
            }
            if (gridLinesSet != -1) {
                writer.attributeInt("gridLinesSet", gridLinesSet);
            }
            if (draft != -1) {
                writer.attributeInt("draft", draft);
            }
            if (horizontalCentered != -1) {
                writer.attributeInt("horizontalCentered", horizontalCentered);
            }
            if (verticalCentered != -1) {
                writer.attributeInt("verticalCentered", verticalCentered);
            }
            writer.closeEmptyTag();
        }
    }

    /**
     * defaultRowHeight is written in every case; the other fields only when not -1.
     */
    public static class SheetFormat {
        float defaultRowHeight;
        public int baseColWidth = -1;
        public int customHeight = -1;
        float defaultColWidth = -1.0F;
        public int outlineLevelCol = -1;
        public int outlineLevelRow = -1;
        public int thickBottom = -1;
        public int thickTop = -1;
        public int zeroHeight = -1;

        public void writeXml(XmlWriter writer) {
            writer.openStartTag("sheetFormatPr");
            if (baseColWidth != -1) {
                writer.attributeInt("baseColWidth", baseColWidth);
            }
            if (customHeight != -1) {
                writer.attributeInt("customHeight", customHeight);
            }
            if (defaultColWidth != -1.0F) {
                writer.attributeFloat("defaultColWidth", defaultColWidth);
            }
            writer.attributeFloat("defaultRowHeight", defaultRowHeight);
            if (outlineLevelCol != -1) {
                writer.attributeInt("outlineLevelCol", outlineLevelCol);
            }
            if (outlineLevelRow != -1) {
                writer.attributeInt("outlineLevelRow", outlineLevelRow);
            }
            if (thickBottom != -1) {
                writer.attributeInt("thickBottom", thickBottom);
            }
            if (thickTop != -1) {
                writer.attributeInt("thickTop", thickTop);
            }
            if (zeroHeight != -1) {
                writer.attributeInt("zeroHeight", zeroHeight);
            }
            writer.closeEmptyTag();
        }
    }

    /**
     * The sheetViews wrapper; writes each view in list order.
     */
    private static class SheetViews {
        private List<SheetView> views = new ArrayList<>();

        public void writeXml(XmlWriter writer) {
            writer.startTag("sheetViews");
            for (SheetView view : views) {
                view.writeXml(writer);
            }
            writer.endTag();
        }

        /**
         * Attributes at -1 or null are left out; the pane and the raw extra children follow the
         * start tag.
         */
        private static class SheetView {
            private String topLeftCell;
            private String view;
            private Pane pane;
            private List<XmlWriter.XmlElement> extraElements;
            private int colorId = -1;
            private int defaultGridColor = -1;
            private int rightToLeft = -1;
            private int showGridLines = -1;
            private int showRowColHeaders = -1;
            private int showRuler = -1;
            private int showFormulas = -1;
            private int showOutlineSymbols = -1;
            private int showWhiteSpace = -1;
            private int showZeros = -1;
            private int tabSelected = -1;
            private int workbookViewId = -1;
            private int windowProtection = -1;
            private int zoomScale = -1;
            private int zoomScaleNormal = -1;
            private int zoomScalePageLayoutView = -1;
            private int zoomScaleSheetLayoutView = -1;

            public void writeXml(XmlWriter writer) {
                writer.beginTag("sheetView");
                if (colorId != -1) {
                    writer.attributeInt("colorId", colorId);
                }
                if (defaultGridColor != -1) {
                    writer.attributeInt("defaultGridColor", defaultGridColor);
                }
                if (rightToLeft != -1) {
                    writer.attributeInt("rightToLeft", rightToLeft);
                }
                if (topLeftCell != null) {
                    writer.attributeString("topLeftCell", topLeftCell);
                }
                if (showGridLines != -1) {
                    writer.attributeInt("showGridLines", showGridLines);
                }
                if (showRowColHeaders != -1) {
                    writer.attributeInt("showRowColHeaders", showRowColHeaders);
                }
                if (showRuler != -1) {
                    writer.attributeInt("showRuler", showRuler);
                }
                if (showFormulas != -1) {
                    writer.attributeInt("showFormulas", showFormulas);
                }
                if (showOutlineSymbols != -1) {
                    writer.attributeInt("showOutlineSymbols", showOutlineSymbols);
                }
                if (showWhiteSpace != -1) {
                    writer.attributeInt("showWhiteSpace", showWhiteSpace);
                }
                if (showZeros != -1) {
                    writer.attributeInt("showZeros", showZeros);
                }
                if (tabSelected != -1) {
                    writer.attributeInt("tabSelected", tabSelected);
                }
                if (workbookViewId != -1) {
                    writer.attributeInt("workbookViewId", workbookViewId);
                }
                if (windowProtection != -1) {
                    writer.attributeInt("windowProtection", windowProtection);
                }
                if (view != null) {
                    writer.attributeString("view", view);
                }
                if (zoomScale != -1) {
                    writer.attributeInt("zoomScale", zoomScale);
                }
                if (zoomScaleNormal != -1) {
                    writer.attributeInt("zoomScaleNormal", zoomScaleNormal);
                }
                if (zoomScalePageLayoutView != -1) {
                    writer.attributeInt("zoomScalePageLayoutView", zoomScalePageLayoutView);
                }
                if (zoomScaleSheetLayoutView != -1) {
                    writer.attributeInt("zoomScaleSheetLayoutView", zoomScaleSheetLayoutView);
                }
                writer.closeStartTag();
                if (pane != null) {
                    pane.writeXml(writer);
                }
                List<XmlWriter.XmlElement> extras = extraElements;
                if (extras != null) {
                    for (XmlWriter.XmlElement element : extras) {
                        element.writeTo(writer);
                    }
                }
                writer.endTag();
            }

            /**
             * Split sizes of 0 count as unset and are not written.
             */
            private static class Pane {
                private String activePane;
                private String state;
                private String topLeftCell;
                private float xSplit = 0.0F;
                private float ySplit = 0.0F;

                public void writeXml(XmlWriter writer) {
                    writer.openStartTag("pane");
                    if (activePane != null) {
                        writer.attributeString("activePane", activePane);
                    }
                    if (state != null) {
                        writer.attributeString("state", state);
                    }
                    if (topLeftCell != null) {
                        writer.attributeString("topLeftCell", topLeftCell);
                    }
                    if (xSplit != 0.0F) {
                        writer.attributeFloat("xSplit", xSplit);
                    }
                    if (ySplit != 0.0F) {
                        writer.attributeFloat("ySplit", ySplit);
                    }
                    writer.closeEmptyTag();
                }
            }
        }
    }

    /**
     * One Relationship entry of a .rels part.
     */
    private static class Relationship {
        private String id;
        private String type;
        private String target;
        private String targetMode;

        /**
         * Generated ids take the form "rId" plus the index, so 1 gives rId1.
         */
        public Relationship(int index) {
            id = "rId" + index;
        }

        public Relationship copy() {
            return new Relationship(id, type, target, targetMode);
        }

        /**
         * Id and Type are written in every case; Target and TargetMode only when non-empty.
         */
        public void writeXml(XmlWriter writer) {
            writer.openStartTag("Relationship").attributeString("Id", id).attributeString("Type", type);
            if (!Workbook.isNullOrEmpty(target)) {
                writer.attributeString("Target", target);
            }
            if (!Workbook.isNullOrEmpty(targetMode)) {
                writer.attributeString("TargetMode", targetMode);
            }
            writer.closeEmptyTag();
        }

        public Relationship(String id, String type, String target, String targetMode) {
            this.id = id;
            this.type = type;
            this.target = target;
            this.targetMode = targetMode;
        }
    }
}
