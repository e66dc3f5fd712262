package com.valvirix.sactin;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String PG_API_KEY = "";
  public static final String FLAVOR = "vpspiravom";
  public static final String APPLICATION_ID = "com.valvirix.sactin.vpspiravom";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.37";
  public static final boolean DEBUG = false;
  public static final String BASE_URL = "https://school.portal.example";
  public static final String S3_BASE_URL = "https://files.portal.example";
  public static final String DB_NAME = "vpspiravom124fh5";

  public static final boolean HAS_DOWNLOAD_OPTION = true;
  public static final boolean HAS_BULK_VOICE = false;
  public static final boolean HAS_SACTIN_MEET = false;
  public static final String HLS_BASE_URL = "http://live.portal.example:5080/";
  public static final String WEBRTC_LIVE_APP_BASE_URL = "ws://live.portal.example:5080/LiveApp/websocket";
  public static final String WEBRTC_BASE_URL = "wss://live.portal.example:5443/WebRTCAppEE/websocket";
  public static final String RTMP_URL = "rtmp://live.portal.example/LiveApp/";
}
