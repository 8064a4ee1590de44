package com.ea.game.pvz2_row;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
