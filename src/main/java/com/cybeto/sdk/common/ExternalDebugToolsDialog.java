/*
 * Builds a debug dialog that shows whether the dev backend is enabled, which backend URL Utils
 * currently resolves, and a spinner of backend names. Choosing a name stores it as a backend
 * override through Utils; choosing "clear" removes the override. Then either the publisher is
 * asked to refetch its configuration, with progress shown as toasts, or the user is told to
 * restart the app. The touch listener and the selection listener share the spinnerTouched flag, so
 * only selections the user starts with a touch take effect.
 */
package com.cybeto.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug dialog for switching the backend.
 */

public class ExternalDebugToolsDialog extends Dialog implements NonObfuscatable {
    
    private static final String LOG_TAG = ExternalDebugToolsDialog.class.getSimpleName();
    /**
     * The spinner adapter is built from this same list, so the position the selection listener
     * receives indexes straight into it. Each name except the clearing entry is passed to
     * Utils.overrideBackendUrl exactly as written.
     */
    private List<String> backendOptions = new ArrayList<String>();
    private Spinner backendSpinner;
    private TextView backendUrlView;
    /**
     * The touch listener sets this and the selection listener reads it, then resets it. It starts
     * false, so unboxing it in the check never meets null.
     */
    private Boolean spinnerTouched = false;

    /**
     * May be null. In that case a selection only stores the override and shows a toast asking for
     * a restart.
     */
    private DefaultPublisher publisher;

    public ExternalDebugToolsDialog(Context context, DefaultPublisher publisher) {
        super(context);
        this.publisher = publisher;

        // Filled before createContentView runs at the end of the constructor, so the adapter sees
        // all twenty entries when the spinner is built.
        backendOptions.add("1");
        backendOptions.add("tester1");
        backendOptions.add("tester2");
        backendOptions.add("tester3");
        backendOptions.add("tester4");
        backendOptions.add("dev");
        backendOptions.add("dev2");
        backendOptions.add("tester5");
        backendOptions.add("tester6");
        backendOptions.add("tester7");
        backendOptions.add("tester8");
        backendOptions.add("tester9");
        backendOptions.add("tester10");
        backendOptions.add("tester10_2");
        backendOptions.add("tester11");
        backendOptions.add("tester12");
        backendOptions.add("tester13");
        backendOptions.add("sdk");
        backendOptions.add("spock");
        backendOptions.add("clear");

        setContentView(createContentView());
    }

    /**
     * Also assigns backendUrlView and backendSpinner, which the selection listener later reads.
     * The URL label is created before the spinner's listeners are attached.
     */
    private View createContentView() {
        ScrollView container = new ScrollView(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout mainLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mainLayout.setLayoutParams(params);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(mainLayout);


        TextView devBackend = new TextView(getContext());
        // Read once while the view is built and not refreshed afterwards, even if a later
        // selection changes the state.
        if(Utils.isDevBackendEnabled(getContext())) {
            devBackend.setText("Dev backend enabled");
        }
        else {
            devBackend.setText("Dev backend not enabled");
        }
        // Converts 10 dp into pixels for the current screen density and truncates the result. For
        // example, at density 2.0 this gives 20 px of bottom padding.
        devBackend.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));
        mainLayout.addView(devBackend);
        
        backendUrlView = new TextView(getContext());
        // The same call is repeated in the selection listener, so the label can be rewritten after
        // the override changes.
        backendUrlView.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://dev-backend.example", "https://prod-backend.example", 0));
        backendUrlView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()));
        mainLayout.addView(backendUrlView);

        backendSpinner = new Spinner(getContext());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, backendOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backendSpinner.setAdapter(dataAdapter);
        // The touch listener must be attached, because the flag it sets is the only thing that
        // lets the selection listener act.
        backendSpinner.setOnTouchListener(touchListener);
        backendSpinner.setOnItemSelectedListener(itemSelectedListener);
        // While disabled, the spinner cannot be opened, so this dialog cannot change the backend
        // unless the dev backend is enabled.
        if(Utils.isDevBackendEnabled(getContext())) {
            backendSpinner.setEnabled(true);
        }
        else {
            backendSpinner.setEnabled(false);
        }
        mainLayout.addView(backendSpinner);

        return container;
    }

    /**
     * Builds a vertical layout holding a centered "Debug tools" label at 20 dp with a 10 dp top
     * margin.
     */
    private View createTitleView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView debug = new TextView(getContext());
        debug.setText("Debug tools");
        debug.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()), 0, 0);
        debug.setLayoutParams(params);
        layout.addView(debug);

        return layout;
    }
    
    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private View.OnClickListener noOpClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    private View.OnClickListener noOpClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    
    // Only reacts to selections made after the user touched the spinner
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view,int pos, long id) {
            // A spinner can report a selection without any user action, for example when it is
            // first laid out. Those events arrive with the flag false and are ignored.
            if(spinnerTouched) {
                Log.d(LOG_TAG, "Selected " + backendOptions.get(pos));
                // Uses contains rather than equals, so any option whose name includes "clear"
                // removes the override instead of being stored.
                if(backendOptions.get(pos).contains("clear")) {
                    Utils.clearBackendUrl(getContext());
                }
                else {
                    Utils.overrideBackendUrl(getContext(), backendOptions.get(pos));
                }
                if(publisher != null) {
                    // Each callback shows a toast on the dialog's context. onError uses the long
                    // duration and inserts the exception message into the text with MessageFormat.
                    publisher.forceRefresheConfiguration(new TaskFeedback<Boolean>() {
                        @Override
                        public void onStart() {
                            Toast.makeText(getContext(), "Start fetching new config", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(getContext(), "Cancel fetching new config", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResults(Boolean aBoolean) {
                            Toast.makeText(getContext(), "Fetching new config, result: " + aBoolean, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinish(Boolean aBoolean) {
                            Toast.makeText(getContext(), "Finish fetching new config, result: " + aBoolean, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(getContext(), MessageFormat.format("Error fetching new config: {0}", e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else {
                    Toast.makeText(getContext(), "In order for the changes to take effect, please restart the app", Toast.LENGTH_SHORT).show();
                }
                // Updated as soon as the override is stored, without waiting for the configuration
                // refresh to finish.
                backendUrlView.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://dev-backend.example", "https://prod-backend.example", 0));
            }
            // Runs after every event, whether the spinner was touched or not, so one touch allows
            // at most one handled selection. If the user touches the spinner but picks the item
            // already selected, Android sends no event, and the flag stays set until the next
            // selection.
            spinnerTouched = false;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Returns false so the spinner still gets the touch and opens its dropdown. The listener only
     * records that a touch happened.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            spinnerTouched = true;
            return false;
        }
    };    
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    };
}
