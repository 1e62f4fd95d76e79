/*
 * Builds the settings screen: it binds the controls of the settings layout to values kept by the
 * inherited preference manager `manager` and to overtime activities read from `DataBase`. The
 * setup order is fixed: onViewCreated creates the database helper and wires the views, onResume
 * opens the database, reloads the enabled activities and fills every control, and onPause closes
 * the database. Many controls (spinners, switches, pickers, the language list) save to preferences
 * as soon as they change. The time style, total format, sort order and home-button checkboxes are
 * saved only in onPause. The allowance section edits the selected activity in memory through
 * pickers and the Go button converts between days and minutes and writes it back. The background
 * option decodes a picked image at reduced size and saves it as a PNG file.
 */
package com.drarodex.myworktime.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.HelpActivity;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.notification.NotificationService;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.AScrollView;
import com.nineoldandroids.view.VerticalButtonDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Fragment for settings
 */
public class SettingsFragment extends AbsFragment implements View.OnClickListener {
	/**
	 * Start with the stored rounding intervals; a picker selection is held here and written to
	 * preferences and the label only when OK is pressed.
	 */
	int timeIntervalStart, timeIntervalEnd;
	/**
	 * Read once in onViewCreated and used to format every minute value on this screen, so a
	 * different total format chosen here shows in these labels only after the view is created
	 * again.
	 */
	private int totalValueFormat;
	private boolean isDecimal;
	private TextView allowanceOutputTv, allowanceInputTv;
	private SwitchCompat timerSwitch;
	private RadioButton hours24RB, amPmRB, decimalRB, totalFormat1Rb, totalFormat2Rb, totalFormat3Rb,
			ascendingSortRb, descendingSortRb;
	private Spinner spinnerRoundingStart, spinnerRoundingEnd;
	private TextView intervalStartTv, intervalEndTv;
	private CheckBox dayTmpCb, myTmpCb, cpLastShtCp, fastCheckInCb, myActivityCb, showReportCb,updateAllowanceCheckbox ;
	private AScrollView scrollView;
	private DataBase dataBase;
	/**
	 * Replaced by the enabled activities on each onResume; the ActivityList adapter and the day
	 * rate picker read this vector directly.
	 */
	private Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
	/**
	 * Stays null until onResume finds the stored allowance activity id or the user picks one; the
	 * allowance handlers return early or skip work while it is null.
	 */
	private OvertimeActivity allowanceActivity = null;
	/**
	 * Request code that links openGallery to the branch in onActivityResult.
	 */
	private final int SELECT_IMAGE = 88;
	/**
	 * Request code passed with the storage permission request and checked in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;
	private TextView appLanguageTv;

	/**
	 * Static, so the scroll position outlives this fragment instance: onPause writes it and
	 * onResume applies it.
	 */
	public static int scrollX, scrollY = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Only inflates the layout; all lookups and listeners are set in onViewCreated once the
		// view exists.
		View v = inflater.inflate(R.layout.settings, container, false);
		
		return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scrollView = (AScrollView) view.findViewById(R.id.rootlinear);
		// The inherited view field is pointed at the scroll view, and the radio group lookup in
		// initView goes through it.
		this.view = scrollView;
		dataBase = new DataBase(getActivity());
		// Cached before initView because the labels filled later are formatted with it.
		totalValueFormat = manager.getTotalValueFormat();
		isDecimal = manager.getTimeStyle() == 2;

