/*
 * Keeps the scan-line and focus parameters for states 5, 6 and 7, packs them into checksummed
 * command packets, and turns incoming frames into typed frame objects. Setters clamp or reject
 * inputs, store compact byte encodings in LineParams or FocusParams, mark a dirty flag, and write
 * the raw value back through the ColorSource settings. setActive reads those settings back and
 * replays them through the same setters. getLineData adds a line and a focus packet to the status
 * command only on every tenth count, and only when the matching dirty flag is set. handleData
 * picks a filtering path by state, and two filters keep the previous frame between calls.
 */
package com.mimero.imaging;

import android.util.Log;

public class ScanController extends ImageSettings {
    /**
     * Set by setState (0, 2 or 3 for the recognised states).
     */
    protected int phase;
    protected int subMode;
    /**
     * Byte images of the line and focus packets; the getters decode these bytes rather than
     * reading the settings object.
     */
    protected LineParams lineParams = new LineParams();
    protected FocusParams focusParams = new FocusParams();
    /**
     * Set by every line or focus setter except setFocusCount, and cleared only when
     * buildLinePacket or buildFocusPacket emits that packet.
     */
    protected boolean lineDirty;
    protected boolean focusDirty;

    /**
     * Frame history for temporalBlendSigned and temporalBlendUnsigned; each filter reads and
     * replaces only its own field.
     */
    private byte[] prevLineFrame = null;
    private byte[] prevFocusFrame = null;

