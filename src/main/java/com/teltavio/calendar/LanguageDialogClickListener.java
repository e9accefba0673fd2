/*
 * On each click, creates a new DialogFragmentLanguage, keeps it in installActivity.languageDialog
 * in place of any earlier one, and shows it under the tag MyDialogFragmentLanguage.
 */
package com.teltavio.calendar;

import android.view.View;

public final class LanguageDialogClickListener implements View.OnClickListener {

        private final InstallActivity installActivity;

        public LanguageDialogClickListener(InstallActivity installActivity) {
            this.installActivity = installActivity;
        }

        @Override
        public void onClick(View v) {
            DialogFragmentLanguage languageDialog = new DialogFragmentLanguage();
            installActivity.languageDialog = languageDialog;
            installActivity.languageDialog.show(installActivity.getSupportFragmentManager(), "MyDialogFragmentLanguage");
        }
    }
