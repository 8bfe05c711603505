package fun.bririvik.meet;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fun.bririvik.meet";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40001;
  public static final String VERSION_NAME = "4.0.1";
}
