package com.appnext.appnextsdk.API.build.config;

public final class SdkConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String MEDIATION_CLASS_NAME = "com.appnext.appnextsdk.API.mediation.MoPub";

    public SdkConfig() {
    }
}
