package com.teltavio.calendar;

import android.view.View;

import androidx.fragment.app.FragmentManager;

/**
 * Puts a new PermissionsPreferenceFragment into R.id.content under "PERMISSIONS_FRAGMENT_TAG",
 * using the static SettingsActivity.activity, which must be set.
 */
public final class PermissionsFragmentClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        SettingsActivity.PermissionsPreferenceFragment permissionsPreferenceFragment = new SettingsActivity.PermissionsPreferenceFragment();

        FragmentManager supportFragmentManager = SettingsActivity.activity.getSupportFragmentManager();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(supportFragmentManager);
        transaction.e(R.id.content, permissionsPreferenceFragment, "PERMISSIONS_FRAGMENT_TAG");
        transaction.g();
    }
}
