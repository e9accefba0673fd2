/*
 * On click, replaces the content of R.id.content with a new PermissionsPreferenceFragment tagged
 * "PERMISSIONS_FRAGMENT_TAG". It uses the fragment manager of the static
 * SettingsActivity.activity.
 */
package com.teltavio.calendar;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class PermissionsFragmentClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        SettingsActivity.PermissionsPreferenceFragment permissionsPreferenceFragment = new SettingsActivity.PermissionsPreferenceFragment();

        FragmentManager supportFragmentManager = SettingsActivity.activity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // replace removes whatever fragment the container holds. No back-stack entry is added, so
        // Back does not bring the previous fragment back.
        transaction.replace(R.id.content, permissionsPreferenceFragment, "PERMISSIONS_FRAGMENT_TAG");
        transaction.commit();
    }
}
