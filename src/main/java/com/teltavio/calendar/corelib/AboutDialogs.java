/*
 * Builds two title-less About-style dialogs whose links and text rows hand off to outside apps
 * through a chooser. Each fragment reads its URLs, labels and email targets from string resources
 * in onCreate, which runs before onCreateView. onCreateView inflates the layout, fills the text
 * rows and attaches click listeners. Each listener reads those fields at click time, builds an
 * ACTION_VIEW intent, raises the shared Current.dontApplayMagicAction flag and starts the chooser.
 * Both fragments read Current for the app name, package, version and prime_location_index, and the
 * About fragment writes the static aboutText on every view creation.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.teltavio.calendar.R;

/**
 * Holds no state of its own apart from aboutText; it only groups the two dialog fragments, which
 * share the rounded-corner theme and the chooser-based launch pattern.
 */
public final class AboutDialogs   {

    /**
     * Static, so one value is shared by every AboutDialogFragment instance; onCreateView clears
     * and rebuilds it each time, so it holds the text of the most recently built view.
     */
    public static String aboutText = "";

    public static class AboutDialogFragment extends DialogFragment   {

        /**
         * These fields start empty and are filled in onCreate; the click listeners read them
         * through AboutDialogFragment.this at the moment of the tap.
         */
        public String emailAddress = "", newAppUrl = "", privacyPolicyUrl = "", rateAppUrl = "", chooserTitle = "", rateAppText = "",
                visitSupportText = "", privacyPolicyText = "";

    /**
     * Fills every field before the view exists, since the fragment lifecycle calls onCreate ahead
     * of onCreateView, which needs rateAppText, visitSupportText and privacyPolicyText for its
     * labels.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() must return a Bundle, so the fragment has to be given arguments before it
        // is shown; otherwise this line throws and no field below gets loaded.
        getArguments().getInt("whatDialog");

        // The resource string is passed to Uri.parse unchanged when the details row is tapped, so
        // it must already be a complete URI.
        emailAddress = getResources().getString(R.string.mailto_acd);

        // Only the exact package name "com.teltavio.calendar" selects the calendar URLs. Any other
        // name, including an empty one, falls through to the ekadashi set.
        if (!Current.packageName.isEmpty() && Current.packageName.equals("com.teltavio.calendar"))
        {
            newAppUrl = getResources().getString(R.string.app_site_url_new_calendar);
            rateAppUrl = getResources().getString(R.string.app_site_url_rate_calendar);
            privacyPolicyUrl = getResources().getString(R.string.app_site_url_privacy_policy_calendar);
        }
        else
        {
            newAppUrl = getResources().getString(R.string.app_site_url_new_ekadashi);
            rateAppUrl = getResources().getString(R.string.app_site_url_rate_ekadashi);
            privacyPolicyUrl = getResources().getString(R.string.app_site_url_privacy_policy_ekadashi);
        }
        // The label texts and the chooser title are the same for both package branches; only the
        // three URLs above depend on the package name.
        rateAppText = getResources().getString(R.string.app_text_rate_program);
        visitSupportText = getResources().getString(R.string.app_text_visit_support);
        privacyPolicyText = getResources().getString(R.string.privacy_policy);
        chooserTitle = getResources().getString(R.string.url_select_browser_message);
    }

    /**
     * DialogFragment's default dialog construction uses this style, which gives both fragments the
     * same rounded-corner look.
     */
    @Override
    public final int getTheme()
    {
        return R.style.RoundedCornersDialog;
    }

