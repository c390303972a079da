package com.melnozo.application.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.melnozo.application.R;
import com.melnozo.application.fragments.DailyOptionsDialogFragment;
import com.melnozo.application.fragments.WeeklyOptionsDialogFragment;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.application.utils.BillingManager;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.oauth.OAuth2TokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for handling selected common backup options
 * (storage location, schedule options and data protection options).
 */
public class BackupOptionsActivity extends AbstractBaseActivity implements DailyOptionsDialogFragment.DailyOptionsDialogListener,
        WeeklyOptionsDialogFragment.WeeklyOptionsDialogListener {

    public static final String TAG = "MLOG: " + BackupOptionsActivity.class.getSimpleName();

    protected static final String PREMIUM_FEATURES_ID = "premium_features";
    protected static final int REQUEST_PREMIUM_FEATURES = 101;

    private Spinner spinner;
    private BackupOptions backupOptions;
    private SharedPreferences preferences;
    private List<RadioButton> radioGroup = new ArrayList<RadioButton>();
    private boolean requestDbxLink = false;
    private boolean spinnerSilent = false;
    private AlertDialog premiumDialog;
    private BillingManager billing;
    private boolean premiumFeatures = false;

    public BackupOptionsActivity() {
        super(R.layout.backup_options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the non-pro package sets up in-app billing. In the pro package billing stays null,
        // premium is always on, and onActivityResult passes results straight to super.
        if (!getPackageName().equals("com.melnozo.application.pro")) {
            billing = new BillingManager(getBaseContext());
            billing.init(new BillingManager.OnInitializeFinishedListener() {
                @Override
                public void onInitializeFinished(BillingManager.BillingResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.w(TAG, "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billing == null)
                        return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // Until this query finishes, premiumFeatures stays false, so an early tap on a
                    // premium option opens the purchase dialog.
                    checkPremium();
                }
            });
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Set backup options
        this.backupOptions = BackupOptions.getInstance();

        // Set destination radio buttons.
        radioGroup.add((RadioButton) findViewById(R.id.dest_external));
        // The radios are not in a RadioGroup, so this list is how radioGroupHandle keeps them
        // exclusive. The SD card radio joins it only when that location exists.
        RadioButton radio = null;
        // radio starts as the default check for the switch below. SD_CARD with no SD location
        // falls through and keeps dest_external.
        if (externalLocations.containsKey(Locations.SD_CARD)) {
            radioGroup.add((RadioButton) findViewById(R.id.dest_sd_card));
            radio = (RadioButton)findViewById(R.id.dest_sd_card);
        }
        else {
            radio = (RadioButton)findViewById(R.id.dest_external);
            // Without an SD location the whole SD card row is removed from the layout, not just
            // hidden.
            View button = findViewById(R.id.id_from_sd_card);
            ((LinearLayout)button.getParent()).removeView(button);
        }
        radioGroup.add((RadioButton) findViewById(R.id.dest_dropbox));

        // Actionbar.
        ActionBar aBar = getSupportActionBar();
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setDisplayShowTitleEnabled(true);
        aBar.setTitle(getResources().getString(R.string.label_backup_options));

        // Backup schedule.
        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.schedule_plan,
                R.layout.support_simple_spinner_dropdown_item);
        spinner = (Spinner) findViewById(R.id.schedule_spinner);
        spinner.setAdapter(adapter);
        // The listener is attached in a posted runnable so the setSelection made at the end of
        // onCreate does not reach it. Without this, opening the screen would reopen the daily or
        // weekly dialog.
        spinner.post(new Runnable() {
            public void run() {
               spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                       // A cancelled daily or weekly dialog sets this flag before restoring the
                       // spinner, so the one callback that restore causes is swallowed here.
                       if (spinnerSilent)
                           spinnerSilent = false;
                       else {
                           DialogFragment dialog;
                           TextView note;
                           // pos must follow the ScheduleOptions order (0 NOT_SCHEDULED, 1 LIVE, 2
                           // DAILY, 3 WEEKLY), because the spinner is positioned by ordinal().
                           switch (pos) {
                               case 0: // Not Scheduled
                                   backupOptions.getScheduler().setSelectedOption(ScheduleOptions.NOT_SCHEDULED);
                                   backupOptions.getScheduler().setTime(0);
                                   backupOptions.getScheduler().setWeek(0);
                                   backupOptions.getScheduler().setDay(0);
                                   note = (TextView)findViewById(R.id.label_schedule_note);
                                   note.setText("");
                                   break;
                               case 1: // Live
                                   if (isPremiumFeaturesAvailable()) {
                                       backupOptions.getScheduler().setSelectedOption(ScheduleOptions.LIVE);
                                       backupOptions.getScheduler().setTime(0);
                                       backupOptions.getScheduler().setWeek(0);
                                       backupOptions.getScheduler().setDay(0);
                                       note = (TextView)findViewById(R.id.label_schedule_note);
                                       note.setText(getResources().getString(R.string.label_live_note));
                                   }
                                   else
                                       premiumDialog = showPremiumFeatureDialog();
                                   break;
                               case 2: // Daily
                                   // Daily and weekly are stored only when the dialog's positive
                                   // callback runs. Cancelling resets the spinner through the
                                   // negative callbacks.
                                   dialog = new DailyOptionsDialogFragment();
                                   dialog.show(getSupportFragmentManager(), "daily");
                                   break;
                               case 3: // Weekly
                                   dialog = new WeeklyOptionsDialogFragment();
                                   dialog.show(getSupportFragmentManager(), "weekly");
                                   break;
                               default:
                                   break;
                           }
                       }
                   }
                   public void onNothingSelected(AdapterView<?> parent) {
                       // Do nothing
                   }
               });
            }
        });
        // Positions the spinner at the stored option's ordinal before the listener exists.
        spinner.setSelection(backupOptions.getScheduler().getSelectedOption().ordinal());

        // Selected destination.
        switch (backupOptions.getLocationSelected()) {
            case DEVICE_STORAGE:
                radio = (RadioButton) findViewById(R.id.dest_external);
                break;
            case SD_CARD:
                if (externalLocations.containsKey(Locations.SD_CARD))
                    radio = (RadioButton) findViewById(R.id.dest_sd_card);
                break;
            case DROPBOX:
                radio = (RadioButton) findViewById(R.id.dest_dropbox);
                break;
        }
        // radio is never null here: each branch either sets it or keeps the default chosen above.
        radio.setChecked(true);

        // Schedule.
        if (backupOptions.getScheduler().getSelectedOption().equals(ScheduleOptions.LIVE)) {
            TextView note = (TextView)findViewById(R.id.label_schedule_note);
            note.setText(getResources().getString(R.string.label_live_note));
        }
        else if (backupOptions.getScheduler().getSelectedOption().equals(ScheduleOptions.DAILY))
            onDailyOptionsDialogPositiveClick(null, backupOptions.getScheduler().getTime());
        else if (backupOptions.getScheduler().getSelectedOption().equals(ScheduleOptions.WEEKLY)) {
            onWeeklyOptionsDialogPositiveClick(null, backupOptions.getScheduler().getTime(),
                    backupOptions.getScheduler().getDay(),
                    backupOptions.getScheduler().getWeek());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All subclasses (activities) that will use Google Analytics must include this call for activity start..
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // All subclasses (activities) that will use Google Analytics must include this call for activity stop.
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Handle selected menus.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home: // Home icon
                // Save backup options to file
                this.backupOptions.save(new LocalFile(this.getCacheDir().getPath() + "/" + BACKUP_OPTIONS_FILE));
                finish(); // Back to parent
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Perform action when any item is clicked by user.
     * Either a CheckBox or a RadioButton.
     */
    @Override
    public void onItemClicked(View view) {
        CheckBox checkbox = null;
        RadioButton radio = null;
        // Only the first CheckBox or RadioButton child of the clicked row counts. view must be a
        // LinearLayout.
        for (int i = 0, j = ((LinearLayout)view).getChildCount(); i < j; i++) {
            View item = ((LinearLayout)view).getChildAt(i);
            if (item instanceof CheckBox) {
                checkbox = (CheckBox)item;
                break;
            }
            else if (item instanceof RadioButton) {
                radio = (RadioButton)item;
                break;
            }
        }
        if (checkbox != null) {
            checkbox.toggle();
            onCheckboxClicked(checkbox);
        }
        else if (radio != null) {
            // Toggling a RadioButton never unchecks it, so tapping an already selected row just
            // reselects it.
            radio.toggle();
            onRadioButtonClicked(radio);
        }
    }

    /**
     * Data-only option selected by CheckBox
     */
    @Override
    public void onCheckboxClicked(View view) {
        CheckBox checkbox = (CheckBox) view;
        backupOptions.setDataOnly(checkbox.isChecked());
    }

    /**
     * We cannot select multiple destinations, just one
     */
    @Override
    protected int getCountSelectedItems() {
        return 0;
    }

    /**
     * We cannot select multiple destinations, just one
     */
    @Override
    protected void uncheckAll() {
        // Do nothing
    }

    /**
     * Get destination selected and save to backup options
     */
    public void onRadioButtonClicked(View view) {
        // Unchecks every other destination first, because the radios are not grouped.
        radioGroupHandle(view.getId());

        switch (view.getId()) {
            case R.id.dest_sd_card:
                this.backupOptions.setLocationSelected(Locations.SD_CARD);
                break;

            case R.id.dest_external:
                this.backupOptions.setLocationSelected(Locations.DEVICE_STORAGE);
                break;

            case R.id.dest_dropbox:
                // Without a linked account the choice is left pending. onResume settles it once
                // the link activity returns. REQUEST_LINK_TO_DROPBOX is what onActivityResult treats
                // as the Dropbox result.
                if (this.dbxAccountManager.hasLinkedAccount()) {
                    this.backupOptions.setLocationSelected(Locations.DROPBOX);
                }
                else {
                    this.requestDbxLink = true;
                    this.dbxAccountManager.startLink(this, REQUEST_LINK_TO_DROPBOX);
                }
                break;
        }
    }

    /**
     * If Dropbox link was successful then select Dropbox option
     */
    @Override
    protected void onResume() {
        super.onResume();

        TextView label = (TextView) findViewById(R.id.label_dropbox_info);
        // Runs after the Dropbox link activity returns as well, which is where a pending Dropbox
        // choice is confirmed or dropped.
        if (this.dbxAccountManager.hasLinkedAccount()) {
            label.setText(R.string.label_logout_dropbox_note);
            label.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            // Long click on Dropbox for request new link
            View view = findViewById(R.id.id_from_dropbox);
            view.setLongClickable(true);
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (dbxAccountManager.hasLinkedAccount()) {

                        // Long-clicking the Dropbox row drops the current link and starts a new
                        // one. The pending flag makes onResume select Dropbox if linking succeeds.
                        dbxAccountManager.unlink();

                        // Hide information about label link to Dropbox
                        TextView label = (TextView) findViewById(R.id.label_dropbox_info);
                        label.setText("");
                        label.getLayoutParams().height = 0;

                        requestDbxLink = true;
                        dbxStartLink();
                    }
                    return true;
                }
            });

            if (this.requestDbxLink) {
                this.requestDbxLink = false;
                this.backupOptions.setLocationSelected(Locations.DROPBOX);
            }
        }
        else {
            if (this.requestDbxLink) {
                // Selected Dropbox, but failed (or cancelled) link process
                // thus we cannot use Dropbox.
                // Select other destination instead (external or SD Card).
                this.requestDbxLink = false;
                // Falls back to SD_CARD. The switch below turns that into DEVICE_STORAGE when no
                // SD card location exists.
                this.backupOptions.setLocationSelected(Locations.SD_CARD);
            }

            // Hide information about label link to Dropbox
            label.setText("");
            label.getLayoutParams().height = 0;

            RadioButton radio = (RadioButton) findViewById(R.id.dest_external);
            // Selected destination.
            switch (this.backupOptions.getLocationSelected()) {
                case DEVICE_STORAGE:
                    radio = (RadioButton) findViewById(R.id.dest_external);
                    break;
                case SD_CARD:
                    if (externalLocations.containsKey(Locations.SD_CARD))
                        radio = (RadioButton) findViewById(R.id.dest_sd_card);
                    else
                        this.backupOptions.setLocationSelected(Locations.DEVICE_STORAGE);
                    break;
                case DROPBOX:
                    radio = (RadioButton) findViewById(R.id.dest_dropbox);
                    break;
            }
            radio.setChecked(true);
            // If Dropbox is still stored but no account is linked, this call starts linking again.
            // A failed or cancelled attempt then falls back on the next resume.
            onRadioButtonClicked(radio);
        }

        // Double protection switch.
        CompoundButton switchButton = (CompoundButton)findViewById(R.id.double_protection_switch);
        // The switch is set before this resume's listener is attached, so restoring the stored
        // state does not prompt for an account or show the premium dialog.
        switchButton.setChecked(this.backupOptions.isDoubleProtect());
        refreshDoubleProtectInfo();
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onSwitchClicked(compoundButton);
            }
        });

        // Long click on double protection info for delete data (stored account name and auth token)
        View view = findViewById(R.id.id_double_protect_info);
        view.setLongClickable(true);
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                    // Delete user data provided for double protection
                    BackupOptionsActivity.this.preferences.edit().remove(OAuth2TokenManager.OAUTH2_USER).commit();
                    BackupOptionsActivity.this.preferences.edit().remove(OAuth2TokenManager.OAUTH2_TOKEN).commit();

                    // Turned off before the switch changes, so the switch listener, which fires on
                    // the change, finds the option already off.
                    BackupOptionsActivity.this.backupOptions.setDoubleProtect(false);

                    // Save new information about double protection
                    BackupItems tasks = BackupItems.getInstance();
                    tasks.setLastDoubleProtectCall(0);
                    tasks.setLastDoubleProtectMessage(0);
                    tasks.save(new LocalFile(BackupOptionsActivity.this.getCacheDir().getPath() + "/" + BACKUP_ITEMS_FILE));

                    // Turn off switch
                    CompoundButton toggle = (CompoundButton)findViewById(R.id.double_protection_switch);
                    toggle.setChecked(false);
                    refreshDoubleProtectInfo();

                return true;
            }
        });
    }

    /**
     * Daily options: keep selected option as daily and set hour.
     */
    @Override
    public void onDailyOptionsDialogPositiveClick(DialogFragment dialog, int scheduleAtHour) {
        // Also called from onCreate with a null dialog. scheduleAtHour indexes schedule_plan_at
        // and must be in range.
        this.backupOptions.getScheduler().setSelectedOption(ScheduleOptions.DAILY);
        this.backupOptions.getScheduler().setTime(scheduleAtHour);
        TextView note = (TextView)findViewById(R.id.label_schedule_note);
        note.setText(getResources().getString(R.string.label_at) + " " +
                getResources().getStringArray(R.array.schedule_plan_at)[scheduleAtHour]);
    }

    /**
     * If the user cancel the Daily options, then select previous
     * option and it does not do anything.
     */
    @Override
    public void onDailyOptionsDialogNegativeClick(DialogFragment dialog) {
        // The user cancels the Daily options, set previous option and not do anything.
        spinnerSilent = true;
        // Restores the stored option. Daily is only stored by the positive click, so the previous
        // choice comes back.
        spinner.setSelection(backupOptions.getScheduler().getSelectedOption().ordinal());
    }

    /**
     * Weekly options: keep selected option as weekly, set day of week,
     * every week and hour of backup.
     */
    @Override
    public void onWeeklyOptionsDialogPositiveClick(DialogFragment dialog, int scheduleAtHour,
                                                   int dayWeek, int everyWeek) {
        // everyWeek indexes schedule_plan_every, dayWeek indexes days_of_week and scheduleAtHour
        // indexes schedule_plan_at. All three must be valid positions.
        this.backupOptions.getScheduler().setSelectedOption(ScheduleOptions.WEEKLY);
        this.backupOptions.getScheduler().setTime(scheduleAtHour);
        this.backupOptions.getScheduler().setDay(dayWeek);
        this.backupOptions.getScheduler().setWeek(everyWeek);

        TextView note = (TextView)findViewById(R.id.label_schedule_note);
        note.setText(getResources().getString(R.string.label_every) + " " +
                getResources().getStringArray(R.array.schedule_plan_every)[everyWeek] + " " +
                getResources().getString(R.string.label_on) + " " +
                getResources().getStringArray(R.array.days_of_week)[dayWeek] + " " +
                getResources().getString(R.string.label_at) + " " +
                getResources().getStringArray(R.array.schedule_plan_at)[scheduleAtHour]);
    }

    /**
     * If the user cancel the Weekly options, then select previous
     * option and it does not do anything.
     */
    @Override
    public void onWeeklyOptionsDialogNegativeClick(DialogFragment dialog) {
        // The user cancels the Weekly options, set previous option and not do anything.
        spinnerSilent = true;
        spinner.setSelection(backupOptions.getScheduler().getSelectedOption().ordinal());
    }

    /**
     * Turning double protection on immediately asks for a Google account. A cancel in that step
     * switches it off again.
     */
    public void onSwitchClicked(View view) {
        CompoundButton toggle = (CompoundButton)view;
        if (isPremiumFeaturesAvailable()) {
            this.backupOptions.setDoubleProtect(toggle.isChecked());

            refreshDoubleProtectInfo();
            if (toggle.isChecked())
                getAccounts();
        }
        else {
            // Restore old value.
            toggle.setChecked(this.backupOptions.isDoubleProtect());
            premiumDialog = showPremiumFeatureDialog();
        }
    }

    /**
     * Unselect all radio buttons and select only the one selected by the user.
     * @param checkedRadioId - selected radio button - keep this one and not unselect
     */
    private void radioGroupHandle(int checkedRadioId) {
        // Keeps the destination radios mutually exclusive, since no RadioGroup does it.
        for (RadioButton radioButton : radioGroup)
            if (radioButton.getId() != checkedRadioId)
                radioButton.setChecked(false);
    }

    /**
     * Handle results from Dropbox and Google Billing.
     * @param requestCode - request code
     * @param resultCode - result code
     * @param data - data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LINK_TO_DROPBOX is the Dropbox link. Only the radio is checked here. The stored
        // location is settled in onResume.
        if (requestCode == REQUEST_LINK_TO_DROPBOX) {
            if (resultCode != RESULT_OK) {
                RadioButton radio = (RadioButton) findViewById(R.id.dest_external);
                radio.setChecked(true);

                Toast.makeText(this, "Link to Dropbox failed or was cancelled.", Toast.LENGTH_LONG).show();
            }
        }
        else if (billing == null || !billing.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        else if (premiumDialog != null && premiumDialog.isShowing())
            premiumDialog.dismiss();
    }

    /**
     * Start Dropbox link.
     */
    private void dbxStartLink() {
        this.dbxAccountManager.startLink(BackupOptionsActivity.this, REQUEST_LINK_TO_DROPBOX);
    }

    private boolean isPremiumFeaturesAvailable() {
        // True for the pro package, or after the inventory query or a purchase has found the
        // premium item.
        return getPackageName().equals("com.melnozo.application.pro") || premiumFeatures;
    }

    /**
     * Check if user is Premium. Called only during initialization.
     */
    private void checkPremium() {
        BillingManager.QueryInventoryFinishedListener gotInventoryListener = new BillingManager.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(BillingManager.BillingResult result, BillingManager.Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (billing == null)
                    return;

                // Is it a failure?
                if (result.isFailure()) {
                    Log.d(TAG, "Failed to query inventory: " + result);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");

                // Does the user have the premium upgrade?
                BillingManager.Purchase purchase = inventory.getPurchase(PREMIUM_FEATURES_ID);
                premiumFeatures = (purchase != null);
                Log.d(TAG, "User is " + (premiumFeatures ? "PREMIUM" : "NOT PREMIUM"));

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                // End of initialization (done after return).
            }
        };

        billing.queryInventoryAsync(gotInventoryListener);
    }

    /**
     * Start activity for making in-app purchase.
     */
    private void purchase() {
        BillingManager.OnPurchaseFinishedListener purchaseFinishedListener = new BillingManager.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingManager.BillingResult result, BillingManager.Purchase purchase) {
                Log.d(TAG, "onPurchaseFinished: isFailure = " + result.isFailure() + " purchase = " + purchase);

                // If we were disposed of in the meantime, quit.
                if (billing == null)
                    return;

                if (!result.isFailure() && purchase != null) {
                    // Only a purchase of the premium item unlocks features. Other SKUs are
                    // ignored.
                    if (purchase.getSku().equals(PREMIUM_FEATURES_ID))
                        premiumFeatures = true;
                }
            }
        };

        // REQUEST_PREMIUM_FEATURES must differ from REQUEST_LINK_TO_DROPBOX, or
        // onActivityResult would treat the purchase result as a Dropbox link.
        billing.launchPurchaseFlow(this, PREMIUM_FEATURES_ID, "inapp",
                REQUEST_PREMIUM_FEATURES, purchaseFinishedListener, "");
    }

    /**
     * Show dialog feature available only to Premium.
     */
    private AlertDialog showPremiumFeatureDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_premium_feature_message)
                .setTitle(R.string.label_premium_feature_title);
        // The roles are reversed: the negative button purchases and the positive button cancels.
        builder.setNegativeButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                purchase();
            }
        });
        builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel puts the destination radio and schedule spinner back to the stored
                // options.
                RadioButton radio = getSelectedRadioButton();
                if (radio != null) {
                    radio.setChecked(true);
                    radioGroupHandle(radio.getId());
                }

                spinner.setSelection(backupOptions.getScheduler().getSelectedOption().ordinal());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // The message view exists only after show(), hence the lookup afterwards and the null
        // check.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTextSize(12);
        }

        return dialog;
    }

    /**
     * Get selected radio button.
     * @return the selected radio button.
     */
    private RadioButton getSelectedRadioButton() {
        // Returns null when SD_CARD is stored but the device has no SD card location.
        RadioButton radio = null;
        switch (backupOptions.getLocationSelected()) {
            case DEVICE_STORAGE:
                radio = (RadioButton) findViewById(R.id.dest_external);
                break;
            case SD_CARD:
                if (externalLocations.containsKey(Locations.SD_CARD))
                    radio = (RadioButton) findViewById(R.id.dest_sd_card);
                break;
            case DROPBOX:
                radio = (RadioButton) findViewById(R.id.dest_dropbox);
                break;
        }
        return radio;
    }

    /**
     * Get information about double protection status.
     */
    private void refreshDoubleProtectInfo() {
        TextView note = (TextView)findViewById(R.id.label_double_protection_note);
        TextView dpInfo = (TextView)findViewById(R.id.label_double_protection_info);

        // The info line is hidden by giving it zero height, and shown again with WRAP_CONTENT.
        if (backupOptions.isDoubleProtect()) {
            note.setText(getResources().getString(R.string.label_double_protection_note_on));
            String user = preferences.getString(OAuth2TokenManager.OAUTH2_USER, "");
            dpInfo.setText(user);
            dpInfo.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        else {
            note.setText(getResources().getString(R.string.label_double_protection_note_off));
            dpInfo.setText("");
            dpInfo.getLayoutParams().height = 0;
        }
    }

    /**
     * Show dialog with Google accounts. Choose one account or cancel.
     */
    private void getAccounts() {
        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccountsByType(OAuth2TokenManager.GOOGLE_TYPE);
        final int size = accounts.length;
        // With exactly one Google account it is used without asking. With zero accounts the
        // chooser opens with an empty list.
        if (size == 1) {
            onAccountSelected(accounts[0]);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.label_choose_email_account);
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                names[i] = accounts[i].name;
            }
            // Picking an account dismisses the dialog rather than cancelling it, so the cancel
            // listener does not run and double protection stays on.
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, " Account selected: " + which);
                    onAccountSelected(accounts[which]);
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Disable double protect because user cancels account selection.
                    backupOptions.setDoubleProtect(false);
                    CompoundButton switchButton = (CompoundButton)findViewById(R.id.double_protection_switch);
                    switchButton.setChecked(backupOptions.isDoubleProtect());
                    refreshDoubleProtectInfo();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Get auth token for selected account.
     * @param account - selected Google account.
     */
    private void onAccountSelected(final Account account) {
        Log.d(TAG, " Account selected: " + account.name);

        AccountManager manager = AccountManager.get(this);
        // Requests a Gmail-scoped OAuth2 token. Passing the activity lets the platform show its
        // own consent prompt.
        manager.getAuthToken(account, OAuth2TokenManager.AUTH_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            // With a null handler the callback runs on the main thread, which
            // refreshDoubleProtectInfo needs because it updates views.
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    useToken(account, authToken);
                    refreshDoubleProtectInfo();
                } catch (Exception e) {
                    // Declined or no token: double protection goes off through the switch's
                    // listener.
                    ((CompoundButton)findViewById(R.id.double_protection_switch)).setChecked(false);
                }
            }
        }, null);
    }

    /**
     * Save user name and auth token.
     * @param account - Google account selected by the user.
     * @param token - auth token from Google.
     */
    private void useToken(Account account, String token) {
        // These keys are read by refreshDoubleProtectInfo and removed by the long click in
        // onResume.
        preferences.edit().putString(OAuth2TokenManager.OAUTH2_USER, account.name).commit();
        preferences.edit().putString(OAuth2TokenManager.OAUTH2_TOKEN, token).commit();
    }
}
