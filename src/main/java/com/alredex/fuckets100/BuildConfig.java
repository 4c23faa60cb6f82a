package com.alredex.fuckets100;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alredex.fuckets100";
  public static final String BUILD_TYPE = "release";
  public static final String EXPECTED_PACKAGE_NAME = "com.alredex.fuckets100";
  public static final String EXPECTED_SIGNATURE_SHA256 = "017587c78dd4a08449a30d70a36323a6fc7e3bae37eb195034de490e4b4cdabc";
  public static final int VERSION_CODE = 20600;
  public static final String VERSION_NAME = "2.6";
}
