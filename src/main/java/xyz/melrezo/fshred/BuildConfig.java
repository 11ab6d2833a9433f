package xyz.melrezo.fshred;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
