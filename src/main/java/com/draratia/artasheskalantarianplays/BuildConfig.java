package com.draratia.artasheskalantarianplays;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draratia.player.ow_shakespear";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ow_shakespeare";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "4.0.0.74, 2021-06-04, OW";
  public static final String PLAYLIST_URL = "gs://audio-player.example/ow_shakespeare.json";
}
