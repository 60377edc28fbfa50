package com.mivenex.View;

import com.mivenex.Utils.UtilsField;

import java.util.List;

/**
 * Checks and stores the unlock pattern. A pattern is stored as the digits of its cells in drawing
 * order, each cell as row * 3 + column (0..8); for example the top row drawn left to right is
 * "012".
 */
public class LockPatternUtils {

	/**
	 * Returns 0 when the drawing matches the stored pattern, 1 when it does not, and -1 when no
	 * pattern is stored.
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		String stored = UtilsField.pattern();
		if (stored.isEmpty())
			return -1;
		return stored.equals(patternToString(pattern)) ? 0 : 1;
	}

	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder res = new StringBuilder();
		for (LockPatternView.Cell cell : pattern)
			res.append(cell.row * 3 + cell.column);
		return res.toString();
	}

	public void saveLockPattern(String pattern) {
		UtilsField.setPattern(pattern);
	}
}
