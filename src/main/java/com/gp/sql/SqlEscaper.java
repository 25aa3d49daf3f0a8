/*
 * Strips SQL keywords such as SELECT, DROP or INTO from a text snippet. The snippet is first split
 * into runs of text and single delimiter characters. Delimiters pass through unchanged, while each
 * text run has whole-word keyword matches removed case-insensitively. The pieces are then joined
 * back in their original order.
 */
package com.gp.sql;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class SqlEscaper {
	static String[] keywords = { "SELECT", "INSERT", "DELETE", "UPDATE", "CREATE", "ALTER", "DROP", "TRUNCATE", "FROM",
			"INTO" };
	static char[] delimiters = { '(', ')', '{', '}', ',', ';', ' ' };

	public static String escape(String snippet) {
		List<SnippetPart> parts = splitParts(snippet);

		// The pattern becomes (?<!\w)(?i)(SELECT|...|INTO)(?!\w), so a keyword matches only when
		// no word character touches it: SELect()FROM{SS gives (){SS, while SELECTED is kept.
		StringBuffer regex = new StringBuffer("(?<!\\w)(?i)(");

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < keywords.length; i++) {
			if (i > 0)
				regex.append('|');
			regex.append(keywords[i]);
		}

		regex.append(")(?!\\w)");
		String regexString = regex.toString();

		for (SnippetPart part : parts) {
			if (part.isDelimiter) {
				buf.append(part.part);
				continue;
			}

			buf.append(part.part.replaceAll(regexString, ""));
		}

		return buf.toString();
	}

	/**
	 * Each pass finds the first occurrence of every delimiter from startPos and sorts the
	 * positions so misses (-1) come first. It then emits, in order, the text before each hit and
	 * the hit itself; for a(b) this yields a, (, b, ). Text after the last delimiter becomes a
	 * final part.
	 */
	private static List<SnippetPart> splitParts(String snippet) {
		List<SnippetPart> parts = Lists.newArrayList();
		int startPos = 0;
		int[] nexts = new int[delimiters.length];
		while (startPos < snippet.length()) {
			boolean found = false;
			// check if any delimiter position is found
			for (int i = 0; i < delimiters.length; i++) {
				nexts[i] = snippet.indexOf(delimiters[i], startPos);
				if (!found)
					found = nexts[i] >= 0;
			}

			if (!found)
				break;

			Arrays.sort(nexts);

			for (int i = 0; i < delimiters.length; i++) {
				if (nexts[i] >= startPos) {
					if (nexts[i] > startPos) {
						SnippetPart part = new SnippetPart();
						part.part = snippet.substring(startPos, nexts[i]);
						part.isDelimiter = false;
						parts.add(part);
					}

					// add delimiter
					SnippetPart part = new SnippetPart();
					part.part = snippet.substring(nexts[i], nexts[i] + 1);
					part.isDelimiter = true;
					parts.add(part);

					startPos = nexts[i] + 1;
				}
			}
		}

		if (startPos < snippet.length()) {
			SnippetPart part = new SnippetPart();
			part.part = snippet.substring(startPos);
			part.isDelimiter = false;
			parts.add(part);
		}

		return parts;
	}

	static class SnippetPart {
		String part;
		String escape;
		boolean isDelimiter = false;
	}

	/**
	 * Prints a sample snippet and its escaped form.
	 */
	public static void main(String[] args) {
		String t1 = "SELect()FROM{SS  S f S }";
		List<SnippetPart> parts = splitParts(t1);

		System.out.println("TEXT: " + t1);

		for (SnippetPart part : parts) {
		}

		System.out.println("ESCP: " + escape(t1));
	}
}
