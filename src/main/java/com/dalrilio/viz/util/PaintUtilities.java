package com.dalrilio.viz.util;

import android.graphics.Paint;

import java.util.List;

/**
 * Measures how text wraps into lines.
 */
public class PaintUtilities {

	/**
	 * Counts the lines text wraps to in width pixels: a line breaks after the last delimiter that
	 * fits (the delimiter itself is dropped), mid-word when no delimiter fits, and always at '\n'.
	 * charWidths gives each char's width; when it is null or not the text's length the paint
	 * measures instead. When lineStarts/lineEnds are non-null they receive each line's start and
	 * end (exclusive) index. maxLines <= 0 means no cap.
	 */
	public static int numLinesAndIndices(Paint paint, String text, int width, String delimiters,
			float[] charWidths, List<Integer> lineStarts, List<Integer> lineEnds, int maxLines) {
		if (text == null) {
			return 0;
		}
		// Widths of the wrong length are ignored instead of being indexed out of range.
		boolean fUseWidths = charWidths != null && charWidths.length == text.length();
		int len = text.length();
		int lines = 0;
		int start = 0;
		// Text ending in '\n' gives no empty last line, and "" gives 0 lines.
		while (start < len && (maxLines <= 0 || lines < maxLines)) {
			float w = 0;
			int lastBreak = -1;
			int end = len;
			int next = len;
			for (int i = start; i < len; i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					end = i;
					next = i + 1;
					break;
				}
				w += fUseWidths ? charWidths[i] : paint.measureText(text, i, i + 1);
				boolean fDelimiter = delimiters.indexOf(c) >= 0;
				// The i > start test keeps at least one char on every line, even one wider than
				// width, so start always advances.
				if (w > width && i > start) {
					if (fDelimiter) {
						end = i;
						next = i + 1;
					} else if (lastBreak >= 0) {
						// The break goes at the last delimiter that fitted, and that delimiter is
						// skipped.
						end = lastBreak;
						next = lastBreak + 1;
					} else {
						// When no delimiter fits, the line breaks mid-word. next = i makes the
						// overflowing char start the next line.
						end = i;
						next = i;
					}
					break;
				}
				if (fDelimiter) {
					lastBreak = i;
				}
			}
			if (lineStarts != null) {
				lineStarts.add(start);
			}
			if (lineEnds != null) {
				lineEnds.add(end);
			}
			lines++;
			start = next;
		}
		return lines;
	}
}
