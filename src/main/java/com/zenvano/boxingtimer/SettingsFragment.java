/*
 * Builds the settings screen from the preferences XML resource and attaches click handlers to
 * seven of its entries. Five handlers open a new Dialog whose number pickers are seeded from the
 * default SharedPreferences. Pressing that dialog's accept button writes the chosen values back
 * through the shared editor, stores MUST_RESTART as true and dismisses the dialog. The warning and
 * preparation dialogs also have a check box that flips a stored enabled flag at once and enables
 * or disables their pickers to match. The two remaining entries open a web page with an
 * ACTION_VIEW intent. InitSharedPreferences must run before any handler fires, because every
 * handler uses the two fields.
 */
package com.zenvano.boxingtimer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvano.boxingtimer.shared.Constant;

/**
 * Keeps no state beyond the two fields below. Each dialog's pickers and button are locals captured
 * by its anonymous listeners, so every opened dialog works on its own views.
 */
public class SettingsFragment extends android.preference.PreferenceFragment {

    /**
     * Default preferences of the hosting activity. Every dialog reads its starting values here and
     * falls back to a Constant default when a key is absent.
     */
    SharedPreferences sharedPreferences;
    /**
     * A single editor shared by every handler. Values put into it reach storage only when commit
     * runs, and each handler commits before it dismisses its dialog.
     */
    SharedPreferences.Editor editor;

    /**
     * Needs an attached activity for getActivity(), which holds inside onCreate where it is
     * called.
     */
    private void InitSharedPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sharedPreferences.edit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so both fields are set before any listener that uses them can be triggered.
        InitSharedPreferences();

        // Inflates the preference hierarchy. Each key passed to findPreference below must exist in
        // it, since findPreference returns null for an unknown key and the chained call would then
        // throw.
        addPreferencesFromResource(R.xml.preferences);

        // Number of rounds: a single picker limited to 1..99, so zero rounds can never be chosen
        // here.
        findPreference("edit_text_round_number").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A fresh Dialog is built on every click, so the pickers always start from the
                // stored values rather than from an earlier, abandoned edit.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.round_dialog);

                // Views are looked up on the dialog only after setContentView, which is why the
                // layout is set first.
                final NumberPicker np = dialog.findViewById(R.id.numpicker_rounds);
                np.setMinValue(1);
                np.setMaxValue(99);
                // With wrapping off, setValue clamps into the range. For example, a stored 120
                // would show as 99 and a stored 0 as 1.
                np.setWrapSelectorWheel(false);
                np.setValue(sharedPreferences.getInt("NUMBER_OF_ROUNDS", Constant.DEFAULT_NUMBER_OF_ROUNDS));

                final Button accept = dialog.findViewById(R.id.btnColorPickerAccept);
                accept.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // Only Accept saves. Closing the dialog any other way leaves the stored
                        // count as it was.
                        editor.putInt("NUMBER_OF_ROUNDS", np.getValue());
                        editor.putBoolean("MUST_RESTART", true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Round duration: minutes and seconds pickers in the time layout, titled with the round
        // string.
        findPreference("edit_text_time_round").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.time_round_dialog);

                TextView dialog_title = dialog.findViewById(R.id.textview_title);
                dialog_title.setText(getText(R.string.round_time));

                final NumberPicker npMin = dialog.findViewById(R.id.numpicker_min_rounds);
                // Labels are zero-padded to two digits, e.g. i=7 gives "07" and i=42 gives "42".
                // The picker still reports the plain index 0..59 through getValue.
                final String[] displayed_values = new String[60];

                for (int i=0; i<60; i++) {
                    if (i < 10)
                        displayed_values[i]= "0" + Integer.toString(i);
                    else
                        displayed_values[i] = Integer.toString(i);
                }

                // The range is set before the labels, so the 60 labels map one-to-one onto values
                // 0..59.
                npMin.setMinValue(0);
                npMin.setMaxValue(59);
                npMin.setWrapSelectorWheel(false);
                npMin.setDisplayedValues(displayed_values);



