/*
 * Builds an XML document as text in memory and reads XML into a small element tree, both for
 * entries inside zip archives. Writing is a chain of calls on one XmlWriter whose buffer starts
 * with the declaration. openTags and indent are shared state, so each tag opened with startTag,
 * startTagWithNamespace or beginTag must later be closed by endTag or endElement in reverse order.
 * Reading goes createParser, then readElement on the root name; the resulting XmlElement tree can
 * be copied and written back through writeTo, and writeToEntry stores the finished buffer as a zip
 * entry.
 */
package data;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlWriter {
	StringBuilder buffer = new StringBuilder();
	/**
	 * Stack of names still open; endElement pops the last one, so closing order is the reverse of
	 * opening order.
	 */
	List<String> openTags = new ArrayList<String>();
	/**
	 * Counts spaces, not levels: each nesting step adds INDENT_SIZE, so at depth 2 it is 4 and
	 * writeIndent emits four spaces.
	 */
	private int indent = 0;

	public XmlWriter() {
		this(true);
	}
	/**
	 * Recursively reads the element at the current START_TAG, which must be named currentName.
	 * Each nested call consumes its own END_TAG, so this loop stops at this element's END_TAG and
	 * leaves the parser there. The attribute and child lists stay null when there are none.
	 */
	public static XmlElement readElement(XmlPullParser parser, String currentName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, currentName);
		XmlElement element = new XmlElement(currentName);
		int attributeCount = parser.getAttributeCount();
		if (attributeCount > 0) {
			element.attributes = new ArrayList<XmlElement.XmlAttribute>();
			for (int i = 0; i < attributeCount; i++) {
				String ns = parser.getAttributeNamespace(i);
				if (ns.length() > 0) {
					Log.i( "TAG","readElement: ");
				}
				element.attributes.add(new XmlElement.XmlAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
			}
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				// Each TEXT event overwrites the last one, so when text is split around child
				// elements only the final run is kept.
				element.text = parser.getText();
			} else if (parser.getEventType() == XmlPullParser.START_TAG) {

				String name = parser.getName();
				if (element.children == null) {
					element.children = new ArrayList<XmlElement>();
				}
				element.children.add(readElement(parser, name));
			}
		}
		return element;
	}
	public static XmlPullParser createParser(ZipInputStream zis) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing off, prefixed names such as "a:b" arrive as plain names and
		// xmlns declarations stay ordinary attributes.
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
		parser.setInput(zis, null);
		// Moves to the root START_TAG so the parser can go straight to readElement.
		parser.nextTag();
		return parser;
	}
	/**
	 * Writes the whole array as one zip entry and closes it, so another entry can follow.
	 */
	public static void writeEntry(ZipOutputStream zos, String name, byte[] bytes) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		zos.putNextEntry(entry);
		zos.write(bytes, 0, bytes.length);
		zos.closeEntry();
	}

	private void writeIndent() {
		for(int i = 1; i <= indent; i++) {
			buffer.append(INDENT);
		}
	}

	public XmlWriter increaseIndent() {
		indent += INDENT_SIZE;
		return this;
	}

	/**
	 * Puts "<name>" on its own indented line, pushes the name and indents, so later output nests
	 * one level deeper until endTag.
	 */
	public XmlWriter startTag(String name) {
		writeIndent();
		buffer.append("<").append(name).append(">\n");
		openTags.add(name);
		return increaseIndent();
	}

	public XmlWriter startTagWithNamespace(String name, String namespace) {
		writeIndent();
		buffer.append("<").append(name).append(" xmlns=\"").append(namespace).append("\">\n");
		openTags.add(name);
		return increaseIndent();
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public byte[] toBytes() {
		return new StringBuffer(toString()).toString().getBytes();
	}

	public XmlWriter newLine() {
		buffer.append("\n");
		return this;
	}

	public XmlWriter attributeFloat(String name, float value) {
		buffer.append(" ").append(name).append("=\"").append(value).append("\"");
		return this;
	}

	public XmlWriter attributeInt(String name, int value) {
		buffer.append(" ").append(name).append("=\"").append(value).append("\"");
		return this;
	}

	/**
	 * The value is escaped; a null value appends the text "null", since escapeXml passes null
	 * through.
	 */
	public XmlWriter attributeString(String name, String value) {
		buffer.append(" ").append(name).append("=\"").append(escapeXml(value)).append("\"");
		return this;
	}

	public XmlWriter emptyElementFloat(String elementName, String attributeName, float attributeValue) {
		return emptyElementString(elementName, attributeName, String.valueOf(attributeValue));
	}

	public XmlWriter emptyElementInt(String elementName, String attributeName, int attributeValue) {
		return emptyElementString(elementName, attributeName, String.valueOf(attributeValue));
	}

	/**
	 * Writes a self-closing element with one attribute and leaves the stack and indent unchanged,
	 * e.g. emptyElementInt("col", "min", 3) gives <col min="3"/>.
	 */
	public XmlWriter emptyElementString(String elementName, String attributeName, String attributeValue) {
		openStartTag(elementName);
		attributeString(attributeName, attributeValue);
		closeEmptyTag();
		return this;
	}

	/**
	 * Starts a new indented line so a start tag can list one attribute per line.
	 */
	public XmlWriter newLineAttribute(String name, String value) {
		newLine();
		writeIndent();
		return attributeString(name, value);
	}

	/**
	 * Unlike beginTag, this does not push the name, so it must end with closeEmptyTag or endEmpty,
	 * not endTag.
	 */
	public XmlWriter openStartTag(String name) {
		writeIndent();
		buffer.append("<").append(name);
		return this;
	}

	/**
	 * Writes a single-line element whose attribute is escaped but whose text is written as given;
	 * the stack and indent are unchanged.
	 */
	public XmlWriter textElement(String name, String attributeName, String attributeValue, String text) {
		writeIndent();
		buffer.append("<").append(name);
		attributeString(attributeName, attributeValue);
		buffer.append(">").append(text);
		buffer.append("</").append(name).append(">\n");
		return this;
	}

	public XmlWriter emptyElement(String type) {
		writeIndent();
		buffer.append("<").append(type).append("/>\n");
		return this;
	}

	public XmlWriter writeRaw(String raw) {
		if (raw != null) {
			buffer.append(raw);
		}
		return this;
	}

	public XmlWriter doubleElement(String name, double value) {
		writeIndent();
		buffer.append("<").append(name).append(">").append(value).append("</").append(name).append(">\n");
		return this;
	}

	public XmlWriter intElement(String name, int value) {
		writeIndent();
		buffer.append("<").append(name).append(">").append(value).append("</").append(name).append(">\n");
		return this;
	}

	/**
	 * The value is written without escaping. This method, intElement and doubleElement all leave
	 * the stack unchanged.
	 */
	public XmlWriter stringElement(String name, String value) {
		writeIndent();
		buffer.append("<").append(name).append(">").append(value).append("</").append(name).append(">\n");
		return this;
	}

	public void writeToEntry(ZipOutputStream zos, String entryPath) throws IOException {
		writeEntry(zos, entryPath, toBytes());
	}

	/**
	 * Pushes the name but leaves the start tag open for attributes; closeStartTag or openBody then
	 * adds the indent that endTag removes.
	 */
	public XmlWriter beginTag(String name) {
		writeIndent();
		buffer.append("<").append(name);
		openTags.add(name);
		return this;
	}

	public XmlWriter closeEmptyTag() {
		return endEmpty(true);
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	public XmlWriter endEmpty(boolean newlineAfter) {
		buffer.append("/>");
		if (newlineAfter) {
			newLine();
		}
		return this;
	}

	public XmlWriter endTag() {
		return endElement(true);
	}

	/**
	 * Indent is decreased first so the closing tag lines up with its start tag; with writeIndent
	 * false the closing tag stays on the same line as inline text. With an empty stack, get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	public XmlWriter endElement(boolean writeIndent) {
		decreaseIndent();
		if (writeIndent) {
			writeIndent();
		}
		int index = openTags.size() - 1;

		buffer.append("</").append(openTags.get(index)).append(">\n");
		openTags.remove(index);
		return this;
	}

	public XmlWriter decreaseIndent() {
		indent -= INDENT_SIZE;
		return this;
	}

	public XmlWriter closeStartTag() {
		return openBody(true);
	}
	public XmlWriter openBody(boolean newlineAfter) {
		buffer.append(">");
		if (newlineAfter) {
			newLine();
		}
		return increaseIndent();
	}

	/**
	 * standalone false adds standalone="no" to the declaration.
	 */
	public XmlWriter(boolean standalone) {
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
		if (!standalone) {
			buffer.append(" standalone=\"no\"");
		}
		buffer.append("?>\n");
	}

	private static final String INDENT = " ";
	private static final int INDENT_SIZE = 2;

	/**
	 * Escapes &, <, > and the double quote that delimits attribute values; apostrophes pass
	 * through, and null gives null.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Mutable tree node built by readElement; attributes and children are null rather than empty
	 * when absent.
	 */
	public static class XmlElement {
		String name;
		public List<XmlAttribute> attributes;
		public List<XmlElement> children;
		public String text;
		public XmlElement(String elementName) {
			name = elementName;
		}
		public static class XmlAttribute {
			public String name, value;
			public XmlAttribute(String name, String value) {
				this.name = name;
				this.value = value;
			}
			private XmlAttribute copy() {
				return new XmlAttribute(name, value);
			}
			public void writeTo(XmlWriter writer) {
				writer.attributeString(name, value);
			}
		}

		/**
		 * Makes a deep copy with new lists, attributes and children, so edits to the copy do not
		 * reach the original. The text String is shared because it is immutable.
		 */
		public XmlElement copy() {
			XmlElement copy = new XmlElement(name);
			if (attributes != null) {
				copy.attributes = new ArrayList<XmlAttribute>();
				for (XmlAttribute attribute : attributes) {
					copy.attributes.add(attribute.copy());
				}
			}
			if (children != null) {
				copy.children = new ArrayList<XmlElement>();
				for (XmlElement child : children) {
					copy.children.add(child.copy());
				}
			}
			copy.text = text;
			return copy;
		}

		/**
		 * Writes one of three forms: a self-closing tag when there are no children and no text,
		 * nested lines when children is non-null, or <name>text</name> on one line with the text
		 * escaped.
		 */
		public void writeTo(XmlWriter writer) {
			boolean hasAttributes = attributes != null && attributes.size() > 0;
			boolean hasChildren = (children != null && children.size() > 0) ||
					text != null;
			String tag = name;
			if (hasChildren) {
				writer.beginTag(tag);
			} else {
				writer.openStartTag(tag);
			}
			if (hasAttributes) {
				for (XmlAttribute a : attributes) {
					a.writeTo(writer);
				}
			}
			if (hasChildren) {
				// A non-null children list, even an empty one, takes this branch, and then the
				// text is not written.
				if (children != null) {
					writer.closeStartTag();
					for (XmlElement c : children) {
						c.writeTo(writer);
					}
					writer.endTag();
				} else {
					// openBody(false) and endElement(false) keep the start tag, text and end tag
					// on one line while still balancing the indent and the name pushed by
					// beginTag.
					writer
							.openBody(false)
							.writeRaw(escapeXml(text))
							.endElement(false);
				}
			} else {
				writer.closeEmptyTag();
			}
		}
	}

}
