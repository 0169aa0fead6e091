/*
 * Builds SSIDs of the form "MODEL AB0001" and checks that ConnectionManager.parseDevice returns
 * the Examination subclass the MODELS table assigns to each model, with variant, channel and
 * geometry set. It also checks that parseDevice returns null when the model is not in the
 * supported list or the model text is not followed by a space. setUp stores a loopback DEVICE_HOST
 * in a freshly reset Preferences before it builds the manager. Each test calls setSupportedModels
 * before it expects a device, and SX-2C is refused while no list is set.
 */
package com.mimero.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConnectionManager.parseDevice: SSID (model, space, variant, channel code) to a configured Examination. */
@RunWith(RobolectricTestRunner.class)
public class ParseDeviceTest {

    /** class: models, as parseDevice maps the 56 SSID prefixes; "-" marks classes without exam presets. */
    static final String MODELS = "WmpExamination:SV-1,SV-1S,SV-1SA,SV-2 MModeImaging:SV-1A WhpPreset:HD-1A"
            + " WspPreset:SS-1,SS-2,SS-1A,SS-1S WspScanMode:SS-2S SectorImaging:SS-3S WlpLinearPresetB:SL-2"
            + " WlpLinearPresetA:SL-1,SL-3,SL-1S,SL-2S,SL-3S,SL-2C,SL-3C,SL-5C,SL-3V,SL-2T,SL-3T,KL-1,KL-2,KL-3C,KL-4C"
            + " WapImagingModeA:SS-3C WapImagingModeB:SS-3T WapImagingModeC:SS-5C WapTissueModeA:SS-3H"
            + " WapTissueModeB:SS-5H WapScanMode:SS-3HS WcpDopplerPreset:SC-1S WcpImagingPresetC:SC-2S"
            + " WcpImagingPresetB:SC-2C -WfpDopplerPresetA:SF-1 -WfpDopplerPresetB:SF-1A -WfpDopplerPresetC:SF-1B"
            + " -DopplerMode:SU-1 -PulsedDopplerMode:SU-2 -CombinedImaging:SX-1 KcaExamination:KC-1"
            + " KcbShallowExamination:KC-1C KcbDeepExamination:KC-2C KcbImagingPresetA:KC-3C KcbImagingPresetB:KC-3CS"
            + " -WhpAdvancedPreset:SL-2H DualProbeSystem:SX-1C SplitProbeSystem:SX-1CS TwinTransducerSystem:SX-1T"
            + " Sx2cDualConfig:SX-2C Sx3cDualConfig:SX-3C Sx4cDualConfig:SX-4C Sx5cDualConfig:SX-5C";

    ConnectionManager manager;