    /**
     * Only states 0, 1, 5, 6 and 7 are stored; any other value leaves state, phase and subMode
     * unchanged. States 5 and 6 differ only in subMode, which is copied into the line packet's
     * phaseFlag byte. If the settings do not allow harmonic for the new state, harmonic is
     * switched off. State 7 keeps the previous subMode.
     */
    @Override
    public void setState(int state) {
        ColorSource cs = (ColorSource) scan;
        switch (state) {
            default:
                break;
            case 5:
                this.state = state;
                phase = 2;
                subMode = 0;
                if (!cs.data.colorHarmonic) {
                    setHarmonic(false);
                }
                setPhaseFlag(subMode);
                break;
            case 6:
                this.state = state;
                phase = 2;
                subMode = 1;
                if (!cs.data.colorHarmonic) {
                    setHarmonic(false);
                }
                setPhaseFlag(subMode);
                break;
            case 7:
                this.state = state;
                phase = 3;
                if (!cs.data.pwHarmonic) {
                    setHarmonic(false);
                }
                break;
            case 1:
                this.state = state;
                phase = 0;
                break;
            case 0:
                this.state = state;
                phase = 0;
                break;
        }
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Clamps the start into [20, sampleCount-17], then rejects the whole call, storing nothing, if
     * the width is over a third of sampleCount or if the box would reach the last 16 samples.
     */
    public void setLine(int lineStart, int lineWidth) {
        if (lineStart < 20) {
            lineStart = 20;
        } else if (lineStart >= this.scan.imaging.sampleCount - 16) {
            lineStart = this.scan.imaging.sampleCount - 16 - 1;
        }
        if (lineWidth > this.scan.imaging.sampleCount / 3) {
            return;
        }
        if (lineStart + lineWidth >= this.scan.imaging.sampleCount - 16) {
            return;
        }

        // Stored as half the value minus 2, and width as half plus 4. getLineStart and
        // getLineWidth invert this, so 100 and 60 become 48 and 34 and read back as 100 and 60. An
        // odd value loses 1, so 101 reads back as 100.
        lineParams.lineStart = (byte) ((lineStart / 2 - 2) & 0xff);
        lineParams.lineWidth = (byte) ((lineWidth / 2 + 4) & 0xff);
        lineDirty = true;

        // The nearest line index becomes the spacing byte, which overwrites any spacing set
        // earlier.
        int spacing = findNearestLine(lineStart, lineWidth);
        setSpacing(spacing);
        getSettings().setBcStartPoint(lineStart);
        getSettings().setBcVolume(lineWidth);
    }

    /**
     * Converts the box centre (start plus half the width) into the units of lineValues by
     * multiplying by 780000 / ratio for the current depth. It then scans for the entry with the
     * smallest absolute difference. A strict comparison keeps the earlier index on ties. The
     * result is 0 when lineCount is 0 or when every difference is at least 100000.
     */
    protected int findNearestLine(int lineStart, int lineWidth) {
        int depth = getDepthCount();
        float pos = 780000.0f / this.scan.imaging.getRatio(depth);
        float centerImg = (lineStart + lineWidth / 2) * pos;
        int nearest = 0;
        float bestDiff = 100000.0f;
        int count = getSettings().data.lineCount;
        for (int i = 0; i < count; i++) {
            float diff = getSettings().data.lineValues[i] - centerImg;
            if (diff < 0.0f) {
                diff = -diff;
            }
            if (diff < bestDiff) {
                nearest = i;
                bestDiff = diff;
            }
        }
        return nearest;
    }

    /**
     * Accepts only a span of 16 to 64 rows within [0, lineCount-1]; any other input is ignored
     * without changes.
     */
    public void setDepthRange(int first, int last) {
        if (first < 0) {
            return;
        }
        if (last > this.scan.imaging.lineCount - 1) {
            return;
        }
        if ((last - first) + 1 < 16) {
            return;
        }
        if ((last - first) + 1 > 64) {
            return;
        }

        // Rows up to 255 fit; getFirstLinePos and getLastLinePos mask with 0xff to read values
        // above 127 back correctly.
        lineParams.linePositions[0] = (byte) (first & 0xff);
        lineParams.linePositions[15] = (byte) (last & 0xff);
        // Spreads 16 anchor rows evenly from first to last, rounding half up. For first=10 and
        // last=40 the step is 2, giving rows 10, 12, … 40. Because the span is at least 16 the
        // step is at least 1, so the anchors never decrease.
        float step = (last - first) / 15.0f;
        for (int i = 1; i <= 14; i++) {
            lineParams.linePositions[i] = (byte) ((int) (first + i * step + 0.5d) & 0xff);
        }
        lineDirty = true;

        getSettings().setBcLineStart(first);
        getSettings().setBcLineEnd(last);
    }

    public void setSpacing(int spacing) {
        lineParams.spacing = (byte) (spacing & 0xff);
        lineDirty = true;
        getSettings().setBcFocusPos(spacing);
    }

    /**
     * Decodes the steering byte written by signOf, so steering reads back only as -7, 0 or 7,
     * whatever magnitude was set.
     */
    protected int sideToOffset(byte steering) {
        switch (steering) {
            case 0:
                return -7;
            case 1:
                return 7;
            case 2:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Keeps only the sign, as 0 for negative, 1 for positive and 2 for zero.
     */
    protected byte signOf(int val) {
        if (val < 0) {
            return 0;
        }
        return val > 0 ? (byte) 1 : (byte) 2;
    }

    /**
     * Steering is forced to 0 unless the scan is compound, and that 0 is also what gets saved in
     * the settings.
     */
    public void setSteering(int steering) {
        if (!this.scan.isCompound()) {
            steering = 0;
        }
        lineParams.steering = signOf(steering);
        lineDirty = true;
        getSettings().setBcSteerIndex(steering);
    }

    /**
     * Not saved to the settings; setState supplies it from subMode.
     */
    protected void setPhaseFlag(int flag) {
        lineParams.phaseFlag = (byte) flag;
        lineDirty = true;
    }

    /**
     * Stored as a byte and saved through setBcGain, so values above 255 keep only their low 8 bits
     * in the packet.
     */
    public void setZoom(int zoom) {
        lineParams.zoom = (byte) (zoom & 0xff);
        lineDirty = true;
        getSettings().setBcGain(zoom);
    }

    /**
     * 读取设置的彩色框起始值
     *
     * @return 彩色框起始值
     */
    public int getLineStart() {
        return (((lineParams.lineStart & 0xff) + 2) * 2);
    }

    /**
     * 读取设置的彩色框宽度值
     *
     * @return 彩色框宽度值
     */
    public int getLineWidth() {
        return (((lineParams.lineWidth & 0xff) - 4) * 2);
    }

    /**
     * 读取设置的左右移动值
     *
     * @return 左右移动值
     */
    public int getSteering() {
        return sideToOffset(lineParams.steering);
    }

    /**
     * 读取设置的第一条线，即顶端线位置值
     *
     * @return 顶端线位置值
     */
    public int getFirstLinePos() {
        return lineParams.linePositions[0] & 0xff;
    }

    /**
     * 读取设置的最后一条线，即底端线位置值
     *
     * @return 底端线位置值
     */
    public int getLastLinePos() {
        return lineParams.linePositions[15] & 0xff;
    }

    /**
     * Unsigned copy of the 16 anchor rows; handleData passes it to the interpolation step as the
     * row map.
     */
    public int[] getLinePositions() {
        int[] pos = new int[16];
        for (int i = 0; i < 16; i++) {
            pos[i] = lineParams.linePositions[i] & 0xff;
        }
        return pos;
    }

    public int getZoom() {
        return lineParams.zoom & 0xff;
    }

    public int getSpacing() {
        return lineParams.spacing & 0xff;
    }

    /**
     * Out-of-range depths, meaning negative or at least lineCount, are ignored without marking the
     * packet dirty.
     */
    public void setFocusDepth(int focus) {
        if (focus >= 0 && focus < this.scan.imaging.lineCount) {
            focusParams.depth = (byte) (focus & 0xff);
            focusDirty = true;
            getSettings().setBdLinePos(focus);
        }
    }

    /**
     * Unlike setLine, this clamps instead of rejecting: start into [20, sampleCount-17] and width
     * into [16, 255].
     */
    public void setFocusRange(int start, int width) {
        if (start < 20) {
            start = 20;
        } else if (start > ((this.scan.imaging.sampleCount - 1) - 16)) {
            start = (this.scan.imaging.sampleCount - 1) - 16;
        }
        if (width > 255) {
            width = 255;
        } else if (width < 16) {
            width = 16;
        }
        // Start is kept halved, so getFocusStart returns an even value; 41 is stored as 20 and
        // read back as 40.
        focusParams.startIndex = (byte) ((start / 2) & 0xff);
        focusParams.width = (byte) (width & 0xff);
        focusDirty = true;

        // The rounded spacing from the width just stored is passed as the width argument, so the
        // nearest-line search centres on start + spacing/2.
        int spacing = getFocusSpacing();
        int nearest = findNearestLine(start, spacing);
        setFocusLineIndex(nearest);
        getSettings().setBdStartPoint(start);
        getSettings().setBdVolumeIndex(width);
    }

    public void setFocusSteering(int steering) {
        if (!this.scan.isCompound()) {
            steering = 0;
        }
        focusParams.steering = signOf(steering);
        focusDirty = true;
        getSettings().setBdSteerIndex(steering);
    }

    public void setFocusGain(int gain) {
        focusParams.gain = (byte) (gain & 0xff);
        focusDirty = true;
        getSettings().setBdDynamicRange(gain);
    }

    public void setFocusLineIndex(int index) {
        focusParams.lineIndex = (byte) (index & 0xff);
        focusDirty = true;
        getSettings().setBdFocusPos(index);
    }

    public void setFocusZoom(int zoom) {
        focusParams.zoom = (byte) (zoom & 0xff);
        focusDirty = true;
        getSettings().setBdGain(zoom);
    }

    /**
     * The count is kept as an int and is not part of the focus packet, so it does not set
     * focusDirty.
     */
    public void setFocusCount(int focusCount) {
        focusParams.count = focusCount;
        getSettings().setBdAngle(focusCount);
    }

    public int getFocusDepth() {
        return focusParams.depth & 0xff;
    }

    public int getFocusStart() {
        return (focusParams.startIndex & 0xff) * 2;
    }

    public int getFocusWidth() {
        return focusParams.width & 0xff;
    }

    /**
     * Rounds width / divisor to the nearest integer for the current depth; width 100 with divisor
     * 8 gives (4 + 100) / 8 = 13.
     */
    public int getFocusSpacing() {
        int width = focusParams.width & 0xff;
        int depth = getDepthCount();
        int pulses = this.scan.imaging.divisors[depth];
        return ((pulses / 2) + width) / pulses;
    }

    public int getFocusSteering() {
        return sideToOffset(focusParams.steering);
    }

    public int getFocusZoom() {
        return focusParams.zoom & 0xff;
    }

    public int getFocusLineIndex() {
        return focusParams.lineIndex & 0xff;
    }

    public int getFocusCount() {
        return focusParams.count;
    }

    /**
     * Assumes scan is a ColorSource; any other type fails the cast with ClassCastException.
     */
    public ColorSource getSettings() {
        return (ColorSource) scan;
    }

    /**
     * When activated, replays every saved line and focus value through the setters, so the
     * clamping and dirty flags apply again and both packets are resent.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            // 复位
            int lineStart = getSettings().getBcStartPoint();
            int lineWidth = getSettings().getBcVolume();
            int depthStart = getSettings().getBcLineStart();
            int depthEnd = getSettings().getBcLineEnd();
            int zoom = getSettings().getBcGain();
            int steering = getSettings().getBcSteerIndex();

            int spacing = getSettings().getBcFocusPos();
            // setLine chooses a spacing from the nearest line; the saved spacing applied
            // afterwards overrides it, so this order must be kept.
            setLine(lineStart, lineWidth);
            setDepthRange(depthStart, depthEnd);
            setZoom(zoom);
            setSteering(steering);
            setSpacing(spacing);

            // 彩色的PW模式
            int focusStart = getSettings().getBdStartPoint();
            int focusWidth = getSettings().getBdVolumeIndex();
            int focusDepth = getSettings().getBdLinePos();
            int focusSteering = getSettings().getBdSteerIndex();
            int focusZoom = getSettings().getBdGain();
            int focusCount = getSettings().getBdAngle();
            int focusGain = getSettings().getBdDynamicRange();
            int focusLineIndex = getSettings().getBdFocusPos();
            Log.d("TTT", "get BDFocusPos: " + focusLineIndex);

            // setFocusRange likewise picks a nearest line index, which the later setFocusLineIndex
            // call replaces with the saved index.
            setFocusRange(focusStart, focusWidth);
            setFocusSteering(focusSteering);
            setFocusDepth(focusDepth);
            setFocusZoom(focusZoom);
            setFocusCount(focusCount);
            setFocusGain(focusGain);
            setFocusLineIndex(focusLineIndex);

            Log.d("TTT", "BD_Focus: ----- " + focusLineIndex);
        }
    }

    /**
     * 扫描线和状态控制
     *
     * @param count 序号 Counter
     * @return 生成的线数据 byte[]
     */
    @Override
    public byte[] getLineData(int count) {
        // Either packet is null unless count is a multiple of 10 and its dirty flag is set.
        byte[] statusCommand = super.getLineData(count);
        byte[] linecmd = buildLinePacket(count);
        byte[] focusCmd = buildFocusPacket(count);
        return concat(concat(statusCommand, linecmd), focusCmd);
    }

    /**
     * ORs a state code into bits 2 and 3 of byte 2 without clearing them first: 2 for states 5 and
     * 6 (0x08), 3 for state 7 (0x0C), and 0 otherwise. Commands shorter than 4 bytes pass through
     * unchanged.
     */
    @Override
    protected byte[] buildStatusCommand(int count) {
        byte[] cmd = super.buildStatusCommand(count);
        if (cmd != null && cmd.length >= 4) {
            int extra = 0;
            switch (state) {
                case 0:
                    extra = 0;
                    break;
                case 1:
                    extra = 0;
                    break;
                case 5:
                    extra = 2;
                    break;
                case 7:
                    extra = 3;
                    break;
                case 6:
                    extra = 2;
                    break;
            }
            cmd[2] = (byte) (cmd[2] | ((byte) (extra << 2)));
        }
        return cmd;
    }

    protected byte[] buildLinePacket(int count) {
        // Throttles line packets to one call in ten.
        if ((count % 10) != 0) {
            return null;
        }
        if (!lineDirty) {
            return null;
        }
        // The flag is cleared before the bytes are copied, so a change made during building waits
        // for the next tenth count.
        lineDirty = false;
        byte[] line = new byte[32];
        line[0] = 'X';
        line[1] = -123;
        line[2] = lineParams.header1;
        line[3] = lineParams.header2;
        line[4] = lineParams.lineStart;
        line[5] = lineParams.lineWidth;
        line[6] = lineParams.spacing;
        line[7] = lineParams.steering;
        line[8] = lineParams.phaseFlag;
        line[9] = lineParams.zoom;

        for (int i = 10; i <= 14; i++) {
            line[i] = 0;
        }
        // Byte 15 is still 0 at this point, so the sum covers bytes 0–14. Byte 15 is then set to
        // the two's complement of that sum, making bytes 0–15 add up to 0 mod 256. If the sum is
        // 0x1F3, its low byte is 0xF3 and byte 15 becomes 0x0D.
        int total = 0;
        for (int i2 = 0; i2 <= 15; i2++) {
            total += line[i2] & 0xff;
        }
        line[15] = (byte) ((0 - (total & 0xff)) & 0xff);

        // The 16 anchor rows follow in bytes 16–31 and are not included in the checksum.
        for (int i3 = 0; i3 < 16; i3++) {
            line[16 + i3] = lineParams.linePositions[i3];
        }
        return line;
    }

    /**
     * Same throttle and checksum scheme as buildLinePacket, but the packet is a single 16-byte
     * block with no trailing row table.
     */
    protected byte[] buildFocusPacket(int count) {
        if ((count % 10) != 0) {
            return null;
        }
        if (!focusDirty) {
            return null;
        }
        focusDirty = false;
        byte[] packet = new byte[16];
        packet[0] = 'Y';
        packet[1] = -107;
        packet[2] = focusParams.header1;
        packet[3] = focusParams.header2;
        packet[4] = focusParams.depth;
        packet[5] = focusParams.steering;
        packet[6] = focusParams.startIndex;
        packet[7] = focusParams.width;
        packet[8] = focusParams.gain;
        packet[9] = focusParams.lineIndex;
        packet[10] = focusParams.zoom;

        for (int i = 11; i <= 14; i++) {
            packet[i] = 0;
        }
        int total = 0;
        for (int i2 = 0; i2 <= 15; i2++) {
            total += packet[i2] & 0xff;
        }
        packet[15] = (byte) ((0 - (total & 0xff)) & 0xff);
        return packet;
    }

    /**
     * Disabling also mutes the shared AudioPlayer; handleData turns it back on only in state 7.
     */
    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        if (!enabled) {
            AudioPlayer.getInstance().setEnabled(false);
        }
    }

    /**
     * Pipeline: feed the bytes into the buffer, which returns a frame type. Ignore types below 2.
     * Build a frame object for the current state, fill the common fields, enhance the image, and
     * send the result to the listener.
     */
    @Override
    public void handleData(byte[] data) {
        // Incoming data is dropped while dropsData() is true.
        if (dropsData()) {
            return;
        }
        // feed returns a type; values below 2 are discarded here.
        int type = this.buffer.feed(data);
        if (type < 2) {
            return;
        }
        byte[] payload = this.buffer.getImageData();
        byte[] image = this.scan.filter(payload);
        byte[] header = this.buffer.getExtraData();
        ImageFrame result = null;
        int state = getState();
        // 设置音频播放允许
        if (state == 7) {
            AudioPlayer.getInstance().setEnabled(true);
        } else {
            AudioPlayer.getInstance().setEnabled(false);
        }
        int samples;
        // States 0 and 1 accept only type 2, and the other states accept only type 3.
        if (state == 0 || state == 1) {
            if (type == 3) {
                return;
            }
            result = new ImageFrame();
        } else if (type == 2) {
            return;
        } else {
            // State 5 treats the extra data as signed values. It runs a median filter, then a
            // blend with the previous frame, then expands the 16 sampled rows to every row between
            // the first and last anchor.
            if (state == 5) {
                BFrame bFrame = new BFrame();
                result = bFrame;
                BFrame.Data bData = new BFrame.Data();
                bData.columns = getLineStart();
                bData.rows = bData.columns + getLineWidth();
                byte[] medianData = medianFilterSigned(header, 16, bData.columns, bData.rows);
                // Rows are 512 bytes wide here, while the median filter strides by sampleCount.
                byte[] interpData = temporalBlendSigned(medianData, 16, 512, 0, 511);
                bData.extra = interpData;
                bData.steering = getSteering();
                bData.offsets = getLinePositions();
                bData.zoom = getZoom();
                bData.colorIndex = getSpacing();
                bData.firstLinePos = getFirstLinePos();
                bData.lastLinePos = getLastLinePos();

                bData.samples = interpolateLinesSigned(interpData, bData.offsets, bData.columns, bData.rows);
                bFrame.params = bData;
            } else if (state == 6) {
                CurveTrace curveTrace = new CurveTrace();
                result = curveTrace;
                CurveTrace.Header cData = new CurveTrace.Header();
                cData.width = getLineStart();
                cData.height = cData.width + getLineWidth();

                // State 6 follows the same three steps with unsigned values and keeps a separate
                // frame history.
                byte[] medianData2 = medianFilterUnsigned(header, 16, cData.width, cData.height);
                byte[] interpData2 = temporalBlendUnsigned(medianData2, 16, 512, 0, 511);
                Log.d("RRR", "MODE_PDI");

                cData.data = interpData2;
                cData.depth = getSteering();
                cData.histogram = getLinePositions();
                cData.offset = getZoom();
                cData.count = getSpacing();
                cData.flags = getFirstLinePos();
                cData.channel = getLastLinePos();

                cData.payload = interpolateLinesUnsigned(interpData2, cData.histogram, cData.width, cData.height);
                curveTrace.params = cData;
            } else if (state == 7) {
                // State 7 splits the raw extra data into a 4096-byte header and 12288 sample
                // bytes; the raw data must be at least 16384 bytes long or arraycopy throws.
                AudioFrame frame = new AudioFrame();
                result = frame;
                byte[] payload2 = this.buffer.getRawExtraData();
                AudioFrame.Data sampleData = new AudioFrame.Data();
                byte[] raw1 = new byte[4096];
                System.arraycopy(payload2, 0, raw1, 0, 4096);
                sampleData.setHeader(raw1);
                samples = getDepthCount();
                // The rate is looked up by the depth count and also sets the shared AudioBuffer's
                // rate before spike removal; the line rate is half of it.
                int modeValue = getSettings().pwParams.rateSteps[samples];
                sampleData.sampleRate = modeValue;
                byte[] depthData = new byte[12288];
                System.arraycopy(payload2, 4096, depthData, 0, 12288);
                AudioBuffer audioBuffer = AudioBuffer.getInstance();
                audioBuffer.setSampleRate(modeValue);
                sampleData.samples = audioBuffer.removeSpikes(depthData);
                sampleData.lineRate = modeValue / 2;
                sampleData.fullScale = 128;
                sampleData.gateStart = getFocusStart();
                sampleData.gateLength = getFocusSpacing();
                sampleData.gateEnd = sampleData.gateStart + sampleData.gateLength;
                sampleData.linePosition = getFocusDepth();
                sampleData.lineAngle = getFocusSteering();
                sampleData.correctionAngle = getFocusCount();
                sampleData.gain = getFocusZoom();
                sampleData.scaleIndex = getFocusLineIndex();

                frame.params = sampleData;
            } else {
                return;
            }
        }

        // Fields shared by every frame type; note that rows receives the depth count and columns
        // the gain.
        result.timestamp = this.buffer.timestamp;
        result.settings = this.scan;
        result.rows = getDepthCount();
        result.columns = getGain();
        result.dynamicRange = getDynamicRange();
        result.harmonic = isHarmonic();
        result.focusPosition = getFocusPosition();
        result.enhLevel = getEnhancementLevel();
        ImageEnhancer imageEnhancer = ImageEnhancer.getInstance();
        imageEnhancer.setEnhanceLevel(result.enhLevel);
        imageEnhancer.setEnhanceMode(getEnhanceMode());
        // The image comes from the main payload, not from the extra data processed above.
        result.data = imageEnhancer.enhance(image, this.scan.imaging.lineCount, this.scan.imaging.sampleCount);

        // This uses the field, not the local copy. In state 1 the frame is wrapped in a
        // WaterfallFrame, and nothing is sent if the wrap returns null.
        if (this.state == 1) {
            WaterfallFrame frame2 = WaterfallFrame.fromSource(result, getPosition());
            if (frame2 != null && this.listener != null) {
                this.listener.notifyData(frame2);
            }
        } else if (this.listener != null) {
            this.listener.notifyData(result);
        }
    }

    /**
     * Runs two passes on even columns xStart..xEnd of the first 16 rows. Each pass reads a
     * snapshot of the previous pass, so updated pixels do not feed back within a pass. Odd columns
     * and pixels outside that range are copied unchanged.
     */
    protected byte[] medianFilterSigned(byte[] frame, int lineCount, int xStart, int xEnd) {
        int total = frame.length;
        byte[] result = new byte[total];
        byte[] temp = new byte[total];
        System.arraycopy(frame, 0, result, 0, total);

        int width = this.scan.imaging.sampleCount;
        for (int pass = 0; pass < 2; pass++) {
            System.arraycopy(result, 0, temp, 0, total);
            for (int y = 0; y < 16; y++) {
                for (int x = xStart; x <= xEnd; x += 2) {
                    byte[] window = new byte[49];
                    int count = 0;
                    int droppedCount = 0;
                    for (int dy = y - 1; dy <= y + 1; dy++) {
                        if (dy >= 0 && dy < lineCount) {
                            // The neighbourhood is 3 rows by the columns x-2, x and x+2, clipped
                            // to valid rows and to the column range, so it holds 4 to 9 samples.
                            for (int dx = x - 2; dx <= x + 2; dx += 2) {
                                if (dx >= xStart && dx <= xEnd) {
                                    window[count] = temp[(dy * width) + dx];
                                    if (window[count] < 0) {
                                        droppedCount++;
                                    }
                                    count++;
                                }
                            }
                        }
                    }
                    // After the bubble sort, the negative samples sit at the front of the window.
                    for (int i = 0; i < count - 1; i++) {
                        for (int j = 0; j < (count - 1) - i; j++) {
                            if (window[j] > window[j + 1]) {
                                byte t = window[j];
                                window[j] = window[j + 1];
                                window[j + 1] = t;
                            }
                        }
                    }
                    byte medianValue;
                    // Takes the median of whichever sign group dominates. For 9 samples with 2
                    // negatives it picks index 2 + 7/2 = 5, the middle non-negative value. With 4
                    // or more negatives it picks index droppedCount/2, inside the negative group.
                    if (droppedCount >= count / 2) {
                        medianValue = window[droppedCount / 2];
                    } else {
                        medianValue = window[droppedCount + ((count - droppedCount) / 2)];
                    }
                    result[(y * width) + x] = medianValue;
                }
            }
        }
        return result;
    }

    /**
     * Same two-pass neighbourhood scheme as the signed version, but bytes are read as 0–255 and
     * the plain middle value window[count/2] is taken.
     */
    protected byte[] medianFilterUnsigned(byte[] frame, int lineCount, int xStart, int xEnd) {
        int total = frame.length;
        byte[] result = new byte[total];
        byte[] temp = new byte[total];
        System.arraycopy(frame, 0, result, 0, total);

        int width = this.scan.imaging.sampleCount;
        for (int pass = 0; pass < 2; pass++) {
            System.arraycopy(result, 0, temp, 0, total);
            for (int y = 0; y < 16; y++) {
                for (int x = xStart; x <= xEnd; x += 2) {
                    int[] window = new int[49];
                    int count = 0;
                    for (int dy = y - 1; dy <= y + 1; dy++) {
                        if (dy >= 0 && dy < lineCount) {
                            for (int dx = x - 2; dx <= x + 2; dx += 2) {
                                if (dx >= xStart && dx <= xEnd) {
                                    window[count] = temp[(dy * width) + dx] & 255;
                                    count++;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < count - 1; i++) {
                        for (int j = 0; j < (count - 1) - i; j++) {
                            if (window[j] > window[j + 1]) {
                                int t = window[j];
                                window[j] = window[j + 1];
                                window[j + 1] = t;
                            }
                        }
                    }
                    result[(y * width) + x] = (byte) (window[count / 2] & 255);
                }
            }
        }
        return result;
    }

    /**
     * On the first call, or after the frame length changes, the frame is returned as is and kept
     * as the history. Otherwise a new array is built in which only even columns xStart..xEnd of
     * lineCount rows are written; every other entry stays 0. The result becomes the new history.
     */
    protected byte[] temporalBlendSigned(byte[] frame, int lineCount, int width, int xStart, int xEnd) {
        if (this.prevLineFrame != null && this.prevLineFrame.length == frame.length) {
            int total = frame.length;
            byte[] result = new byte[total];
            byte[] temp = frame;
            byte[] prev = this.prevLineFrame;
            for (int y = 0; y < lineCount; y++) {
                for (int x = xStart; x <= xEnd; x += 2) {
                    int idx = (y * width) + x;
                    // Rises follow at once and falls are smoothed. With the same sign, a stronger
                    // new value wins; otherwise the halves are added, so 40 after 60 gives 50 and
                    // -10 after -30 gives -20. A new 0 decays to half the previous value, and a
                    // sign change takes the new value.
                    if (temp[idx] > 0 && prev[idx] > 0) {
                        if (temp[idx] > prev[idx]) {
                            result[idx] = temp[idx];
                        } else {
                            result[idx] = (byte) ((temp[idx] / 2) + (prev[idx] / 2));
                        }
                    } else if (temp[idx] < 0 && prev[idx] < 0) {
                        if (temp[idx] < prev[idx]) {
                            result[idx] = temp[idx];
                        } else {
                            result[idx] = (byte) ((temp[idx] / 2) + (prev[idx] / 2));
                        }
                    } else if (temp[idx] == 0) {
                        result[idx] = (byte) (prev[idx] / 2);
                    } else {
                        result[idx] = temp[idx];
                    }
                }
            }
            this.prevLineFrame = result;
            return result;
        }
        this.prevLineFrame = frame;
        return frame;
    }

    /**
     * Same rise-and-smooth rule on unsigned values: a larger new value is kept, otherwise the
     * halves are added, so 100 after 200 gives 150.
     */
    protected byte[] temporalBlendUnsigned(byte[] frame, int lineCount, int width, int xStart, int xEnd) {
        if (this.prevFocusFrame != null && this.prevFocusFrame.length == frame.length) {
            int total = frame.length;
            byte[] result = new byte[total];
            byte[] temp = frame;
            byte[] prev = this.prevFocusFrame;
            for (int y = 0; y < lineCount; y++) {
                for (int x = xStart; x <= xEnd; x += 2) {
                    int idx = (y * width) + x;
                    if ((temp[idx] & 255) > (prev[idx] & 255)) {
                        result[idx] = temp[idx];
                    } else {
                        result[idx] = (byte) ((temp[idx] & 0xff) / 2 + ((prev[idx] & 0xff) / 2));
                    }
                }
            }
            this.prevFocusFrame = result;
            return result;
        }
        this.prevFocusFrame = frame;
        return frame;
    }

    /**
     * Expands 16 sampled rows into lastLine-firstLine+1 rows of sampleCount width. A span of 16 or
     * less means the anchors are already consecutive, so a copy is returned.
     */
    protected byte[] interpolateLinesSigned(byte[] frame, int[] linePositions, int xStart, int xEnd) {
        int start = (xStart / 2) * 2;
        int end = (xEnd / 2) * 2;
        int firstLine = linePositions[0];
        int lastLine = linePositions[15];
        int total = (lastLine - firstLine) + 1;
        if (total <= 16) {
            byte[] result = new byte[frame.length];
            System.arraycopy(frame, 0, result, 0, frame.length);
            return result;
        }
        int width = this.scan.imaging.sampleCount;
        byte[] line = new byte[width];
        byte[] result2 = new byte[total * width];

        int lowerIdx = 0;
        int upperIdx = 1;
        // lowerIdx and upperIdx bracket y. Reaching the upper anchor copies its row and advances
        // both indexes, so the anchors must increase, as setDepthRange ensures.
        for (int y = firstLine; y <= lastLine; y++) {
            if (y == linePositions[lowerIdx]) {
                System.arraycopy(frame, lowerIdx * width, line, 0, width);
            } else if (y == linePositions[upperIdx]) {
                System.arraycopy(frame, upperIdx * width, line, 0, width);
                lowerIdx++;
                upperIdx++;
            } else {
                int lp1 = linePositions[lowerIdx];
                int lp2 = linePositions[upperIdx];
                // Linear weights: with anchors 10 and 14, row 11 takes 0.75 of the lower row and
                // 0.25 of the upper row.
                float w1 = (float) (lp2 - y) / (lp2 - lp1);
                float w2 = 1.0f - w1;
                for (int x = start; x <= end; x += 2) {
                    float v1 = ((float) frame[x + (lowerIdx * width)]) * w1;
                    float v2 = ((float) frame[x + (upperIdx * width)]) * w2;
                    // Terms with the same sign are summed. Otherwise the term with the larger
                    // magnitude is kept, so opposite signs are not averaged toward zero.
                    if ((v1 > 0.0f && v2 > 0.0f) || (v1 < 0.0f && v2 < 0.0f)) {
                        line[x] = (byte) ((int) (v1 + v2));
                    } else if (Math.abs(v1) > Math.abs(v2)) {
                        line[x] = (byte) ((int) v1);
                    } else {
                        line[x] = (byte) ((int) v2);
                    }
                }
            }

            // Odd columns are rebuilt from their even neighbours by the same sign rule, averaging
            // when the signs agree.
            for (int x = start + 1; x <= end; x += 2) {
                byte left = line[x - 1];
                byte right = line[x + 1];
                if ((left > 0 && right > 0) || (left < 0 && right < 0)) {
                    line[x] = (byte) ((int) ((left + right) / 2));
                } else if (Math.abs(left) > Math.abs(right)) {
                    line[x] = left;
                } else {
                    line[x] = right;
                }
            }
            System.arraycopy(line, 0, result2, (y - firstLine) * width, width);
        }
        return result2;
    }

    /**
     * Same row expansion as the signed version, but with plain weighted sums and plain averages of
     * neighbours on 0–255 values.
     */
    protected byte[] interpolateLinesUnsigned(byte[] frame, int[] linePositions, int xStart, int xEnd) {
        int start = (xStart / 2) * 2;
        int end = (xEnd / 2) * 2;
        int firstLine = linePositions[0];
        int lastLine = linePositions[15];
        int total = (lastLine - firstLine) + 1;
        if (total <= 16) {
            byte[] result = new byte[frame.length];
            System.arraycopy(frame, 0, result, 0, frame.length);
            return result;
        }
        int width = this.scan.imaging.sampleCount;
        byte[] line = new byte[width];
        byte[] result2 = new byte[total * width];

        int lowerIdx = 0;
        int upperIdx = 1;
        for (int y = firstLine; y <= lastLine; y++) {
            if (y == linePositions[lowerIdx]) {
                System.arraycopy(frame, lowerIdx * width, line, 0, width);
            } else if (y == linePositions[upperIdx]) {
                System.arraycopy(frame, upperIdx * width, line, 0, width);
                lowerIdx++;
                upperIdx++;
            } else {
                int lp1 = linePositions[lowerIdx];
                int lp2 = linePositions[upperIdx];
                float w1 = (float) (lp2 - y) / (lp2 - lp1);
                float w2 = 1.0f - w1;
                for (int x = start; x <= end; x += 2) {
                    float v1 = (frame[x + (lowerIdx * width)] & 255) * w1;
                    float v2 = (frame[x + (upperIdx * width)] & 255) * w2;
                    line[x] = (byte) ((int) (v1 + v2) & 255);
                }
            }

            for (int x = start + 1; x <= end; x += 2) {
                line[x] = (byte) ((((line[x - 1] & 255) + (line[x + 1] & 255)) / 2) & 255);
            }
            System.arraycopy(line, 0, result2, (y - firstLine) * width, width);
        }
        return result2;
    }

    /**
     * Colour and PDI need colorHarmonic and PW needs pwHarmonic; every other state is
     * always supported.
     */
    @Override
    public boolean isHarmonicSupported() {
        ColorSource cs = (ColorSource) this.scan;
        if (state == 5 || state == 6) {
            return cs.data.colorHarmonic;
        } else if (state == 7) {
            return cs.data.pwHarmonic;
        } else {
            return true;
        }
    }

    /**
     * Mirrors bytes 2–10 of the focus packet; count is held outside the packet.
     */
    public static class FocusParams {
        byte header1 = 0;
        byte header2 = 0;
        byte depth;
        byte steering;
        byte startIndex;
        byte width;
        byte gain;
        byte lineIndex;
        byte zoom;
        byte[] reserved = new byte[3];
        int count;
    }

    /**
     * Mirrors bytes 2–9 of the line packet, and linePositions fills bytes 16–31.
     */
    public static class LineParams {
        byte header1 = 0;
        byte header2 = 0;
        byte lineStart;
        byte lineWidth;
        byte spacing;
        byte steering;
        byte phaseFlag;
        byte zoom;
        byte[] reserved = new byte[4];
        byte[] linePositions = new byte[16];
    }
}