                final NumberPicker npSeg = dialog.findViewById(R.id.numpicker_seg_rounds);
                npSeg.setMinValue(0);
                npSeg.setMaxValue(59);
                npSeg.setWrapSelectorWheel(false);
                // The same label array serves the seconds picker, since both pickers share the
                // 0..59 range.
                npSeg.setDisplayedValues(displayed_values);

                // Values are loaded after the ranges exist, so a stored value outside 0..59 is
                // clamped to the nearest end.
                npMin.setValue(sharedPreferences.getInt("MINUTES_OF_ROUND", Constant.DEFAULT_MINUTES_OF_ROUND));
                npSeg.setValue(sharedPreferences.getInt("SECONDS_OF_ROUND", Constant.DEFAULT_SECONDS_OF_ROUND));


                final Button acceptButton = dialog.findViewById(R.id.btnColorPickerAccept);
                acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        // Minutes are committed on their own first. Seconds and the restart flag
                        // follow in a second commit.
                        editor.putInt("MINUTES_OF_ROUND", npMin.getValue());
                        editor.commit();
                        editor.putInt("SECONDS_OF_ROUND", npSeg.getValue());
                        editor.putBoolean("MUST_RESTART", true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });

                // The button starts enabled. It is disabled only when a change to either picker
                // leaves both pickers at 0. That makes 0:00 unacceptable after that point.
                NumberPicker.OnValueChangeListener onTimeChange = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        if (npMin.getValue() == 0 && npSeg.getValue() == 0) {
                            acceptButton.setEnabled(false);
                        } else {
                            acceptButton.setEnabled(true);
                        }
                    }
                };
                // One listener serves both pickers because the rule depends on the pair. Reaching
                // 0:00 disables Accept, and moving on to 0:01 or 1:00 enables it again.
                npSeg.setOnValueChangedListener(onTimeChange);
                npMin.setOnValueChangedListener(onTimeChange);

                dialog.show();
                return true;
            }
        });

        // Rest duration: same layout and flow as the round dialog, with the rest title and the
        // MINUTES_OF_REST and SECONDS_OF_REST keys.
        findPreference("edit_text_time_rest").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Dialog dialog = new Dialog(getActivity());
                // Reuses the round layout. Only the title text changes, so the picker ids below
                // keep their _rounds names.
                dialog.setContentView(R.layout.time_round_dialog);

                TextView dialog_title = dialog.findViewById(R.id.textview_title);
                dialog_title.setText(getText(R.string.rest_time));

                final NumberPicker npMin = dialog.findViewById(R.id.numpicker_min_rounds);
                final String[] displayed_values = new String[60];

                for (int i=0; i<60; i++) {
                    if (i < 10)
                        displayed_values[i]= "0" + Integer.toString(i);
                    else
                        displayed_values[i] = Integer.toString(i);
                }

                npMin.setMinValue(0);
                npMin.setMaxValue(59);
                npMin.setWrapSelectorWheel(false);
                npMin.setDisplayedValues(displayed_values);



                final NumberPicker npSeg = dialog.findViewById(R.id.numpicker_seg_rounds);
                npSeg.setMinValue(0);
                npSeg.setMaxValue(59);
                npSeg.setWrapSelectorWheel(false);
                npSeg.setDisplayedValues(displayed_values);

                // Falls back to the rest defaults from Constant when either key has never been
                // saved.
                npMin.setValue(sharedPreferences.getInt("MINUTES_OF_REST", Constant.DEFAULT_MINUTES_OF_REST));
                npSeg.setValue(sharedPreferences.getInt("SECONDS_OF_REST", Constant.DEFAULT_SECONDS_OF_REST));


                final Button acceptButton = dialog.findViewById(R.id.btnColorPickerAccept);
                acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        // Same two-step write as the round dialog: minutes alone, then seconds
                        // together with MUST_RESTART.
                        editor.putInt("MINUTES_OF_REST", npMin.getValue());
                        editor.commit();
                        editor.putInt("SECONDS_OF_REST", npSeg.getValue());
                        editor.putBoolean("MUST_RESTART", true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });

                // Same zero check as the round dialog: any change that leaves 0:00 disables
                // Accept, and any other pair enables it.
                NumberPicker.OnValueChangeListener onTimeChange = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        if (npMin.getValue() == 0 && npSeg.getValue() == 0) {
                            acceptButton.setEnabled(false);
                        } else {
                            acceptButton.setEnabled(true);
                        }
                    }
                };
                npSeg.setOnValueChangedListener(onTimeChange);
                npMin.setOnValueChangedListener(onTimeChange);

                dialog.show();
                return true;
            }
        });

        // Warning time: uses the warning layout, whose title and pickers have their own ids, plus
        // an enable check box backed by warning_round_enabled, which reads as true when absent.
        findPreference("edit_warning_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Dialog dialog = new Dialog(getActivity());
                // The warning layout is shared with the preparation dialog below. Only the title
                // and the keys differ.
                dialog.setContentView(R.layout.time_warning_dialog);

                TextView dialog_title = dialog.findViewById(R.id.warning_textview_title);
                dialog_title.setText(getText(R.string.warning_time_title));

                final NumberPicker npMin = dialog.findViewById(R.id.picker_warning_min);
                final String[] displayed_values = new String[60];

                for (int i=0; i<60; i++) {
                    if (i < 10)
                        displayed_values[i]= "0" + Integer.toString(i);
                    else
                        displayed_values[i] = Integer.toString(i);
                }

                npMin.setMinValue(0);
                npMin.setMaxValue(59);
                npMin.setWrapSelectorWheel(false);
                npMin.setDisplayedValues(displayed_values);



                final NumberPicker npSeg = dialog.findViewById(R.id.picker_warning_sec);
                npSeg.setMinValue(0);
                npSeg.setMaxValue(59);
                npSeg.setWrapSelectorWheel(false);
                npSeg.setDisplayedValues(displayed_values);

                // The pickers start disabled when the stored flag is false. Accept still writes
                // whatever values they hold.
                npSeg.setValue(sharedPreferences.getInt("warning_round_sec", Constant.DEFAULT_WARNING_ROUND_SEC));
                npSeg.setEnabled(sharedPreferences.getBoolean("warning_round_enabled",true));
                npMin.setValue(sharedPreferences.getInt("warning_round_min", Constant.DEFAULT_WARNING_ROUND_MIN));
                npMin.setEnabled(sharedPreferences.getBoolean("warning_round_enabled",true));


                final Button acceptButton = dialog.findViewById(R.id.btnColorPickerAccept);
                acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        // Seconds are committed before minutes here, the reverse of the round and
                        // rest dialogs. The restart flag goes with the second commit.
                        editor.putInt("warning_round_sec", npSeg.getValue());
                        editor.commit();
                        editor.putInt("warning_round_min", npMin.getValue());
                        editor.putBoolean("MUST_RESTART", true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });

                NumberPicker.OnValueChangeListener onTimeChange = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        if (npMin.getValue() == 0 && npSeg.getValue() == 0) {
                            acceptButton.setEnabled(false);
                        } else {
                            acceptButton.setEnabled(true);
                        }
                    }
                };
                npSeg.setOnValueChangedListener(onTimeChange);
                npMin.setOnValueChangedListener(onTimeChange);

                final CheckBox checkBoxEnable = dialog.findViewById(R.id.checkBoxEnable);
                // The box shows the stored flag when the dialog opens, matching the enabled state
                // given to the pickers above.
                checkBoxEnable.setChecked(sharedPreferences.getBoolean("warning_round_enabled",true));

                // Toggles the stored flag and the pickers with it
                checkBoxEnable.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The stored flag, not the box's checked state, decides the new state. The
                        // flag is inverted and committed right away, so it persists even if the
                        // dialog is closed without Accept, and this path does not set
                        // MUST_RESTART.
                        boolean state = sharedPreferences.getBoolean("warning_round_enabled",true);
                        if (state) {
                            npSeg.setEnabled(false);
                            npMin.setEnabled(false);
                        } else {
                            npSeg.setEnabled(true);
                            npMin.setEnabled(true);
                        }
                        editor.putBoolean("warning_round_enabled", !state);
                        editor.commit();

                    }
                });


                dialog.show();
                return true;
            }
        });

        // Preparation time: identical to the warning dialog except for its title and the
        // prepare_sec, prepare_min and prepare_enabled keys.
        findPreference("edit_preparation_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.time_warning_dialog);

                TextView dialog_title = dialog.findViewById(R.id.warning_textview_title);
                dialog_title.setText(getText(R.string.preparation_time_title));

                final NumberPicker npMin = dialog.findViewById(R.id.picker_warning_min);
                final String[] displayed_values = new String[60];

                for (int i=0; i<60; i++) {
                    if (i < 10)
                        displayed_values[i]= "0" + Integer.toString(i);
                    else
                        displayed_values[i] = Integer.toString(i);
                }

                npMin.setMinValue(0);
                npMin.setMaxValue(59);
                npMin.setWrapSelectorWheel(false);
                npMin.setDisplayedValues(displayed_values);



                final NumberPicker npSeg = dialog.findViewById(R.id.picker_warning_sec);
                npSeg.setMinValue(0);
                npSeg.setMaxValue(59);
                npSeg.setWrapSelectorWheel(false);
                npSeg.setDisplayedValues(displayed_values);

                // Seconds are loaded and enabled first, then minutes, both from the same
                // prepare_enabled flag, which reads as true when absent.
                npSeg.setValue(sharedPreferences.getInt("prepare_sec", Constant.DEFAULT_PREPARE_SEC));
                npSeg.setEnabled(sharedPreferences.getBoolean("prepare_enabled",true));
                npMin.setValue(sharedPreferences.getInt("prepare_min", Constant.DEFAULT_PREPARE_MIN));
                npMin.setEnabled(sharedPreferences.getBoolean("prepare_enabled",true));


                final Button acceptButton = dialog.findViewById(R.id.btnColorPickerAccept);
                acceptButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {

                        // As in the warning dialog: seconds in one commit, then minutes and
                        // MUST_RESTART in a second.
                        editor.putInt("prepare_sec", npSeg.getValue());
                        editor.commit();
                        editor.putInt("prepare_min", npMin.getValue());
                        editor.putBoolean("MUST_RESTART", true);
                        editor.commit();

                        dialog.dismiss();
                    }
                });

                // Accept is disabled only while a picker change leaves both values at zero.
                NumberPicker.OnValueChangeListener onTimeChange = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                        if (npMin.getValue() == 0 && npSeg.getValue() == 0) {
                            acceptButton.setEnabled(false);
                        } else {
                            acceptButton.setEnabled(true);
                        }
                    }
                };
                npSeg.setOnValueChangedListener(onTimeChange);
                npMin.setOnValueChangedListener(onTimeChange);

                final CheckBox checkBoxEnable = dialog.findViewById(R.id.checkBoxEnable);
                checkBoxEnable.setChecked(sharedPreferences.getBoolean("prepare_enabled",true));

                // Toggles the stored flag and the pickers with it
                checkBoxEnable.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // Reads and flips prepare_enabled the same way the warning dialog's box
                        // flips its flag, committing immediately.
                        boolean state = sharedPreferences.getBoolean("prepare_enabled",true);
                        if (state) {
                            npSeg.setEnabled(false);
                            npMin.setEnabled(false);
                        } else {
                            npSeg.setEnabled(true);
                            npMin.setEnabled(true);
                        }
                        editor.putBoolean("prepare_enabled", !state);
                        editor.commit();

                    }
                });


                dialog.show();
                return true;
            }
        });


        // Opens the privacy policy web page in whichever app handles ACTION_VIEW for that address.
        findPreference("privacy_policy_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy.html")));
                return true;
            }
        });

        // Opens the developer's store page through ACTION_VIEW, the same way as the privacy entry.
        findPreference("more_apps_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
                return true;
            }
        });
    }

}
