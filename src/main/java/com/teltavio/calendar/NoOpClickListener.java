/*
 * Click listener whose onClick does nothing, so clicks have no effect.
 */
package com.teltavio.calendar;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }
