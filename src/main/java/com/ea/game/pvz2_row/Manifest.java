/*
 * Holds one permission name string as a constant in the nested permission class.
 */
package com.ea.game.pvz2_row;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ea.game.pvz2_row.permission.C2D_MESSAGE";
  }
}
