/*
 * Shows a settings dialog where the user picks a detection sensitivity on a slider and saves it.
 * onCreateDialog inflates the layout and seeds the slider from the shared static
 * Utility.detectionSens. It wires a close action that cancels the dialog and a save action that
 * writes the slider's first value to private preferences. The save action also copies that value,
 * truncated to an int, back into Utility.detectionSens.
 */
package ir.dorbenor.tikcheck;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsDialogFragment extends androidx.fragment.app.DialogFragment {

    private ImageView closeIcon;
    private RangeSlider detectionSensSlider;
    private ProgressBar saveProgressBar;
    private MaterialButton saveSettingsButton;
    /**
     * Package-private and assigned only inside the save action, so it stays null until the first
     * save.
     */
    SharedPreferences sharedPref;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // With a null parent the root's layout parameters are not applied; the builder attaches
        // the view later.
        View dialog_settings_view = inflater.inflate(ResourceIds.layout.dialog_settings, null);

        closeIcon = dialog_settings_view.findViewById(ResourceIds.id.closeIcon);
        detectionSensSlider = dialog_settings_view.findViewById(ResourceIds.id.detectionSensSlider);
        saveProgressBar = dialog_settings_view.findViewById(ResourceIds.id.progressBar);
        saveSettingsButton = dialog_settings_view.findViewById(ResourceIds.id.saveSettingsButton);

        // setValues takes varargs, so the slider gets a single thumb, and the int is widened to
        // float; the value must fall inside the slider's configured range and step, or the slider
        // rejects it.
        detectionSensSlider.setValues(Float.valueOf(Utility.detectionSens));

        closeIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // cancel rather than dismiss, so a cancel listener, if one is set, fires.
                getDialog().cancel();
            }
        });

        saveSettingsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The label is blanked and the button made unclickable while the spinner shows, so
                // a second tap cannot start another save.
                saveSettingsButton.setText("");
                saveSettingsButton.setClickable(false);
                saveProgressBar.setVisibility(View.VISIBLE);

                Context context = null;

                // getActivity returns null once the fragment is detached; in that case the whole
                // save step below is skipped.
                if (getActivity() != null) {
                    context = getActivity().getApplicationContext();
                }

                if (context != null) {
                    // Stored as a float under detection_sensitivity in this named private file, so
                    // a reader must call getFloat with the same file name and key.
                    sharedPref = context.getSharedPreferences("ir.dorbenor.tikcheck_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putFloat("detection_sensitivity", detectionSensSlider.getValues().get(0));
                    // apply updates the in-memory values at once and writes to disk in the
                    // background, so later reads in this process see the new value.
                    editor.apply();

                    // intValue truncates toward zero: a slider value of 7.8 becomes 7 here, while
                    // 7.8 stays in preferences.
                    Utility.detectionSens = detectionSensSlider.getValues().get(0).intValue();

                    // The message and the restored button follow straight after apply, without
                    // waiting for the disk write.
                    Toast.makeText(context, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f.", Toast.LENGTH_SHORT).show();
                    saveSettingsButton.setText("\u0630\u062e\u06cc\u0631\u0647");
                    saveSettingsButton.setClickable(true);
                    saveProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // attach the inflated layout as the dialog's custom view
        builder.setView(dialog_settings_view);

        return builder.create();
    }

    /**
     * Only calls the superclass; no extra cleanup happens here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