    @Before
    public void setUp() {
        // Resets the static instance so the getInstance call below runs against this test's
        // application, not a store kept from an earlier test.
        Preferences.instance = null;
        // The host is stored before the manager is constructed on the next line.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).putString("DEVICE_HOST", "127.0.0.1");
        manager = new ConnectionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachModelGivesItsConfiguredClass() throws Exception {
        // Three parallel lists with one entry per model at the same index: the model, its expected
        // class and whether it has exam presets.
        List<String> models = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        List<Boolean> presets = new ArrayList<>();
        // Each group is "Class:model,model", for example "-DopplerMode:SU-1" yields model SU-1,
        // class DopplerMode and no presets.
        for (String group : MODELS.split(" ")) {
            String[] parts = group.split(":");
            for (String model : parts[1].split(",")) {
                models.add(model);
                // The leading "-" is stripped to form the class name, and Class.forName throws and
                // fails the test if the class does not exist.
                classes.add(Class.forName("com.mimero.imaging." + parts[0].replace("-", "")));
                presets.add(!parts[0].startsWith("-"));
            }
        }
        // Guards the table itself: the groups must spell out exactly 56 models.
        assertEquals(56, models.size());
        manager.setSupportedModels(models.toArray(new String[0]));
        for (int i = 0; i < models.size(); i++) {
            String model = models.get(i);
            // In "AB0001", 'A' becomes the variant and channel code 'B' becomes probeType 2, by
            // the letter mapping that channelCodeLetters checks.
            Examination device = manager.parseDevice(model + " AB0001");
            assertNotNull(model, device);
            assertSame(model, classes.get(i), device.getClass());
            assertEquals(model, model, device.presetName);
            assertEquals(model, 'A', device.variant);
            assertEquals(model, 2, device.probeType);
            // the constructor configured it: name, geometry and depth table for the 4 depths
            assertNotNull(model, device.fullName);
            Examination.Imaging im = device.imaging;
            assertTrue(model, im.lineCount > 0 && im.sampleCount > 0 && im.depth > 0 && im.sectorAngle > 0);
            for (int d = 0; d < 4; d++)
                assertTrue(model + " depth " + d, im.divisors[d] > 0 && im.lineStarts[d] > 0 && im.depths[d] > 0);
            assertTrue(model, im.lookupTable[255] > im.lookupTable[0]);
            // its exam presets list parsed
            assertTrue(model, !presets.get(i) || !device.examSettings.isEmpty());
            // and builds a controller over itself whose buffer holds one frame (lines x samples bytes)
            ScanFrame controller = device.createFrame();
            assertSame(model, device, controller.scan);
            // The buffer is counted in 512-byte lines, so lineCount times sampleCount must be a
            // multiple of 512, for example 128 x 512 samples giving 128 buffer lines.
            assertEquals(model, im.lineCount * im.sampleCount, controller.buffer.lines * 512);
            if (controller instanceof ProbeControl)
                controller.release();
        }
    }

    @Test
    public void prefixNeedsItsTrailingSpace() {
        // Each shorter model is a prefix of the longer one, so only the space after the model
        // tells them apart.
        manager.setSupportedModels(new String[] {"SX-1C", "KC-3C", "SX-1CS", "KC-3CS"});
        assertSame(DualProbeSystem.class, manager.parseDevice("SX-1C AA0001").getClass());
        assertSame(SplitProbeSystem.class, manager.parseDevice("SX-1CS AA0001").getClass());
        assertSame(KcbImagingPresetA.class, manager.parseDevice("KC-3C AA0001").getClass());
        assertSame(KcbImagingPresetB.class, manager.parseDevice("KC-3CS AA0001").getClass());
        // SX-1CS followed by X instead of a space matches no supported model.
        assertNull(manager.parseDevice("SX-1CSX AA0001"));
        assertNull(manager.parseDevice("KC-3CSX AA0001"));
        // With the longer models removed, "SX-1C" followed by a space is not a prefix of "SX-1CS
        // AA0001", so the lines below return null.
        manager.setSupportedModels(new String[] {"SX-1C", "KC-3C"});
        assertNull(manager.parseDevice("SX-1CS AA0001"));
        assertNull(manager.parseDevice("KC-3CS AA0001"));
        // Without any space after the model, even a supported prefix is refused.
        assertNull(manager.parseDevice("SX-1CAA0001"));
    }

    @Test
    public void unsupportedModelsAreRefused() {
        // No supported models have been set yet.
        assertNull(manager.parseDevice("SX-2C AA0001"));
        manager.setSupportedModels(new String[] {"SX-2C"});
        assertNull(manager.parseDevice("SX-3C AA0001"));
        // An SSID with no space and no model prefix returns null rather than throwing.
        assertNull(manager.parseDevice("HomeNetwork"));
    }

    @Test
    public void channelCodeLetters() {
        manager.setSupportedModels(new String[] {"SX-2C"});
        // 'A'..'M' are the 2.4 GHz channels 1..13, 'N'..'V' the 5 GHz ones 36..165
        assertEquals(1, manager.parseDevice("SX-2C AA0001").probeType);
        assertEquals(13, manager.parseDevice("SX-2C AM0001").probeType);
        assertEquals(36, manager.parseDevice("SX-2C AN0001").probeType);
        assertEquals(165, manager.parseDevice("SX-2C AV0001").probeType);
        // any other code is outside the table (Examination.indexForCode)
        try {
            // 'W' lies past 'V', the last table entry, so the lookup throws instead of returning
            // null.
            manager.parseDevice("SX-2C AW0001");
            fail("channel code W");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
