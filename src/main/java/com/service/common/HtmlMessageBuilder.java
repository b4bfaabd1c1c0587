/*
 * Builds an HTML message for sharing or display. The constructor opens the document, and the
 * append methods add bold section titles, bullets and indented lines to one StringBuilder. Every
 * title after the first is preceded by an extra line break, counted through sectionCount. Output
 * goes through Html.fromHtml to a Spanned or plain text, or to AppMessenger as an HTML attachment.
 * toString appends the closing tags to the buffer on each call, so all content must be appended
 * before toString, toSpanned, toPlainString, toPlainText or a send method runs.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.cursorlist.StringIds;

import app.share.FileUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

public class HtmlMessageBuilder {

	private Context context;
	private StringBuilder html = new StringBuilder();
	/**
	 * Number of titles written so far; appendBoldTitle uses it to separate sections.
	 */
	private int sectionCount;

	private String toBreakTags(String text) {

		// Newlines would collapse in HTML, so each becomes a break tag.
		return text.replace("\n", "<br></br>");
	}

	private boolean hasVisibleText(TextView tv) {
		
		return (tv.getVisibility() == View.VISIBLE && !StringUtils.isEmpty(tv.getText().toString()));
	}

	private boolean hasAnyVisibleText(TextView... tvs) {

		for (TextView tv : tvs) {
			if (hasVisibleText(tv)) return true;
		}
		return false;
	}

	public boolean hasAnyText(String... strs) {

		for (String str : strs) {
			if (!StringUtils.isEmpty(str)) return true;
		}
		return false;
	}

	public String toPlainText() {

		// Bold tags are swapped for asterisks before parsing so that titles stay marked in plain
		// text: a title T with suffix S becomes *TS*.
		return Html.fromHtml(toString().replace("<b>", "*").replace("</b>", "*")).toString();
	}

	public void sendWithAttachments(FileUtils.ShareAction shareAction, String filePrefix, Uri uri, String... filePaths) {

		// Only the Send action sets the flag passed to AppMessenger; any other ShareAction passes
		// false.
		AppMessenger.shareHtmlAttachment(context, (shareAction == FileUtils.ShareAction.Send), filePrefix, toString(), uri, filePaths);
	}

	public void sendText(FileUtils.ShareAction shareAction, String filePrefix, String... filePaths) {

		// Same as sendWithAttachments, but with no Uri.
		sendWithAttachments(shareAction, filePrefix, null, filePaths);
	}

	public void appendTitleRes(int resId) {

		appendTitleRes(resId, true);
	}

	public void appendTitleRes(int resId, boolean lineBreakAfter) {

		appendBoldTitle(context.getResources().getString(resId), lineBreakAfter);
	}

	public void appendSectionIfVisible(int resId, TextView... tvs) {

		// The title is written only if at least one view is visible with non-empty text, and then
		// only such views become bullets.
		if (hasAnyVisibleText(tvs)) {
			appendTitleRes(resId);
			for (TextView tv : tvs) {
				if (hasVisibleText(tv)) appendBullet(tv.getText().toString());
			}
		}
	}

	public void appendSectionIfNotEmpty(int resId, String... strs) {

		if (hasAnyText(strs)) {
			appendTitleRes(resId);
			for (String str : strs) {
				if (!StringUtils.isEmpty(str)) appendBullet(str);
			}
		}
	}

	public void appendTitle(String title) {

		appendBoldTitle(title, true);
	}

	public void appendBoldTitle(String title, boolean lineBreakAfter) {

		// Example: appendTitle("A") then appendTitle("B") yields
		// <b>A…</b><br></br><br></br><b>B…</b><br></br>, with the titleSuffix string inside each
		// bold pair; the doubled break separates the sections.
		if (sectionCount > 0) appendLineBreak();
		html.append("<b>")
		.append(title)
		.append(context.getResources().getString(StringIds.titleSuffix))
		.append("</b>");
		if (lineBreakAfter) appendLineBreak();
		sectionCount++;
	}

	public void appendSection(String title) {

		appendSectionIfNotEmpty(StringIds.sectionTitle, title);
	}

	public void appendNumberBullet(int resId, int num) {

		appendFormattedBullet(resId, String.valueOf(num));
	}

	public void appendFormattedBullet(int resId, String str) {

		if (!StringUtils.isEmpty(str)) {
			appendBullet(StringUtils.joinResourceText(context, resId, str));
		}
	}

	public void appendPairBullet(String key, String value) {

		// The key is joined to the value by StringUtils.joinWithSuffix; an empty value drops the
		// whole bullet.
		if (!StringUtils.isEmpty(value)) appendBullet(StringUtils.joinWithSuffix(context, key, value));
	}

	public boolean appendBullet(String text) {

		if (!StringUtils.isEmpty(text)) {
			html.append("<small>\u2022 ")
			.append(toBreakTags(text))
			.append("</small>")
			.append("<br></br>");
			// Returns whether a bullet was written; appendBulletList uses this to find its first
			// item.
			return true;
		}
		return false;
	}

	// The first non-empty item becomes a bullet, the following ones indented lines below it.
	public void appendBulletList(String... items) {

		boolean first = true;
		for (String t : items) {
			if (!first) {
				appendSmallLine(t);
			}
			else if (!(first = !appendBullet(t))) continue;
		}
	}

	public HtmlMessageBuilder appendRaw(String content) {

		html.append(content);
		return this;
	}

	public HtmlMessageBuilder appendBoldLine(String text) {

		if (!StringUtils.isEmpty(text)) {
			html.append("<b>")
			.append(toBreakTags(text))
			.append("</b>")
			.append(" ")
			.append("<br></br>");
		}
		return this;
	}

	public HtmlMessageBuilder appendLineBreak() {

		html.append("<br></br>");
		return this;
	}

	public HtmlMessageBuilder appendSpacer() {

		html.append("<small>&nbsp</small>");
		return this;
	}

	public HtmlMessageBuilder appendSmallLine(String text) {

		if (!StringUtils.isEmpty(text)) {
			// Three small non-breaking spaces indent the line under the preceding bullet.
			appendSpacer().appendSpacer().appendSpacer();
			html.append("<small>")
				.append(toBreakTags(text))
				.append("</small>")
				.append("<br></br>");
		}
		return this;
	}

	public boolean isEmpty() {

		return (html.length() == 0);
	}

	public Spanned toSpanned() {

		return Html.fromHtml(toString());
	}

	public String toPlainString() {

		return toSpanned().toString();
	}

	public HtmlMessageBuilder(Context context) {

		this.context = context;
		html.append("<!DOCTYPE html>")
		.append("<html>")
		.append("<body>");
	}

	public String toString() {

		html.append("</body>")
		.append("</html>");
		return html.toString();
	}
}
