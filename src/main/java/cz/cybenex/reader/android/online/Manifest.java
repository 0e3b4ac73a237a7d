package cz.cybenex.reader.android.online;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="cz.cybenex.reader.android.statistikamy.permission.C2D_MESSAGE";
  }
}
