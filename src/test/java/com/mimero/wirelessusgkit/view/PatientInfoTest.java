/*
 * Robolectric test that feeds WirelessUSGFragment.setPatientInfo a full JSON record, a non-JSON
 * string and a partial record, then reads the four patient labels from the hosting activity and
 * checks them as one joined string.
 */
package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.mimero.wirelessusgkit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** setPatientInfo(json): bad JSON, a missing key, and the age in whole years on the day before a birthday. */
@RunWith(RobolectricTestRunner.class)
public class PatientInfoTest {

    static String birth(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        // Adding days after subtracting years gives birth(28, 1) a date one day short of 28 years
        // ago, so the 28th birthday is tomorrow and the whole-year age is 27.
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void badJsonMissingKeyAndBirthday() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = host.get();
        // commitNow attaches the fragment at once, so its label views exist under
        // android.R.id.content before the labels are looked up.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new WirelessUSGFragment()).commitNow();
        try {
            // the day before the 28th birthday
            WirelessUSGFragment.setPatientInfo("{'Patient_ID':'P-8','Patient_Name':'Bo','Patient_Gender':0,"
                    + "'Patient_Birth':'" + birth(28, 1) + "'}");
            // not JSON: nothing changes; a missing key keeps the fields after it
            WirelessUSGFragment.setPatientInfo("Patient_ID=P-9");
            WirelessUSGFragment.setPatientInfo("{'Patient_ID':'P-10','Patient_Gender':1}");
            host.pause().resume();
            // Bo comes from the first call, because the last record has no Patient_Name.
            assertEquals("Name: Bo | ID: P-10 | Sex: Male | Age: 27", labels(activity));
        } finally {
            host.pause().stop().destroy();
        }
    }

    static String labels(Activity activity) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.patient_name_label, R.id.patient_id_label, R.id.patient_sex_label, R.id.patient_age_label})
            s.append(" | ").append(((TextView) activity.findViewById(id)).getText());
        // Each label is prefixed with " | ", so dropping the first three characters removes the
        // leading separator only.
        return s.substring(3);
    }
}
