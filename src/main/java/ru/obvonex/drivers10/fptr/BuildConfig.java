package ru.obvonex.drivers10.fptr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "ru.obvonex.drivers10.fptr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universalNormalBuild";
  public static final int VERSION_CODE = 100603000;
  public static final String VERSION_NAME = "10.6.3.0";
  public static final String LIBRARY_PACKAGE_NAME = "ru.obvonex.drivers10.fptr";
  // Fields from product flavor: universal
  public static final String FLAVOR_cpuArch = "universal";
  // Fields from product flavor: normalBuild
  public static final String FLAVOR_build = "normalBuild";
}
