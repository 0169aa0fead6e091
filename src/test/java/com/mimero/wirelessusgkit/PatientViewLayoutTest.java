package com.mimero.wirelessusgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatientViewLayoutTest {

    @Test
    public void patientViewInflatesWithItsLabels() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.patient_view, null);
        int[] ids = {R.id.patient_name_label, R.id.patient_id_label, R.id.patient_sex_label, R.id.patient_age_label};
        for (int id : ids)
            assertTrue(view.findViewById(id) instanceof TextView);
        assertEquals("Name:", context.getString(R.string.name));
        assertEquals("com.mimero.wirelessusgkit", context.getPackageName());
    }
}
