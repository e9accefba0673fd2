package com.teltavio.calendar.corelib;

/**
 * Addresses and fragment tags used by the main screen's drawer.
 */
public final class CommonUtils {

    /**
     * In-app pages shown by ViewActivity. Each address names a text file shipped in the app's
     * assets (src/main/assets).
     */
    public static final String APP_HELP_INAPP = "file:///android_asset/help.txt";
    public static final String APP_ABOUT_INAPP = "file:///android_asset/about_events.txt";
    public static final String CHANGELOG_INAPP = "file:///android_asset/changelog.txt";

    /**
     * Fragment manager tags of the two About dialogs.
     */
    public static final String ACKNOWLEDGMENTS_DIALOG = "AcknowledgmentsDialogFragment";
    public static final String APP_DIALOG = "AboutDialogFragment";

    /**
     * Placeholder: stands for the address of this app's page in the app store.
     */
    public static final String APP_GOOGLE_PLAY_LINK_ = "https://example.com/app-store-page-of-this-app";

    private CommonUtils() {
    }
}
