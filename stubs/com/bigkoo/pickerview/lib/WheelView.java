// Stand-in for PickerView 3.x's WheelView, which Maven Central does not serve; only the members
// this app calls.
package com.bigkoo.pickerview.lib;

/**
 * Holds only the divider style enum that WheelTime.setDividerType takes. The stand-in's wheels
 * are platform NumberPickers, so no wheel view of its own exists.
 */
public class WheelView {
    public enum DividerType {
        FILL
    }
}
