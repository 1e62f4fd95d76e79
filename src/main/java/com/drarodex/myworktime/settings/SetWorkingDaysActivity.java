/*
 * Hosts the working-day settings: a three-page ViewPager kept in step with a segmented radio
 * control, plus a switch for the missing-date reminder. onCreate opens a DataBase and loads the
 * WorkingDayItem list from the application's db manager. The adapter hands that list to each page
 * fragment it creates. onPause writes the switch state to the inherited manager and saves up to
 * seven of the activity's items through the db manager. It then closes the DataBase, which
 * onResume reopens.
 */
package com.drarodex.myworktime.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.algonyx.android.segmentController.SegmentedRadioGroup;
import com.drarodex.myworktime.AbsFragmentActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.view.Switch;

import java.util.ArrayList;

public class SetWorkingDaysActivity extends AbsFragmentActivity {
    @BindView(R.id.dateMissingSwitch)
    Switch switchDayMissing;
    @BindView(R.id.working_days_view_pager)
    ViewPager viewPager;
    private DataBase dataBase;
    private ArrayList<WorkingDayItem> workingDayItems;
    SegmentedRadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_working_days);
        // Binding must happen before initView, which reads switchDayMissing and viewPager straight
        // away.
        ButterKnife.bind(this);


        dataBase = new DataBase(this);
        dataBase.open();

        // Loaded before initView because the adapter's getItem passes this field to every page
        // fragment it builds.
        workingDayItems = ((MyOvertimeApplication) getApplication()).getDbManager().getAllWorkingDayItems();

        initView();

    }

    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
        // Reopens the connection that onPause closed, so each close on pause is paired with an
        // open on the next resume.
        dataBase.open();
    }


    private void initView() {
        switchDayMissing.setChecked(manager.isDateMissingReminder());
        viewPager.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        radioGroup = (SegmentedRadioGroup) findViewById(R.id.segment_working_days_item);
        // Segment to page: radio_days is page 0, radio_condition1 is page 1 and radio_condition2
        // is page 2. The page listener below applies the inverse mapping, so tapping a segment and
        // swiping a page stay in sync.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.radio_condition1:
                        viewPager.setCurrentItem(1, true);
                        break;
                    case R.id.radio_condition2:
                        viewPager.setCurrentItem(2, true);
                        break;
                    case R.id.radio_days:
                        viewPager.setCurrentItem(0, true);
                        break;
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        radioGroup.check(R.id.radio_days);
                        break;
                    case 1:
                        radioGroup.check(R.id.radio_condition1);
                        break;
                    case 2:
                        radioGroup.check(R.id.radio_condition2);
                        break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Reads the switch before the database is closed and before the base class pauses.
        manager.setDayMissingReminder(switchDayMissing.isChecked());

        // Saves at most the first seven items and stops at the end of a shorter list; with five
        // items, indices 0 to 4 are saved.
        for (int i = 0; i < 7; ++i) {
            if (i < workingDayItems.size()) {
                WorkingDayItem workingDayItem = workingDayItems.get(i);
                MyOvertimeApplication.get().getDbManager().insertUpdateWorkingDayItem(workingDayItem);
            } else {
                break;
            }
        }

        dataBase.close();

        super.onPause();
    }


    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    /**
     * Three pages; getItem's default branch serves position 2, so getCount and the segment mapping
     * above must stay at three pages.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return 3;
        }

        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return SetworkingDaysFragment1.newInstance(workingDayItems);
                case 1:
                    return SetworkingDaysFragment2.newInstance(workingDayItems);
                default:
                    return SetworkingDaysFragment3.newInstance(workingDayItems);

            }
        }
    }
}
