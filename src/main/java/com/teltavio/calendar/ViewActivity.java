/*
 * Builds a scrolling text screen from an in-app page. onCreate takes the intent's data address and
 * passes it to readPage, which turns its last path segment into an asset file name and returns the
 * file as text. That text goes into a padded TextView inside a ScrollView. Nothing is kept between
 * calls, so the page is read again on every onCreate.
 */
package com.teltavio.calendar;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows an in-app page (help, about events, changelog). The intent's data is the page address,
 * one of the *_INAPP addresses of CommonUtils.
 */
public class ViewActivity extends AppCompatActivity {
    private static final String TAG = "ViewActivity";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView pageView = new TextView(this);
        // Converts 16 dp to pixels with the screen density, so at density 2.0 the padding is 32 px
        // on every side; the int cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        pageView.setPadding(padding, padding, padding, padding);
        pageView.setText(readPage(getIntent().getData()));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pageView);
        setContentView(scrollView);
    }

    /**
     * The page is the asset file named by the last segment of the address, so
     * file:///android_asset/help.txt reads help.txt. A missing page is logged and shows empty.
     */
    public final String readPage(Uri address) {
        StringBuilder page = new StringBuilder();
        // try-with-resources closes the reader and the asset stream on both the normal path and
        // the failing one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open(address.getLastPathSegment()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips the line ends, so each line gets a '\n' back; the result ends in
                // '\n' whenever the file has at least one line.
                page.append(line).append('\n');
            }
        } catch (IOException e) {
            // Whatever was read before the failure stays in page and is returned with it.
            Log.e(TAG, "Page not found: " + address + " " + e);
        }
        return page.toString();
    }
}
