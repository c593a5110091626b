package net.ixsaza.pocketinformant;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
