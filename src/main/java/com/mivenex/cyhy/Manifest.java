/*
 * String constants naming this package's custom permissions for push and cloud-to-device messages.
 */
package com.mivenex.cyhy;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.mivenex.cyhy.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.mivenex.cyhy.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.mivenex.cyhy.permission.MIPUSH_RECEIVE";
  }
}