    /**
     * Inflates the About layout, writes aboutText into the details row and wires four rows to
     * ACTION_VIEW intents, each with its own URI field.
     */
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState)
    {
        // requestFeature is only allowed before the window content is set, which the dialog does
        // after onCreateView returns. getDialog() is non-null only when the fragment is shown as a
        // dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View layoutView = inflater.inflate(R.layout.fragment_dialog_about, container, false);

        // view_more_details and its TextView alias are reused for all four rows, so each block
        // must reassign both before changing text or listener.
        View view_more_details = layoutView.findViewById(R.id.more_details);
        Context context = layoutView.getContext();

        // Without this reset the += lines below would keep appending to the static string, and a
        // second opening would show the name and version twice.
        aboutText = "";
        aboutText += Current.appName;
        aboutText += "\nver. " + Current.PACKAGE_VERSION_;
        aboutText += "\n" + context.getResources().getString(R.string.copyright_years) + " " +
                context.getResources().getString(R.string.acd_email);

        // The view with this id must be a TextView in the layout, otherwise the cast fails with
        // ClassCastException; the same holds for the other three ids below.
        TextView view_more_details_textView = (TextView) view_more_details;
        view_more_details_textView.setText(aboutText);

        // A tap on the details row opens the emailAddress URI with a subject and greeting body,
        // through the same chooser used for the links.
        view_more_details.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AboutDialogFragment.this.emailAddress));

                // Built at tap time, so it uses the current values in Current. With
                // prime_location_index 0 the subject is "<name>, ver. <version>." and with any
                // other value the period is left off.
                String message = Current.appName + ", ver. " + Current.PACKAGE_VERSION_;

                if (Current.prime_location_index == 0)
                    message += ".";

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, message);
                // The greeting resource is followed by a newline, so any text the receiving app
                // adds begins on its own line.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Set before startActivity, so the shared flag is already true by the time the
                // chooser appears; each listener in both fragments does the same.
                Current.dontApplayMagicAction = true;

                // createChooser wraps the intent and puts chooserTitle above the list of apps that
                // can handle it.
                startActivity(Intent.createChooser(emailIntent, AboutDialogFragment.this.chooserTitle));
            }
        });

        // The rate row gets rateAppText as its label and opens rateAppUrl, which onCreate chose by
        // package name.
        view_more_details = layoutView.findViewById(R.id.more_details_url_rate);
        view_more_details_textView = (TextView) view_more_details;
        view_more_details_textView.setText(rateAppText);
        view_more_details.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No subject or body extras here; a plain ACTION_VIEW of the URL is enough for a
                // browser or store page.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AboutDialogFragment.this.rateAppUrl));

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Current.dontApplayMagicAction = true;

                startActivity(Intent.createChooser(emailIntent, AboutDialogFragment.this.chooserTitle));
            }
        });

        // This row is labelled with visitSupportText, but it opens newAppUrl and not a separate
        // support field.
        view_more_details = layoutView.findViewById(R.id.more_details_url);
        view_more_details_textView = (TextView) view_more_details;
        view_more_details_textView.setText(visitSupportText);
        view_more_details.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AboutDialogFragment.this.newAppUrl));

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Current.dontApplayMagicAction = true;

                startActivity(Intent.createChooser(emailIntent, AboutDialogFragment.this.chooserTitle));
            }
        });

        // The privacy row opens privacyPolicyUrl, which follows the same package-name choice as
        // the other two URLs.
        view_more_details = layoutView.findViewById(R.id.privacy_policy);
        view_more_details_textView = (TextView) view_more_details;
        view_more_details_textView.setText(privacyPolicyText);
        view_more_details.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AboutDialogFragment.this.privacyPolicyUrl));

                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Current.dontApplayMagicAction = true;

                startActivity(Intent.createChooser(emailIntent, AboutDialogFragment.this.chooserTitle));
            }
        });

        // All four listeners are attached before returning, so every row is active as soon as the
        // dialog shows.
        return layoutView;
    }
}

    /**
     * Shows a fixed acknowledgments layout in which each of twelve translator rows opens its own
     * resource URI with a prefilled subject and greeting through a chooser.
     */
    public static class AcknowledgmentsDialogFragment extends DialogFragment   {

        /**
         * The twelve translator fields are assigned in onCreate and read by the listeners at tap
         * time. emailSubject is computed once per onCreate and is not rebuilt on tap.
         */
        public String translator2Email, translator3Email, translator4Email, translator5Email, translator6Email, translator1Email, chooserTitle,
                translator7Email, translator8Email, translator9Email, translator10Email, translator11Email, translator12Email, emailSubject;

        /**
         * Uses the same style as AboutDialogFragment, so both dialogs look alike.
         */
        @Override
        public final int getTheme()
        {
            return R.style.RoundedCornersDialog;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Like the About fragment, this requires an arguments Bundle; a fragment created
            // without one throws here before any field is filled.
            getArguments().getInt("whatDialog");
            // Each resource string is later passed to Uri.parse unchanged, so each must be a
            // complete URI; the order of these assignments does not matter.
            translator2Email = getResources().getString(R.string.mailto_translator2);
            translator3Email = getResources().getString(R.string.mailto_translator3);
            translator4Email = getResources().getString(R.string.mailto_translator4);
            translator5Email = getResources().getString(R.string.mailto_translator5);
            translator6Email = getResources().getString(R.string.mailto_translator6);
            translator1Email = getResources().getString(R.string.mailto_translator1);
            translator7Email = getResources().getString(R.string.mailto_translator7);
            translator8Email = getResources().getString(R.string.mailto_translator8);
            translator9Email = getResources().getString(R.string.mailto_translator9);
            translator10Email = getResources().getString(R.string.mailto_translator10);
            translator11Email = getResources().getString(R.string.mailto_translator11);
            translator12Email = getResources().getString(R.string.mailto_translator12);
            chooserTitle = getResources().getString(R.string.url_select_browser_message);
            // Unlike the About fragment, which builds its subject on each tap, this captures
            // Current at onCreate, so later changes to Current are not seen until the fragment is
            // recreated.
            emailSubject = Current.appName + ", ver. " + Current.PACKAGE_VERSION_;
            // The same rule as the About subject: index 0 adds a trailing period, and any other
            // value leaves "<name>, ver. <version>" as it is.
            if (Current.prime_location_index == 0) emailSubject += ".";
        }

        /**
         * Inflates the calendar acknowledgments layout and attaches one listener per translator
         * row. The labels come from the layout itself, since no setText is done here.
         */
        @Override
        public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState)
        {
            // Must run before the dialog sets its content, as in the About fragment, and also
            // assumes the fragment is shown as a dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The layout must contain all twelve ids, translator1 through translator12; a missing
            // one makes findViewById return null and the setOnClickListener call throw.
            final View layoutView = inflater.inflate(R.layout.fragment_dialog_acknowledgments_calendar, container, false);

            // Every listener below follows one pattern and differs only in which translator field
            // it parses, so a change to one handler usually needs repeating in all twelve.
            layoutView.findViewById(R.id.translator2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read through the outer instance at tap time, so it reflects
                    // what onCreate assigned for this fragment instance.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator2Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    // The body is fetched from resources at tap time and ends with a newline, as
                    // in the About dialog's email row.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Raised before the chooser starts, matching the About fragment, so the shared
                    // flag is set on every outgoing launch from either dialog.
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator3Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator4Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator5Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator6Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            // Listeners are attached in the order 2 to 6, then 1, then 7 to 12; the order has no
            // effect, since each row is handled on its own.
            layoutView.findViewById(R.id.translator1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(AcknowledgmentsDialogFragment.this.translator1Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            // From here the handlers are written across more lines, but each builds the same
            // intent, extras, flag and chooser as the ones above.
            layoutView.findViewById(R.id.translator7).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator7Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator8).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator8Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator9).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator9Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator10).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator10Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            layoutView.findViewById(R.id.translator11).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator11Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            // The last translator row; with it every field assigned in onCreate has a matching
            // listener.
            layoutView.findViewById(R.id.translator12).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(AcknowledgmentsDialogFragment.this.translator12Email));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_hello_text) + "\n");
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Current.dontApplayMagicAction = true;
                    startActivity(Intent.createChooser(emailIntent, AcknowledgmentsDialogFragment.this.chooserTitle));
                }
            });

            // The view goes back without any row text set here, so everything shown comes from the
            // inflated layout.
            return layoutView;
        }
    }

}