		initView(view);
	}
	
	/**
	 * Instantiate views and set listeners(where needed).
	 */
	private void initView(final View v) {
		timerSwitch = (SwitchCompat) v
				.findViewById(R.id.switch_activate_timer);
		totalFormat1Rb = (RadioButton) v.findViewById(R.id.total_value_format1Rb);
		totalFormat2Rb = (RadioButton) v.findViewById(R.id.total_value_format2Rb);
		totalFormat3Rb = (RadioButton) v.findViewById(R.id.total_value_format3Rb);
		spinnerRoundingStart = (Spinner) v
				.findViewById(R.id.spinner_rounding_start);
		spinnerRoundingEnd = (Spinner) v
				.findViewById(R.id.spinner_rounding_end);
		intervalEndTv = (TextView) v.findViewById(R.id.tv_time_interval_end);
		intervalStartTv = (TextView) v
				.findViewById(R.id.tv_time_interval_start);
		amPmRB = (RadioButton) v.findViewById(R.id.ampmRb);
		hours24RB = (RadioButton) v.findViewById(R.id.hrs24Rb);
		decimalRB = (RadioButton) v.findViewById(R.id.hrsDecimalRb);
		ascendingSortRb = (RadioButton) v.findViewById(R.id.ascendingRb);
		descendingSortRb = (RadioButton) v.findViewById(R.id.descendingRb);
		dayTmpCb = (CheckBox) v.findViewById(R.id.dayTemplateCb);
		myTmpCb = (CheckBox) v.findViewById(R.id.myTemplateCb);
		cpLastShtCp = (CheckBox) v.findViewById(R.id.copyLastSheetCb);
		fastCheckInCb = (CheckBox) v.findViewById(R.id.fastCheckInCb);
		myActivityCb = (CheckBox) v.findViewById(R.id.myActivityCb);
		showReportCb = (CheckBox) v.findViewById(R.id.showReportCb);
		updateAllowanceCheckbox = (CheckBox) v.findViewById(R.id.applyToAnnualAllowanceCb);

		// The editable allowance field is hidden; the allowance is entered only through the
		// pickers opened from allowanceInputTv.
		v.findViewById(R.id.et_allowance_input).setVisibility(View.GONE);

		allowanceInputTv = (TextView) v.findViewById(R.id.tv_allowance_input);
		allowanceOutputTv = (TextView) v.findViewById(R.id.tv_allowance_output);
		appLanguageTv = (TextView) v.findViewById(R.id.appLanguageTv);

		// These three anonymous listeners, and the one on the output type label below, are
		// replaced later in this method by setOnClickListener(this), so clicks actually go through
		// onClick, which calls the same handlers.
		v.findViewById(R.id.tv_allowance_activity).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SettingsFragment.this.onSelectAllowanceActivityBtnClicked(v);
					}
				});
		v.findViewById(R.id.fastCheckInActivityTv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingsFragment.this.onFastCheckInTvCLicked(v);
			}
		});
		v.findViewById(R.id.hourRateInputTv).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingsFragment.this.onFormulaHourTvClicked(v);
			}
		});

		// Saves the report flag at once and enables the day rate label only while the report is
		// shown, matching what onResume sets.
		showReportCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				manager.setShowHourToDaysReport(isChecked);
				v.findViewById(R.id.hourRateInputTv).setEnabled(isChecked);
			}
		});
		updateAllowanceCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				manager.setUpdateAnnualAllowance(isChecked);
			}
		});

		// Option 1 opens the hours/minutes picker on the allowance in minutes; any other option
		// opens the whole-day picker, so a stored 2.5 days starts the picker at 2.
		allowanceInputTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (allowanceActivity == null) {
					return;
				}
				if (manager.getAllowanceCalcOption() == 1) {
					showAllowancePicker(v, (int) allowanceActivity.getAllowance());
				} else {
					showAllowanceDayPicker(v, (int) allowanceActivity.getAllowanceDays());
				}
			}
		});

		final TextView outputTypeTv = (TextView) v.findViewById(R.id.tv_allowance_output_type);
		// Calc option 0 means the allowance is entered in days, so the label reads days; any other
		// value shows hours.
		outputTypeTv.setText(manager.getAllowanceCalcOption() == 0 ? R.string.kDaysCaption : R.string.default_hours);
		outputTypeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsFragment.this.onSelectAllowanceFormulaTypeBtnClicked(v);
			}
		});

		/* Set OnClickListener */
		
		v.findViewById(R.id.fastCheckInActivityTv).setOnClickListener(this);
		v.findViewById(R.id.hourRateInputTv).setOnClickListener(this);
		v.findViewById(R.id.tv_allowance_activity).setOnClickListener(this);
		v.findViewById(R.id.tv_allowance_output_type).setOnClickListener(this);

		
		v.findViewById(R.id.btn_go).setOnClickListener(this);
		v.findViewById(R.id.btn_working_days).setOnClickListener(this);
		v.findViewById(R.id.btn_my_templates).setOnClickListener(this);
		v.findViewById(R.id.btn_define_activities).setOnClickListener(this);
		v.findViewById(R.id.btn_my_heading).setOnClickListener(this);
		v.findViewById(R.id.btn_choose_bg).setOnClickListener(this);
		v.findViewById(R.id.btn_dropbox).setOnClickListener(this);
		v.findViewById(R.id.btn_backup_mail).setOnClickListener(this);
		v.findViewById(R.id.btn_reset_time_sheet).setOnClickListener(this);
		v.findViewById(R.id.btn_bonus_calculator).setOnClickListener(this);
		v.findViewById(R.id.btn_reset_overtime_balance).setOnClickListener(this);
		v.findViewById(R.id.btn_create_bulk_timesheet).setOnClickListener(this);
		v.findViewById(R.id.btn_export_mail).setOnClickListener(this);
		v.findViewById(R.id.btn_info_settings).setOnClickListener(this);
		v.findViewById(R.id.appLanguageTv).setOnClickListener(this);
		v.findViewById(R.id.btn_go_app_lang).setOnClickListener(this);
		intervalStartTv.setOnClickListener(this);
		intervalEndTv.setOnClickListener(this);
		
		String[] languageCodeArray = getResources().getStringArray(
				R.array.app_languages_code_string_array);
		String[] languageArray = getResources().getStringArray(
				R.array.app_languages_string_array);
		
		// Falls back to the first language entry when the stored code matches none of the codes.
		int selectedLangIndex = 0;
		for (int i = 0; i < languageCodeArray.length; i++) {
			if (languageCodeArray[i].equals(manager.getAppLanguage())) {
				selectedLangIndex = i;
				 break;
			}
		}
		appLanguageTv.setText(languageArray[selectedLangIndex]);
		
		/* Radio group changed listener */
		
		((RadioGroup) this.view.findViewById(R.id.rg_time_style))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The decimal time style disables the first total format and switches to
						// the third one; any other style enables it again. This also runs when
						// onResume checks the decimal button.
						if (checkedId == R.id.hrsDecimalRb && decimalRB.isChecked()) {
							totalFormat1Rb.setEnabled(false);
							totalFormat3Rb.setChecked(true);
						} else {
							totalFormat1Rb.setEnabled(true);
						}
					}
				});
		
		/* Set checked/selected/text options */

		timeIntervalStart = manager.getTimeIntervalStart();
		timeIntervalEnd = manager.getTimeIntervalEnd();

		intervalStartTv.setText(timeIntervalStart+" "+getString(R.string.min));
		intervalEndTv.setText(timeIntervalEnd+" "+getString(R.string.min));

		// The positions are restored from preferences, and the listeners below save each newly
		// selected position straight away.
		spinnerRoundingStart.setSelection(manager.getRoundingOptionStart());
		spinnerRoundingEnd.setSelection(manager.getRoundingOptionEnd());
		spinnerRoundingStart
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						manager.setRoundingOptionStart(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		spinnerRoundingEnd
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						manager.setRoundingOptionEnd(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// The stored state is set before the listener is attached, so restoring it does not start
		// or stop the notification service.
		timerSwitch.setChecked(manager.isTimerEnabled());
		timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				manager.setTimerEnabled(isChecked);

				// Turning the timer on starts the notification service. Turning it off stops the
				// service, and when NotificationService.running is false it also cancels every
				// notification posted by the app.
				if (isChecked) {
					NotificationService.startNotificationService(getActivity());
				} else {
					if (NotificationService.running) {
						NotificationService
								.stopNotificationService(getActivity());
					} else {
						NotificationService
								.stopNotificationService(getActivity());
						NotificationManager notificationManager = (NotificationManager) getActivity()
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
					}
				}
			}
		});
	}

	/**
	 * Shared by the navigation handlers below; it starts the given screen with the plain intent.
	 */
	private void startChildActivity(Intent intent, String tag) {
		startActivity(intent);
	}
	/**
	 * Converts the selected activity's allowance between days and minutes using the day rate in
	 * minutes, shows the result and saves the activity. Example with a rate of 480: option 0 turns
	 * 2.5 days into 1200 minutes, and option 1 turns 1200 minutes back into 2.5 days. Nothing
	 * happens while no activity is selected.
	 */
	public void onAllowanceGoBtnClicked(View v) {
		if (allowanceActivity == null) {
			return;
		}
		if (manager.getAllowanceCalcOption() == 0) {
			float flatDays = allowanceActivity.getAllowanceDays() * manager.getFormulaDayRate();

			allowanceActivity.setAllowance(flatDays);
			// The cast drops any fraction of a minute before the period is formatted.
			allowanceOutputTv.setText(Util.convertPeriodToString((int) allowanceActivity.getAllowance(), totalValueFormat));
		} else {
			float flatTotalOt = allowanceActivity.getAllowance();
			float flatDays = (flatTotalOt / manager.getFormulaDayRate());

			allowanceActivity.setAllowanceDays(flatDays);
			// The day count is shown with two decimals in the default locale, so a comma may
			// appear as the decimal separator.
			allowanceOutputTv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
		}
		dataBase.updateActivity(allowanceActivity);
	}

	public void onSelectAllowanceFormulaTypeBtnClicked(View v) {
		AllowanceDialog d = new AllowanceDialog(getActivity());
		d.show();
    }

	public void onSelectAllowanceActivityBtnClicked(View v) {
		// The tag tells ActivityList which preference the picked activity is written to.
		v.setTag("allowance");
		ActivityList d = new ActivityList(getActivity(), (TextView) v);
		d.show();
	}
	

	/**
	 * Lists the enabled activities. A tap stores the chosen id as the fast check-in or allowance
	 * activity, depending on the tag the caller put on the target label, then shows the activity
	 * title in that label and closes.
	 */
	public class ActivityList extends Dialog implements AdapterView.OnItemClickListener {
		private TextView target;
		private Context context;
		private ActivityListAdapter adapter;

		public ActivityList(Context _context, TextView _target) {
			super(_context);

			this.target = _target;
			this.context = _context;

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_list_dialog_settings);

			ListView listView = (ListView) this.findViewById(R.id.activityListDialogListView);
			adapter = new ActivityListAdapter(context, 0);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			TextView title = (TextView) this.findViewById(R.id.settingsActivityListDialogTitleTv);
			title.setText(getString(R.string.activitySelectMsg));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OvertimeActivity activity = adapter.getItem(position);
			// The tag must be set on the target before the dialog is shown; it is set in
			// onFastCheckInTvCLicked and onSelectAllowanceActivityBtnClicked.
			if (this.target.getTag().equals("fastCheck")) {
				PreferenceManager.getInstance(context).setFastCheckInActivity(activity.getId());
			} else if (this.target.getTag().equals("allowance")) {
				manager.setAllowanceActivityId(activity.getId());
				allowanceActivity = activity;
				// The previous result belonged to the old activity, so it is cleared. The input
				// label then shows the new activity's allowance in days or in formatted minutes,
				// depending on the calc option.
				allowanceOutputTv.setText("");

				if (manager.getAllowanceCalcOption() == 0) {
					allowanceInputTv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
				} else {
					allowanceInputTv.setText(Util.convertPeriodToString((int) allowanceActivity.getAllowance(), totalValueFormat));
				}
			}

			this.target.setText(activity.getTitle());

			dismiss();
		}

		/**
		 * Reads count and items straight from the fragment's activities vector instead of the
		 * adapter's own storage. The resource id 0 is never inflated because getView supplies the
		 * row layout.
		 */
		protected class ActivityListAdapter extends ArrayAdapter<OvertimeActivity> {
			public ActivityListAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}

			@Override
			public int getCount() {
				return SettingsFragment.this.activities.size();
			}

			@Override
			public OvertimeActivity getItem(int position) {
				return SettingsFragment.this.activities.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Recycled rows are reused, and only new rows are inflated from the platform's
				// single text layout.
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(android.R.layout.simple_list_item_1, null);
				}
				OvertimeActivity activity = getItem(position);
				TextView nameTv = (TextView) view.findViewById(android.R.id.text1);
				nameTv.setText(activity.getTitle());
				return view;
			}
		}
	}

	/**
	 * Lets the user switch the allowance calc option between days (0) and hours (1). The radio
	 * button is preselected from the stored option and the choice is saved only on OK.
	 */
	public class AllowanceDialog extends Dialog {
		private RadioGroup rg_allowance_option;
		public AllowanceDialog(Context _context) {
			super(_context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_allowance_formulatype);
			rg_allowance_option = (RadioGroup) findViewById(R.id.rg_allowance_option);
			if (manager.getAllowanceCalcOption() == 0) {
				rg_allowance_option.check(R.id.rb_allowance_day);
			} else {
				rg_allowance_option.check(R.id.rb_allowance_hour);
			}

			// Dialog has no getView, so this calls the fragment's getView and finds the settings
			// screen's output type label.
			final TextView tvAllowanceType = (TextView) getView().findViewById(R.id.tv_allowance_output_type);

	        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The days button maps to option 0 and every other choice to 1, matching the
					// values read elsewhere in this class.
					if (rg_allowance_option.getCheckedRadioButtonId() == R.id.rb_allowance_day) {
						manager.setAllowanceCalcOption(0);
						tvAllowanceType.setText(R.string.kDaysCaption);
					} else {
						manager.setAllowanceCalcOption(1);
						tvAllowanceType.setText(R.string.default_hours);
					}

					// Only the display unit changes: the stored days or minutes of the activity
					// are shown as they are, with no conversion.
					if (allowanceActivity != null) {
						if (manager.getAllowanceCalcOption() == 0) {
							allowanceInputTv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
						} else {
							allowanceInputTv.setText(Util.convertPeriodToString((int) allowanceActivity.getAllowance(), totalValueFormat));
						}
					}

					dismiss();
				}
			});
		}
	}

	public void onWorkingDaysBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(),
				SetWorkingDaysActivity.class), "SetWorkingDaysActivity");
	}

	public void onMyTemplateBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(), MyTemplatesActivity.class),
				"MyTemplatesActivity");

	}

	public void onDropBoxBtnClicked(View v) {
		 startChildActivity(new Intent(getActivity(), DropBox.class), "DropBox");
	}

	public void onDefineActivitiesBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(), OvertimeActListActivity.class), "DefineOvertimeActActivity");
	}

	public void onBackupmainBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(), BackupActivity.class),
				"BackupActivity");
	}

	public void onFormulaHourTvClicked(View v) {
		showNumberPicker(v, manager.getFormulaDayRate());
	}

	public void onFastCheckInTvCLicked(View v) {
		v.setTag("fastCheck");
		ActivityList d = new ActivityList(getActivity(), (TextView) v);
		d.show();
	}

	public void onChooseBGBtnClicked(View v) {
		// Offers three actions: restore the default background, pick a photo, or cancel.
		final VerticalButtonDialog dialog = new VerticalButtonDialog(
				getActivity());
		dialog.show();
		dialog.setTitle(getString(R.string.BACKGROUND_ACTION_SHEET_TITLE));
		dialog.setFirstBtnText(getString(R.string.BACKGROUND_ACTION_SHEET_DEFAULT_BCKGRD_BUTTON));
		dialog.setSecondBtnText(getString(R.string.BACKGROUND_ACTION_SHEET_CHOOSE_PHOTOS_BUTTON));
		dialog.setThirdBtnText(getString(R.string.cancel));
		dialog.setOnClickListener(new VerticalButtonDialog.ButtonClickListener() {
			
			@Override
			public void onThirdBtnClicked(View v) {
				dialog.dismiss();
			}
			
			@Override
			public void onSecondBtnClicked(View v) {
				// The storage permission is checked only from API 23 up to but not including API
				// 31; on other levels the gallery opens directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
					int hasPermission = ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (hasPermission == PackageManager.PERMISSION_GRANTED){
						openGallery();
					} else {
						requestWriteStoragePermission();
					}
				} else {
					openGallery();
				}
				// The dialog closes even while permission is being requested; the gallery is then
				// opened from onRequestPermissionsResult if the permission is granted.
				dialog.dismiss();
			}
			
			@Override
			public void onFirstBtnClicked(View v) {
				// Marks the default background as active and redraws the scroll view's background
				// on the UI thread.
				manager.setDefaultBackground(true);

				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateBg(scrollView);
					}
				});
				dialog.dismiss();
			}
		});
	}

	public void onResetTimesheetBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(), ResetTimesheetsActivity.class), "ResetTimesheetsActivity");
	}

	public void onMyHeadingBtnClicked(View v) {
		startChildActivity(new Intent(getActivity(), MyHeadingActivity.class), "MyHeadingActivity");
	}

	@Override
	public void onPause() {
		super.onPause();

		dataBase.close();
		SettingsFragment.scrollX = scrollView.getScrollX();
		SettingsFragment.scrollY = scrollView.getScrollY();
		// Maps the checked buttons to the stored codes: AM/PM 0, 24 hours 1, decimal 2. The total
		// formats map the same way to 0, 1 and 2.
		int timeStyle = amPmRB.isChecked() ? 0 : hours24RB.isChecked() ? 1 : 2;
		int totalValueFormatInt = totalFormat1Rb.isChecked() ? 0 : totalFormat2Rb.isChecked() ? 1 : 2;
		// Ascending is stored as 1 and descending as 0, which onResume reads back the same way.
		if (ascendingSortRb.isChecked()) {
			manager.setSortOrder(1);
		} else {
			manager.setSortOrder(0);
		}
		
		manager.setSettingsTimeStyle(timeStyle);
		manager.setShowHomeButtons(dayTmpCb.isChecked(), myTmpCb.isChecked(),
				cpLastShtCp.isChecked(), fastCheckInCb.isChecked(),
				myActivityCb.isChecked());
		manager.setTotalValueFormat(totalValueFormatInt);
	}

	/**
	 * Asks any app that serves images for one picture; the result comes back in onActivityResult
	 * under SELECT_IMAGE.
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_IMAGE);
	}

	@Override
	public void onResume() {
		super.onResume();
		dataBase.open();
		activities = dataBase.getAllEnabledActivity();

		int fastCheckInActivityID = manager.getFastCheckInActivityId();
		int allowanceActivityID = manager.getAllowanceActivityId();

		// A single activity can be both the fast check-in and the allowance activity, and then it
		// fills both labels.
		for (int i = 0; i < activities.size(); i++) {
			OvertimeActivity activity = activities.get(i);
			// An activity that is both the fast check-in and the allowance activity fills both
			// labels and is also set as allowanceActivity.
			if (fastCheckInActivityID == activity.getId()) {
				TextView tv = (TextView) getView().findViewById(R.id.fastCheckInActivityTv);
				tv.setText(activity.getTitle());
			}
			if (allowanceActivityID == activity.getId()) {
				allowanceActivity = activity;
				TextView tv = (TextView) getView().findViewById(R.id.tv_allowance_activity);
				tv.setText(activity.getTitle());
			}
		}
		// Posted so the scroll runs after the layout pass, when the content height is known.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.scrollTo(scrollX, scrollY);
			}
		});
		// The title is replaced only when a user name or a company name is set, and it shows the
		// user name first.
		if (manager.getHeadingCompanyName()
				.length() > 0
				|| manager.getHeadingUserName().length() > 0) {
			getActivity().setTitle(
					manager.getHeadingUserName()
							+ " "
							+ manager.getHeadingCompanyName());
		}
		// Stored codes: 0 AM/PM, 1 24 hours, anything else decimal. Checking decimal triggers the
		// radio group listener, which forces the third total format.
		if (manager.getTimeStyle() == 0) {
			amPmRB.setChecked(true);
		} else if (manager.getTimeStyle() == 1) {
			hours24RB.setChecked(true);
		} else {
			decimalRB.setChecked(true);
		}

		if (manager.getTotalValueFormat() == 0){
			totalFormat1Rb.setChecked(true);
		} else if (manager.getTotalValueFormat() == 1){
			totalFormat2Rb.setChecked(true);
		} else {
			totalFormat3Rb.setChecked(true);
		}
		
		if (manager.getSortOrder() == 0) {
			descendingSortRb.setChecked(true);
		} else {
			ascendingSortRb.setChecked(true);
		}

		dayTmpCb.setChecked(manager.isShowDayTemplateEnable());
		myTmpCb.setChecked(manager.isShowMyTemplateEnable());
		cpLastShtCp.setChecked(manager.isShowCopyLastSheetEnable());
		fastCheckInCb.setChecked(manager.isFastCheckInEnable());
		myActivityCb.setChecked(manager.isShowMyActivityEnable());
		showReportCb.setChecked(manager.isShowHourToDayReportEnable());
		updateAllowanceCheckbox.setChecked(manager.shouldUpdateAnnualAllowance());

		// The day rate label is enabled only while the hours-to-days report is on, and it shows
		// the rate in minutes in the cached total format.
		TextView rateTv = (TextView) getView().findViewById(R.id.hourRateInputTv);
		rateTv.setEnabled(manager.isShowHourToDayReportEnable());
		rateTv.setText(Util.convertPeriodToString(manager.getFormulaDayRate(), totalValueFormat));
		if (allowanceActivity != null) {
			if (manager.getAllowanceCalcOption() == 0) {
				allowanceInputTv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
			} else {
				allowanceInputTv.setText(Util.convertPeriodToString((int) allowanceActivity.getAllowance(), totalValueFormat));
			}
		}
	}
	/**
	 * Decodes the picked image in two passes: first only its bounds, then its pixels at a
	 * power-of-two sample size. This keeps memory low while each side stays at least 450 pixels
	 * wherever the source allows it. A nonzero orientation from the media store then rotates the
	 * result.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		int orientation = getOrientation(getActivity(), selectedImage);
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 450;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves both sides while each half is still at least 450. Example: 2000x1500 halves once
        // to 1000x750, and the next halving would give a height of 375, so the scale is 2.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, o2);

        if (orientation != 0) {
        	Matrix matrix = new Matrix();
        	matrix.preRotate(orientation);
        	// The rotation produces a new bitmap of the same pixel size with filtering turned on;
        	// an orientation of 0 keeps the decoded bitmap.
        	bitmap =  Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

	/**
	 * Reads the image's orientation in degrees from the media store column for the given URI. It
	 * returns the first row's value, or -1 when the query returns no rows, and the cursor is
	 * closed in every case.
	 */
	private int getOrientation(Context context, Uri photoUri) {

		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return -1;
			}
		} finally {
			cursor.close();
		}
	}
	/**
	 * Writes the bitmap as background.png in the app's file directory, creating the directory if
	 * needed and replacing any earlier background.
	 */
	private void saveBitmap(Bitmap bitmap) throws IOException {
		String fileDir = FileUtil.fileDir();

		File path = new File(fileDir);
		// Don't forget to make the directory!
		if (!path.exists()) {
			path.mkdirs();
		}
		// save bitmap as background.png
		File file = new File(path, "background.png");
		FileOutputStream fOut = new FileOutputStream(file);
		// PNG is lossless, so the quality value 85 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
		fOut.flush();
		fOut.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
			Uri imageUri = data.getData();
			try {
				saveBitmap(decodeUri(imageUri));

				Util.bgChanged();
				manager.setDefaultBackground(false);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	public void onInfoBtnClicked(View v) {
		Intent i = new Intent(getActivity(), HelpActivity.class);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id to the matching handler; ids that are not listed are ignored.
		switch (v.getId()) {
		case R.id.tv_time_interval_start:
			showIntervalPickerStart();
			break;
		case R.id.tv_time_interval_end:
			showIntervalPickerEnd();
			break;
		case R.id.btn_info_settings:
			onInfoBtnClicked(v);
			break;
		case R.id.btn_go:
			onAllowanceGoBtnClicked(v);
			break;
		case R.id.btn_working_days:
			onWorkingDaysBtnClicked(v);
			break;
		case R.id.btn_my_templates:
			onMyTemplateBtnClicked(v);
			break;
		case R.id.btn_dropbox:
			onDropBoxBtnClicked(v);
			break;
		case R.id.btn_define_activities:
			onDefineActivitiesBtnClicked(v);
			break;
		case R.id.btn_backup_mail:
			onBackupmainBtnClicked(v);
			break;
		case R.id.hourRateInputTv:
			onFormulaHourTvClicked(v);
			break;
		case R.id.fastCheckInActivityTv:
			onFastCheckInTvCLicked(v);
			break;
		case R.id.btn_choose_bg:
			onChooseBGBtnClicked(v);
			break;
		case R.id.btn_reset_time_sheet:
			onResetTimesheetBtnClicked(v);
			break;
		case R.id.btn_my_heading:
			onMyHeadingBtnClicked(v);
			break;
		case R.id.tv_allowance_activity:
			onSelectAllowanceActivityBtnClicked(v);
			break;
		case R.id.tv_allowance_output_type:
			onSelectAllowanceFormulaTypeBtnClicked(v);
			break;
		case R.id.btn_create_bulk_timesheet:
			onCreateBulkTimeSheetBtnClicked(v);
			break;
		case R.id.btn_export_mail:
			onExportMailBtnClicked(v);
			break;
		case R.id.appLanguageTv:
			onAppLanguageTvClicked(v);
			break;
		case R.id.btn_go_app_lang:
			onChangeAppLanguageBtnClicked(v);
			break;
		case R.id.btn_reset_overtime_balance:
			onResetOvertimeBalanceBtnClicked(v);
			break;
		case R.id.btn_bonus_calculator:
			onBonusCalculatorBtnClicked(v);
			break;
			
		default:
			break;
		}

	}

	/**
	 * Applies the stored language code to the app's resources and asks MainActivity to reload its
	 * fragments with the time sheet fragment. The stored value "do_nothing" leaves everything as
	 * it is.
	 */
	private void onChangeAppLanguageBtnClicked(View v) {
		if(manager.getAppLanguage()
				.equals("do_nothing")){
			return;
		}
		Resources res = getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(manager.getAppLanguage());
		res.updateConfiguration(conf, dm);
		((MainActivity) getActivity()).reloadFragments("com.drarodex.myworktime.timesheet.TimeSheetFragment");
	}

	/**
	 * A tap on a language saves its code and updates the label at once, so OK and Cancel only
	 * close the dialog. Passing -1 leaves no item preselected.
	 */
	private void onAppLanguageTvClicked(View v) {
		final CharSequence []languageCodeArray = getResources().getStringArray(R.array.app_languages_code_string_array);
		final CharSequence[] languageArray = getResources().getStringArray(R.array.app_languages_string_array);
		Builder builder = new Builder(getActivity());
		builder.setTitle(R.string.select_language);
		builder.setSingleChoiceItems(languageArray, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				manager.setAppLanguage(languageCodeArray[which].toString());
				appLanguageTv.setText(languageArray[which]);
			}
		});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
		
	}

	/**
	 * The list shows the string labels, and the integer array at the same index gives the minutes
	 * that are kept.
	 */
	private void showIntervalPickerStart() {
		final int[] pickerValues = getResources().getIntArray(
				R.array.time_interval_array);
		final String[] pickervaluesString = getResources().getStringArray(
				R.array.time_interval_string_array);
		Builder builder = new Builder(getActivity());
		builder.setTitle(R.string.timeInterVal);
		builder.setSingleChoiceItems(pickervaluesString, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the field changes here; the preference and the label are updated by
						// the OK button.
						timeIntervalStart = pickerValues[which];
					}
				});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				manager.setSettingsIntervalStart(
						timeIntervalStart);
				intervalStartTv.setText(timeIntervalStart+" "+getString(R.string.min));
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	/**
	 * Works like showIntervalPickerStart but for the end rounding interval.
	 */
	private void showIntervalPickerEnd() {
		final int[] pickerValues = getResources().getIntArray(
				R.array.time_interval_array);
		final String[] pickervaluesString = getResources().getStringArray(
				R.array.time_interval_string_array);
		Builder builder = new Builder(getActivity());
		builder.setTitle(R.string.timeInterVal);
		builder.setSingleChoiceItems(pickervaluesString, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						timeIntervalEnd = pickerValues[which];
					}
				});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				manager.setSettingsIntervalEnd(
						timeIntervalEnd);
				intervalEndTv.setText(timeIntervalEnd+" "+getString(R.string.min));
			}
		});
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	/**
	 * The four handlers below start their screens directly, without startChildActivity.
	 */
	private void onExportMailBtnClicked(View v) {
		startActivity(new Intent(getActivity(), ExportMailActivity.class));
	}

	private void onCreateBulkTimeSheetBtnClicked(View v) {
		startActivity(new Intent(getActivity(), CreateBulkTimeSheetActivity.class));
	}

	private void onResetOvertimeBalanceBtnClicked(View v) {
		startActivity(new Intent(getActivity(), ResetOvertimeBalanceActivity.class));
	}

	private void onBonusCalculatorBtnClicked(View v) {
		startActivity(new Intent(getActivity(), BonusCalculatorActivity.class));
	}

	/**
	 * Edits the allowance as hours (0 to 9999) and minutes (0 to 59), starting from the given
	 * minutes split by Util.getHourMinute.
	 */
	public void showAllowancePicker(View v, int timeMinutes) {
		final TextView tv = (TextView) v;
		final LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inf.inflate(R.layout.number_picker_dialog, null);
		Builder builder = new Builder(getActivity());
		final NumberPicker hourNP = (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
		final NumberPicker minNP = (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);
		int[] hrMinArray = Util.getHourMinute(timeMinutes);
		hourNP.setMaxValue(9999);
		hourNP.setMinValue(0);
		hourNP.setValue(hrMinArray[0]);
		minNP.setMaxValue(59);
		minNP.setMinValue(0);
		minNP.setValue(hrMinArray[1]);
		builder.setTitle(getString(R.string.flatTimeSelectMsg));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hr = hourNP.getValue();
				int min = minNP.getValue();
				// Example: 37 hours and 30 minutes give 2250 minutes.
				int newTimeMints = (hr * 60) + min;
				String newTimeString = Util.convertPeriodToString(newTimeMints, totalValueFormat);
				// Only the in-memory activity changes; the database write happens when the Go
				// button runs onAllowanceGoBtnClicked.
				allowanceActivity.setAllowance(newTimeMints);
				tv.setText(newTimeString);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(dialogLayout);
		builder.show();
	}

	/**
	 * Reuses the number picker layout with the minute picker hidden, so only whole days from 0 to
	 * 999 can be chosen.
	 */
	public void showAllowanceDayPicker(View v, int days) {
		final TextView tv = (TextView) v;
		final LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inf.inflate(R.layout.number_picker_dialog, null);
		Builder builder = new Builder(getActivity());
		final NumberPicker hourNP = (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
		dialogLayout.findViewById(R.id.minNumberPicker).setVisibility(View.GONE);

		hourNP.setMaxValue(999);
		hourNP.setMinValue(0);
		hourNP.setValue(days);
		builder.setTitle(getString(R.string.flatTimeSelectMsg));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int days = hourNP.getValue();

				allowanceActivity.setAllowanceDays(days);
				// Days and minutes are set together. Example: 3 days at a rate of 480 minutes
				// store 1440 minutes.
				allowanceActivity.setAllowance(days * manager.getFormulaDayRate());
				tv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(dialogLayout);
		builder.show();
	}

	/**
	 * Edits the day rate, the length of one working day in minutes. The hour picker runs from 1 to
	 * 23, so a rate set here is between 60 and 1439 minutes and later divisions by it never divide
	 * by zero.
	 */
	public void showNumberPicker(View v, int timeMinutes) {
		final TextView tv = (TextView) v;
		final LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogLayout = inf.inflate(R.layout.number_picker_dialog, null);
		Builder builder = new Builder(getActivity());
		final NumberPicker hourNP = (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
		final NumberPicker minNP = (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);
		int[] hrMinArray = Util.getHourMinute(timeMinutes);
		hourNP.setMaxValue(23);
		hourNP.setMinValue(1);
		hourNP.setValue(hrMinArray[0]);
		minNP.setMaxValue(59);
		minNP.setMinValue(0);
		minNP.setValue(hrMinArray[1]);
		builder.setTitle(getString(R.string.flatTimeSelectMsg));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hr = hourNP.getValue();
				int min = minNP.getValue();
				int newTimeMints = (hr * 60) + min;
				String newTimeString = Util.convertPeriodToString(newTimeMints, totalValueFormat);
				manager.setFormulaDayRate(newTimeMints);
				tv.setText(newTimeString);

				// When enabled, each listed activity with a positive allowance in minutes gets its
				// day count recomputed for the new rate and is saved. Example: 2400 minutes at 480
				// gives 5 days.
				if (manager.shouldUpdateAnnualAllowance()) {
					for (final OvertimeActivity activity : activities) {
						if (activity.getAllowance() > 0) {
							activity.setAllowanceDays(activity.getAllowance() / manager.getFormulaDayRate());
							dataBase.updateActivity(activity);
						}
					}
				}

				// For the selected activity, option 0 keeps its days and recomputes minutes, while
				// option 1 keeps its minutes and recomputes days. This is done in memory; the loop
				// above may already have saved the same object.
				if (allowanceActivity != null) {
					if (manager.getAllowanceCalcOption() == 0) {
						allowanceActivity.setAllowance(allowanceActivity.getAllowanceDays() * manager.getFormulaDayRate());
						allowanceInputTv.setText(String.format("%.02f", allowanceActivity.getAllowanceDays()));
					} else {
						float flatDays = (allowanceActivity.getAllowance() / manager.getFormulaDayRate());

						allowanceActivity.setAllowanceDays(flatDays);
						allowanceInputTv.setText(Util.convertPeriodToString((int) allowanceActivity.getAllowance(), totalValueFormat));
					}
				}

				// The old Go result was based on the previous rate, so it is cleared.
				allowanceOutputTv.setText("");

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(dialogLayout);
		builder.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openGallery();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.permission_required)
						.setMessage(R.string.permission_required_message)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create()
						.show();
			}
		}
	}

	private void requestWriteStoragePermission() {
		// The request is made through the host activity with REQUEST_WRITE_STORAGE, the same code
		// that onRequestPermissionsResult checks.
		ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
	}
}
