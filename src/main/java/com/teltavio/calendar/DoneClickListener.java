/*
 * Click listener that ends the installation by calling cancelInstallation on the InstallActivity
 * it was built with.
 */
package com.teltavio.calendar;

import android.view.View;

public final class DoneClickListener implements View.OnClickListener {

        private final InstallActivity installActivity;

        public DoneClickListener(InstallActivity installActivity) {
            this.installActivity = installActivity;
        }

        @Override
        public void onClick(View v) {
            installActivity.cancelInstallation();
        }
    }
