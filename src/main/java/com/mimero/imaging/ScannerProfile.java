package com.mimero.imaging;

public class ScannerProfile extends ImagingParams {

    protected ScannerProfile() {
    }

    public ScannerProfile(String code) {
        super(code);
        if (code.startsWith("SX-5CA ")) {
            setCode("WCP");
            // Only codes starting with "SX-5CA " get this probe table; any other code keeps
            // whatever the base constructor set.
            scanConfig.maxDepth = 20F;
            // Sector angle in radians; 1.7453293 is 100 degrees.
            scanConfig.sectorAngle = 1.7453293F;
            scanConfig.compound = false;
            scanConfig.lineCount = 160;
            scanConfig.sampleCount = 512;
            scanConfig.gains[0] = 512;
            scanConfig.gains[1] = 512;
            scanConfig.gains[2] = 512;
            scanConfig.gains[3] = 512;
            // The four depth slots line up index by index with depthLevels below (60 with 6, 90
            // with 9, 120 with 12, 160 with 16), so change them together.
            scanConfig.depths[0] = 60;
            scanConfig.depths[1] = 90;
            scanConfig.depths[2] = 120;
            scanConfig.depths[3] = 160;
            scanConfig.curve = CurveFactory.getInstance().buildCurve(4);
            scanConfig.frequency = 40000000F;
            scanConfig.depthLevels[0] = 6;
            scanConfig.depthLevels[1] = 9;
            scanConfig.depthLevels[2] = 12;
            scanConfig.depthLevels[3] = 16;
            imagingController.commands = 2;
            imagingController.decoder[0][0] = 20F;
            imagingController.decoder[0][1] = 40F;
            imagingController.decoder[1][0] = 30F;
            imagingController.decoder[1][1] = 60F;
            imagingController.decoder[2][0] = 40F;
            imagingController.decoder[2][1] = 80F;
            imagingController.decoder[3][0] = 50F;
            imagingController.decoder[3][1] = 100F;
            imagingController.dynCommands = 2;
            imagingController.scanMode[0][0] = 20F;
            imagingController.scanMode[0][1] = 40F;
            imagingController.scanMode[1][0] = 30F;
            imagingController.scanMode[1][1] = 60F;
            imagingController.scanMode[2][0] = 40F;
            imagingController.scanMode[2][1] = 80F;
            imagingController.scanMode[3][0] = 50F;
            imagingController.scanMode[3][1] = 100F;
            imagingController.modeVariant = 5F;
            imagingController.brightnessHold = 7F;
            deviceSocket.port = 4;
            deviceSocket.host[0] = 20F;
            deviceSocket.host[1] = 40F;
            deviceSocket.host[2] = 60F;
            deviceSocket.host[3] = 80F;
            deviceSocket.timeout = 10;
            deviceSocket.socket = 16;
            // Derived from sampleCount: 512 / 3 = 170 in integer division, so set sampleCount
            // before this line.
            deviceSocket.socketLock = scanConfig.sampleCount / 3;
            deviceSocket.listener = 4;
            deviceSocket.input[0] = 1000;
            deviceSocket.input[1] = 1250;
            deviceSocket.input[2] = 1600;
            deviceSocket.input[3] = 2000;
            deviceSocket.output = 5F;
            deviceSocket.segmentCount = 16;
            deviceSocket.channelCount = 1;
            deviceSocket.channels[0] = 0;
            deviceSocket.channelsEnabled = false;
            deviceSocket.levelCount = 4;
            deviceSocket.levels[0] = 20;
            deviceSocket.levels[1] = 40;
            deviceSocket.levels[2] = 60;
            deviceSocket.levels[3] = 80;
            deviceSocket.rateCount = 4;
            deviceSocket.rates[0] = 1250;
            deviceSocket.rates[1] = 1600;
            deviceSocket.rates[2] = 2000;
            deviceSocket.rates[3] = 2500;
            deviceSocket.stepCount = 8;
            deviceSocket.stepSize = 5F;
            deviceSocket.modeCount = 1;
            deviceSocket.modes[0] = 0;
            deviceSocket.intensityCount = 3;
            deviceSocket.intensities[0] = 255;
            deviceSocket.intensities[1] = 128;
            deviceSocket.intensities[2] = 64;
            deviceSocket.intensityEnabled = false;
            // Per-exam presets as a single-quoted JSON-like string; only cardiac and urology turn
            // harmonic on, and abdomen alone uses focus position 3.
            setDefaults("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
                     +   "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
            // Runs last so setup() sees the fully filled scanConfig, including lineCount.
            setup();
        }
    }

    @Override
    protected void setup() {
        super.setup();
        setFocusDepth(40);
        setCompound(false);

        Preferences prefs = Preferences.getInstance(null);
        // The color box defaults to 30 lines either side of the centre line; with 160 lines that
        // is 50 to 110, and the centre is 80.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), scanConfig.lineCount / 2 - 30);
        colorBcLineEnd= prefs.getInt(bcLineEndKey(), scanConfig.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), scanConfig.lineCount / 2);
    }

    /**
     * Always reports compound scan as available, even though setup() switches compounding off.
     */
    @Override
    public boolean isCompoundScanEnabled() {
        return true;
    }

    @Override
    public ImageProcessor createFrameSource() {
        ImageProcessor processor = super.createFrameSource();
        processor.setDecimated(true);
        processor.setInterpolate(true);
        return processor;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser reverser = super.createPostProcessor();
        // A block is one full line of samples and a slice is half of one, so with 512 samples the
        // sizes are 512 and 256.
        reverser.blockSize = scanConfig.sampleCount;
        reverser.sliceSize = scanConfig.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        // Makes reverseSlice halve its start and end indexes before using them.
        reverser.halfIndex = true;
        return reverser;
    }
}
