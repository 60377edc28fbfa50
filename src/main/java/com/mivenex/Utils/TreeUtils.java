/*
 * Fills {key} placeholders in a text template with values that TreeNode.get reads, so keys may be
 * dotted paths or '#' attributes.
 */
package com.mivenex.Utils;

public class TreeUtils {
    /**
     * Formats the template that Lang.get returns for key.
     */
    public static String formatLang(TreeNode tree, String key) {
        return TreeUtils.format(tree, Lang.get(key));
    }

    public static String format(TreeNode tree, String fmt) {
        String res = "";

        if (fmt.indexOf('{') >= 0) {
            int pCur = 0;
            int pBgn = fmt.indexOf('{');
            while (pBgn >= 0) {
                // Example: "Count: {n}!" with n = 42 copies "Count: ", appends 42 and resumes
                // after the brace. An empty value removes the placeholder, and text from a '{'
                // with no closing '}' is copied unchanged.
                int pEnd = fmt.indexOf('}', pBgn + 1);
                if (pEnd > 0) {
                    String key = fmt.substring(pBgn + 1, pEnd);
                    String value = tree.get(key);
                    res += fmt.substring(pCur, pBgn);
                    if (!value.isEmpty()) {
                        res += value;
                    }
                    pCur = pEnd + 1;
                    pBgn = fmt.indexOf('{', pCur);
                } else {
                    res += fmt.substring(pCur);
                    return res;
                }
            }
            if (pCur > 0) {
                res += fmt.substring(pCur);
            }
        } else {
            res = fmt;
        }

        return res;
    }
}
