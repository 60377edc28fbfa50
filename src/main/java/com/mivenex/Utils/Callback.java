/*
 * Holds Alert, a one-method callback interface that takes an int btn.
 */
package com.mivenex.Utils;

public class Callback {

    public interface Alert {
        void execute(int btn);
    }
}
