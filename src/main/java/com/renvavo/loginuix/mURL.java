/*
 * Holds app-wide settings as public, non-final statics: a server base URL, a package name and an
 * activity class name, feature flags and user-facing strings. Any code can read or reassign them
 * at run time. The admin URL is meant to be joined with a path, so it must keep its trailing
 * slash.
 */
package com.renvavo.loginuix;

public class mURL {

    /*=== Admin url, must ends with slash (/) ===*/
    public static String mAdminURl = "https://panel.example/panel/api/";

    /*=== full packagename ===*/
    public static String packagename = "com.example.tizentube.cobalt";

    /*=== next activity ===*/
    public static String next_activity = "dev.cobalt.app.MainActivity";

    /*=== show or hide_error_toast_and_retry ===*/
    public static boolean show_error_toast_and_retry = false;

    public static boolean TrustManagerEnable = false;
    /*=== debug mode ===*/
    public static boolean debug = false;
    public static boolean use_old_api = false;

    //texts
    public static String usernameText = "Username";
    public static String passwordText = "Password";
    public static String signtext = "Sign in";

    public static String versionText = "v.1.0.6";
    public static String loadingText = "Your account is being verified :  ";
    public static String subtitalText = "You can log in below to access your YouTube favorites.";

    //splash
    public static boolean intro = false;
    public static String main_tital_1 = "Watch the latest";
    public static String main_tital_2 = "videos, just for you";

    //animations
    public static boolean animation_effect = false;

}
