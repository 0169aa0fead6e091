/*
 * Drives a two-part imaging scan. Setters clamp or reject incoming values, pack them into one-byte
 * fields of a ConfigPacket (decoder) and a ControlPacket (dynCommands), and persist them through
 * ImagingParams, whose tables also pick steer, focus and mode indices. Outgoing, getLineData
 * appends both packets to the base data on every fifth frame, and buildStatusCommand encodes
 * state, contrast and brightness, sending a locally set value for eight headers before adopting
 * the reading handleFrame stores. Incoming, handleData gathers buffered data, builds a frame type
 * chosen by the scan state, enhances it and hands it to the listener. Getters read values back
 * from the packets, so they show what was sent, including halved-then-doubled positions.
 */
package com.mimero.imaging;

/**
 * getParams and setState cast scan to ImagingParams, so scan must hold one before they run;
 * ImagingParams.createFrame assigns it that way.
 */
public class ImagingController extends ImageSettings {
   
   public ImagingController() {
	}

   public ImagingParams getParams() {
		return (ImagingParams)scan;
	}

   @Override
   public void setGain(int brightness) {
      // Clamps to 30..105 before forwarding. The hold of 8 makes the next eight status headers
      // carry this value with the override bit set, instead of the device's own reading.
      if (brightness < 30) brightness = 30;
      else if (brightness > 105) brightness = 105;
      super.setGain(brightness);

      this.brightness = brightness;
      brightnessHold = 8;
   }

   @Override
   public int getGain() {
   	// This returns the gain last read from the device in handleFrame.
   	return deviceBrightness;
   }

   @Override
   public void increaseGain() {
   	// Steps up by one and stops at the 105 ceiling that setGain enforces.
   	if (brightness < 105)
   		setGain(brightness+1);
   }
   
   @Override
   public void decreaseGain() {
   	// Mirrors increaseGain at the floor of 30, so repeated calls stop there.
   	if (brightness > 30)
   		setGain(brightness-1);
   }
   
   @Override
   public void setDepth(int contrast) {
      // Clamps to 0..3, the range of the two low contrast bits that buildStatusCommand writes;
      // contrastHold keeps bit 4 of that byte set for the next eight headers.
      if (contrast < 0) contrast = 0;
      else if (contrast > 3) contrast = 3;
      super.setDepth(contrast);

      this.contrast = contrast;
      contrastHold = 8;
   }

   /**
    * Sets the scan state to the given value.
    */
   @Override
   public void setState(int state) {
   	// Any state not listed falls to default and leaves state, scanMode and the tx flag untouched.
   	// States 5 and 6 differ only in modeVariant, which is also sent as the tx flag. Harmonic is
   	// switched off when the preset lacks harmonic support for the new mode.
   	ImagingParams ip = (ImagingParams)scan;
   	
   	switch (state) {
   	case 0:
   		this.state = state;
   		scanMode = 0;
   		break;
   	case 1:
   		this.state = state;
   		scanMode = 0;
   		break;
   	case 5:
   		this.state = state;
   		scanMode = 2;
   		modeVariant = 0;
   		if (!ip.data.colorHarmonic)
   			setHarmonic(false);
   		
   		setTxFlag(modeVariant);
   		break;
   	case 6:
   		this.state = state;
   		scanMode = 2;
   		modeVariant = 1;
   		if (!ip.data.colorHarmonic)
   			setHarmonic(false);
   		
   		setTxFlag(modeVariant);
   		break;
   	case 7:
   		this.state = state;
   		scanMode = 3;
   		if (!ip.data.pwHarmonic)
   			setHarmonic(false);
   		
   		break;
   	default:
   		break;
   	} 	
   }

   /**
    * Only the low 8 bits of the mode reach the register.
    */
   public void sendScanMode(int mode) {
      register.sendMode((byte)(mode & 0xff));
   }

   @Override
   public int getState() {
      return state;
   }
   
   protected int scanMode;
   protected int modeVariant;
   /**
    * brightnessHold and contrastHold count status headers still to be sent with their override
    * bits; deviceBrightness is the last value handleFrame read from the device.
    */
   protected int brightnessHold;
   protected int brightness;
   protected int deviceBrightness;
   protected int contrastHold;
   protected int contrast;
   
   /**
    * Raises the left edge to the preset's minimum start, clamps the right value (used as the
    * window width) between the minimum and maximum volume, and then gives up without any change if
    * the window would reach the sample count. Both values go out halved in one byte, so an odd
    * left of 81 reads back as 80. Steer index and scan mode nearest the window centre are
    * recomputed, then both values persisted.
    */
   public void setScanWindow(int leftPixels, int rightPixels) {
   	int minStart;
   	int minVolume;
   	int maxLineCount = getParams().getMaxLineIndex(); 
   	
   	minStart = getParams().getStartLine();
   	minVolume = getParams().getEndLine();
   	
   	if (leftPixels < minStart)
   		leftPixels = minStart;
   	
   	if (rightPixels < minVolume)
   		rightPixels = minVolume;
   	else if (rightPixels > maxLineCount)
   		rightPixels = maxLineCount;
   	
   	// With sampleCount 512: left 80 plus right 256 is 336 and passes; left 300 plus right 256 is
   	// 556 and returns.
   	if (leftPixels + rightPixels >= scan.imaging.sampleCount)
      	return;
   	
      decoder.setParam0((byte)((leftPixels/2) & 0xff));
      decoder.setParam1((byte)((rightPixels/2) & 0xff));
      
      int steerIndex = findLineIndex(leftPixels, rightPixels);
      setSteerIndex(steerIndex);
      int lineIndex = findClosestLine(leftPixels, rightPixels);
      sendScanMode(lineIndex);
      
      getParams().setBcStartPoint(leftPixels);
      getParams().setBcVolume(rightPixels);
   }
   
   /**
    * Unlike setScanWindow this rejects rather than clamps: start must be non-negative, end below
    * lineCount, and the span end-start+1 between 16 and 64. The preset defaults 34..94 give 61 and
    * pass. Shares the object lock with getLineStart and getLineEnd.
    */
   public synchronized void setSampleRange(int lineStart, int lineEnd) {
   	if (lineStart < 0) return;
   	if (lineEnd >= scan.imaging.lineCount) return;
   	if (lineEnd <= lineStart) return;
   	if ((lineEnd-lineStart)+1 < 16) return;
   	if ((lineEnd-lineStart)+1 > 64) return;
   	
      decoder.setParam6((byte)(lineStart & 0xff));
      decoder.setParam7((byte)(lineEnd & 0xff));
      
      getParams().setBcLineStart(lineStart);
      getParams().setBcLineEnd(lineEnd);
   }
   
   /**
    * Finds the index of the line value closest to the center of a scan window.
    * 
    * @param left left edge of the scan window in sample units
    * @param volume scan window volume in sample units
    * @return index of the closest line value
    */
   public int findLineIndex(int left, int volume) {
   	int depthIndex = getDepthCount();
   	assert(depthIndex <= 3 && depthIndex >= 0);
   	float pixWidth = scan.getSteerAngle(depthIndex);
   	// volume/2 is integer division before the float conversion: left 80, volume 255 gives centre
   	// 207, not 207.5. The scaled position is matched against lineValues; strict < keeps the first
   	// of equal matches, and an empty table returns 0.
   	float center = left + volume/2;
   	float position = center * pixWidth;
   	
   	int lineCount = getParams().getLineCount();
   	int index = 0;
   	float error, min = 1000000.0f;
   	
   	for (int i=0; i < lineCount; ++i) {
   		float lineValue = getParams().getLineValue(i);
   		error = Math.abs(lineValue - position);
   		
   		if (error < min) {
   			index = i; min = error;
   		}
   	}
   	return index;
   }
   
   public void setSteerIndex(int steerIndex) {
   	// Both the decoder field and the persisted BcFocusPos receive the same index.
   	decoder.setParam2((byte)(steerIndex & 0xff));
   	getParams().setBcFocusPos(steerIndex);
   }
   
   public void setVolumeLevel(int volumeLevel) {
   	// Scans that are not compound always send and store 0.
   	if (!scan.isCompound()) volumeLevel = 0;
      decoder.setParam3((byte)(volumeLevel & 0xff));
      getParams().setBcSteerIndex(volumeLevel);
   }
   
   public void setTxFlag(int txFlag) {
   	decoder.setParam4((byte)(txFlag & 0xff));
   }
   
   public void setGain2(int gain) {
   	// Clamped to 0..100 before being sent and stored.
   	if (gain < 0) gain = 0;
   	else if (gain > 100) gain = 100;
   	decoder.setParam5((byte)(gain & 0xff));
   	getParams().setBcGain(gain);
   }
   
   public void setPrfIndex(int prfIndex) {
   	decoder.setParam8((byte)(prfIndex & 0xff));
   	getParams().setBcPrfIndex(prfIndex);
   }
   
   public void setWfIndex(int wfIndex) {
   	decoder.setParam9((byte)(wfIndex & 0xff));
   	getParams().setBcWfIndex(wfIndex);
   }
   
   public int getWindowLeft() {
      // Undoes the halving in setScanWindow, so only even values round-trip exactly.
      return (decoder.getParam0() & 0xff) * 2;
   }
   
   public int getWindowRight() {
      return (decoder.getParam1() & 0xff) * 2;
   }
   
   public int getVolumeIndex() {
      return (decoder.getParam3() & 0xff);
   }
   
   public int getPrfValue() {
	   // Indexes the depth table with the byte read back from param3, which setVolumeLevel writes.
	   int prfIndex = getVolumeIndex();
	   return getParams().getDepthValue(prfIndex);
   }
   
   public synchronized int getLineStart() {
      return (decoder.getParam6() & 0xff);
   }
   
   public synchronized int getLineEnd() {
      return (decoder.getParam7() & 0xff);
   }
   
   public int getGainValue() {
      int value = (decoder.getParam5() & 0xff);
      if (value < 0) value = 0;
      else if (value > 100) value = 100;
      return value;
   }
   
   public int getVolumeLevel() {
      return (decoder.getParam2() & 0xff);
   }
   
   public int getFrameIndex() {
      return (decoder.getParam8() & 0xff);
   }
   
   public int getSteerIndex() {
      return (decoder.getParam9() & 0xff);
   }
   
   public int getAngleValue() {
      // The frame index comes from param8, written by setPrfIndex, and indexes the step table.
      int frameIndex = getFrameIndex();
      return getParams().getStepValue(frameIndex);
   }
   
   public int getMaxLines() {
      return getParams().getDepthCount();
   }
   
   public int getSampleCount() {
      return getParams().getTotalSamples();
   }
   
   public LineReverser postProcessor;
   public ImageProcessor commands;
   /**
    * decoder and dynCommands hold the live outgoing values; the getters below read from them
    * rather than from ImagingParams.
    */
   public ConfigPacket decoder = new ConfigPacket();
   public ControlPacket dynCommands = new ControlPacket();
   
   public void setDynAngle(int frameIndex) {
      // An out-of-range position is rejected and the previous one stays in place.
      if (frameIndex < 0) return;
      if (frameIndex >= scan.imaging.lineCount) return;
      
      dynCommands.setMode((byte)(frameIndex & 0xff));
      getParams().setBdLinePos(frameIndex);
   }
   
   public void setDynamicGain(int steerIndex) {
   	if (!scan.isCompound()) steerIndex = 0;
      dynCommands.setFrequency((byte)(steerIndex & 0xff));
      getParams().setBdSteerIndex(steerIndex);
   }
   
   /**
    * Clamps the start to 20..sampleCount-17, e.g. 20..495 for 512 samples, and sends it halved.
    * The focus and mode recomputation uses the current gate width from getDepthIndex, which
    * depends on the power byte that setLineSelect writes, so calling order between the two
    * matters.
    */
   public void setDepth2(int startLine) {
      if (startLine < 20) startLine = 20;
      else if (startLine > (scan.getSampleCount() - 1) - 16)
      	startLine = (scan.getSampleCount() - 1) - 16;
      
      dynCommands.setGain((byte)((startLine / 2) & 0xff));
      getParams().setBdStartPoint(startLine);

      int volume = getDepthIndex();
   	int focusPos = findIndexByDistance(startLine, volume);
   	setSteerFactor(focusPos);
      int modeIndex = findClosestLine(startLine, volume);
      sendScanMode(modeIndex);
   }
   
   public void setLineSelect(int volumeIndex) {
      // The index must be below sampleMax or nothing changes. The power byte carries the index and
      // the persistence byte its sample value; focus and mode are then recomputed from the start
      // read back out of the gain byte, i.e. the even value setDepth2 sent.
      if (volumeIndex < 0) return;
      if (volumeIndex >= getParams().getSampleMax())
      	return;
      
      getParams().setBdVolumeIndex(volumeIndex);
      dynCommands.setPower((byte)(volumeIndex & 0xff));

      int power = getParams().getSampleValue(volumeIndex);
     	dynCommands.setPersistence((byte)(power & 0xff));

      int volume = getDepthIndex();
      int startLine = getDepthValue();
   	int focusPos = findIndexByDistance(startLine, volume);
   	setSteerFactor(focusPos);
      int modeIndex = findClosestLine(startLine, volume);
      sendScanMode(modeIndex);
   }
   
   /**
    * Same nearest-value search as findLineIndex, but over fieldValues; the explicit sign flip
    * equals Math.abs.
    */
   public int findIndexByDistance(int startLine, int volume) {
   	int depthIndex = getDepthCount();
   	assert(depthIndex <= 3 && depthIndex >= 0);
   	float pixWidth = scan.getSteerAngle(depthIndex);
   	float center = startLine + (volume / 2);
   	float position = center * pixWidth;
   	
   	int fieldCount = getParams().getFieldCount();
   	int index = 0;
   	float error, min = 1000000.0f;
   	
   	for (int i=0; i < fieldCount; ++i) {
   		float fieldValue = getParams().getFieldValue(i);
   		error = fieldValue - position;
   		if (error < 0) error = -error;
   		if (error < min) {
   			index = i; min = error;
   		}
   	}
   	return index;
   }
   
   /**
    * Each mode's value is the mean of its radialCount beam values, and the mode whose mean lies
    * nearest the window centre wins; ties keep the lower index.
    */
   public int findClosestLine(int startLine, int volume) {
   	int depthIndex = getDepthCount();
   	float pixWidth = scan.getSteerAngle(depthIndex);
   	float center = startLine + (volume / 2);
   	float position = center * pixWidth;
   	
   	int modeCount = getParams().getAngleCount();
   	int sampleCount = getParams().getRadialCount();
   	int index = 0;
   	float error, min = 1000000.0f;
   	for (int i=0; i < modeCount; ++i) {
   		float modeValue = 0.0f;
   		for (int j=0; j < sampleCount; ++j)
   			modeValue += getParams().getBeamValue(i, j);
   		modeValue /= sampleCount;

   		error = modeValue - position;
   		if (error < 0) error = -error;
   		if (error < min) {
   			min = error; index = i;
   		}
   	}
   	return index;
   }
   
   public void setDynRangeIndex(int rangeIndex) {
      dynCommands.setDynamicRange((byte)(rangeIndex & 0xff));
      getParams().setBdDynamicRange(rangeIndex);
   }
   
   public void setSteerFactor(int focusPos) {
      dynCommands.setLineDensity((byte)(focusPos & 0xff));
      getParams().setBdFocusPos(focusPos);
   }
   
   public void setPwGain(int gain) {
   	if (gain < 0) gain = 0;
   	else if (gain > 100) gain = 100;
   	dynCommands.setHarmonic((byte)(gain & 0xff));
      getParams().setBdGain(gain);
   }
   
   public void setFocusStart(int angle) {
   	// setSequence takes the full int, without the byte masking the other setters apply.
   	dynCommands.setSequence(angle);
      getParams().setBdAngle(angle);
   }
   
   public void setRxDepth(int prfIndex) {
      dynCommands.setColorGain((byte)(prfIndex & 0xff));
      getParams().setBdPrfIndex(prfIndex);
   }
   
   public int getDynAngle() {
      return dynCommands.getMode() & 0xff;
   }
   
   public int getDepthValue() {
      return (dynCommands.getGain() & 0xff) * 2;
   }
   
   public int getAvailableLines() {
      return getParams().getSampleMax();
   }
   
   public int getDynIndex() {
      return dynCommands.getPower() & 0xff;
   }
   
   public int getWindowCount() {
   	int index = getDynIndex();
   	return getParams().getSampleValue(index);
   }

   /**
    * Rounded division of the window's sample value by the divisor for the current depth: 100 with
    * divisor 8 gives (100+4)/8 = 13. A zero divisor returns 1 instead of dividing.
    */
   public int getDepthIndex() {
   	int sampleWindow = getWindowCount();

   	int depthIndex = getDepthCount();
   	int scalePixels = scan.imaging.divisors[depthIndex];
   	if (scalePixels == 0) return 1;
   	return (sampleWindow + scalePixels/2) / scalePixels;
   }
   
   public int getLineCount() {
      return getParams().getWindowCount();
   }
   
   public int getDynGainValue() {
      return dynCommands.getFrequency() & 0xff;
   }
   
   public int getSteerLimit() {
      // The frequency byte set by setDynamicGain indexes the window table.
      int frequency = getDynGainValue();
      return getParams().getWindowValue(frequency);
   }
   
   public int getDynRangeValue() {
   	int value = dynCommands.getHarmonic() & 0xff;
   	if (value < 0) value = 0;
   	else if (value > 100) value = 100;
   	return value;
   }
   
   public int getDynLevel() {
      return dynCommands.getLineDensity() & 0xff;
   }
   
   public int getDynSteer() {
      return dynCommands.getSequence();
   }
   
   public int getSteerIndexRaw() {
   	return dynCommands.getColorGain() & 0xff;
   }
   
   public int getSteerDelay() {
      // Both this and getSteerScaled index by the color-gain byte written by setRxDepth; the
      // scaled form divides by steerScale.
      int steerIndex = getSteerIndexRaw();
      return getParams().getSteerValue(steerIndex);
   }
   
   public int getSteerScaled() {
   	int steerIndex = getSteerIndexRaw();
      return getParams().getScaledSteerValue(steerIndex);
   }
   
   /**
    * All stored values are read into locals first because the replay writes back: setScanWindow
    * persists a freshly computed BcFocusPos, and setDepth2 and setLineSelect a new BdFocusPos, so
    * reading later would lose the saved ones. setSteerIndex and setSteerFactor then restore those
    * saved positions, so they must follow. super runs on activation and deactivation alike.
    */
   @Override
   public void setActive(boolean active) {
      if (active) {
      	ImagingParams ip = getParams();
         int startPoint = ip.getBcStartPoint();
         int volume = ip.getBcVolume();
      	int bcLineStart = ip.getBcLineStart();
      	int bcLineEnd = ip.getBcLineEnd();
      	int bcGain = ip.getBcGain();
      	int bcSteerIndex = ip.getBcSteerIndex();
      	int bcFocusPos = ip.getBcFocusPos();
         int bcPrfIndex = ip.getBcPrfIndex();
         int bcWfIndex = ip.getBcWfIndex();

         setScanWindow(startPoint, volume);
      	setSampleRange(bcLineStart, bcLineEnd);
      	setGain2(bcGain);
      	setVolumeLevel(bcSteerIndex);
      	setSteerIndex(bcFocusPos);
         setPrfIndex(bcPrfIndex);
         setWfIndex(bcWfIndex);

         int bdStartPoint = ip.getBdStartPoint();
      	int bdVolumeIndex = ip.getBdVolumeIndex();
      	int bdLinePos = ip.getBdLinePos();
      	int bdSteerIndex = ip.getBdSteerIndex();
      	int bdGain = ip.getBdGain();
      	int bdAngle = ip.getBdAngle();
      	int bdDynamicRange = ip.getBdDynamicRange();
      	int bdFocusPos = ip.getBdFocusPos();
      	int bdPrfPos = ip.getBdPrfIndex();

         setDepth2(bdStartPoint);
      	setLineSelect(bdVolumeIndex);
      	setDynamicGain(bdSteerIndex);
      	setDynAngle(bdLinePos);
      	setPwGain(bdGain);
      	setFocusStart(bdAngle);
      	setDynRangeIndex(bdDynamicRange);
      	setSteerFactor(bdFocusPos);
      	setRxDepth(bdPrfPos);
      }
      super.setActive(active);
   }
   
   /**
    * Builds the outgoing data packet for a frame.
    * 
    * @param lineIndex frame number
    * @return base packet followed by the color and dynamic packets
    */
   @Override
   public byte[] getLineData(int lineIndex) {
   	byte[] baseData = super.getLineData(lineIndex);
   	// On frame numbers not divisible by 5 both packets are null; frames 0, 5, 10 carry them.
   	byte[] bpData = buildColorPacket(lineIndex);
   	byte[] bdData = buildDynPacket(lineIndex);
   	
   	// combine all packets into a single packet
   	byte[] response = concat(baseData, bpData);
   	response = concat(response, bdData);
   	return response;
   }
   
   /**
    * Writes the status bit fields of the frame header packet.
    * 
    * @param lineIndex frame number
    * @return buffer containing the frame header
    */
   @Override
   protected byte[] buildStatusCommand(int lineIndex) {
      byte[] response = super.buildStatusCommand(lineIndex);
      // A null header or one shorter than 4 bytes is returned unchanged.
      if (!(response != null && response.length >= 4)) return response;

		// Mode code: states 5 and 6 give 2, state 7 gives 3, others 0, placed in bits 2–3 (state 7
		// ORs 0x0C). Bits 0, 1 and 4 are then cleared so contrast and its hold flag are rewritten
		// on every header, and byte 3 is rebuilt from zero.
		int v = 0;
		switch (state) {
		case 5: v = 2; break;
		case 6:  v = 2; break;
		case 7:  v = 3; break;
		}

   	response[2] |= v << 2;
   	response[2] &= ~(0x03 | 0x10);
   	response[2] |= contrast & 0x03;
   	response[3] = 0;

   	// when brightnessHold > 0, bit 7 of response[3] is set
   	response[3] |= brightness & 0x7f;
   	
		// While the hold lasts the locally set brightness is sent with bit 7; once it reaches zero
		// the local value is replaced by deviceBrightness, and the scan's gain is updated only
		// when the two differ.
		if (brightnessHold > 0) {
			--brightnessHold;
			response[3] |= 1<<7;
		} else {
   		if (brightness != deviceBrightness) {
   			brightness = deviceBrightness;
   			scan.setGain(deviceBrightness);
   		}
   	}
		
		if (contrastHold > 0) {
			--contrastHold;
			response[2] |= 1<<4;
		} else {
   		// Once its hold expires, contrast re-syncs to getDepthCount rather than to a device
   		// reading.
   		int n = getDepthCount();
   		if (contrast != n) {
   			contrast = n;
   			scan.setZoom(n);
   		}
   	}
   	
   	return response;
   }
   
   protected byte[] buildColorPacket(int t) {
   	if (t % 5 != 0) return null;
   	return decoder.buildPacket();
   }
   
   protected byte[] buildDynPacket(int t) {
   	if (t % 5 != 0) return null;
      return dynCommands.buildPacket();
   }
   
   @Override
   protected void onEnabledChanged(boolean enabled) {
   	super.onEnabledChanged(enabled);
   	if (!enabled)
   		AudioPlayer.getInstance().setEnabled(false);
   }
   
  /**
   * Processes a data packet received from the device.
   */
  @Override
  public void handleData(byte[] data) {
      if (dropsData()) return;

      // feed reports a frame count; anything below 2 returns without producing a frame.
      int frames = buffer.feed(data);
      if (frames < 2) return;

      byte imageType = buffer.getFrameId();
      byte[] image = buffer.getImageData();
      byte[] imageData = buffer.getExtraData();
      
      // Block reversal happens before the beam profile step.
      if (postProcessor != null)
      	image = postProcessor.reverseBlocks(image);
      
      ImageFrame frame = null;
   	int state = getState();
   	
      if (beamProfile != null) {
      	// Only frame ids with the high bit set pass through the profile, the low nibble selecting
      	// the depth limit: 0x83 uses limit 3. A null result drops the frame; with no profile the
      	// image passes unchanged.
      	if ((imageType & 0x80) != 0) {
         	int pos = getParams().lowNibble(imageType);
      		int limit = getParams().getDepthLimit(pos);
         	int volume = getDepthCount();
         	image = beamProfile.pushSigned(image, limit, volume);
         }
      	if (image == null) return;
      }
      
		// Audio is enabled only in state 7 and disabled for every other state on each frame.
		if (state == 7)
			AudioPlayer.getInstance().setEnabled(true);
		else
			AudioPlayer.getInstance().setEnabled(false);

		if (state == 0 ||
				state == 1) {
      	// In states 0 and 1 a count of exactly 3 is dropped; others build a plain ImageFrame from
      	// the image. All other states need extra data.
      	if (frames == 3) return;
      	frame = new ImageFrame();
      } else {
      	if (imageData == null)
      		return;
         
      	// getState() returns the same field as the local state. State 7 takes the raw extra data,
      	// which makeDynFrame splits itself.
      	if (5 == getState())
         	frame = makeBModeFrame(imageData);
         else if (6 == getState())
         	frame = makeColorFrame(imageData);
         else if (7 == getState()) {
         	byte[] rawData = buffer.getRawExtraData();
          	frame = makeDynFrame(rawData);
          } else {
         	assert(false);  // State has invalid value
            return;
         }
      }
      frame.timestamp = buffer.timestamp;
      frame.settings = scan;
      frame.rows = getDepthCount();
      // columns receives getGain(), which is the device-reported brightness.
      frame.columns = getGain();
      frame.dynamicRange = getDynamicRange();
      frame.harmonic = isHarmonic();
      frame.focusPosition = getFocusPosition();
      frame.enhLevel = getEnhancementLevel();
      
      // The enhancer is a shared singleton, so level and mode are set immediately before each
      // enhance call.
      ImageEnhancer enhancer = ImageEnhancer.getInstance();
      enhancer.setEnhanceLevel(frame.enhLevel);
      enhancer.setEnhanceMode(getEnhanceMode());
      byte[] enhanced = enhancer.enhance(image, scan.imaging.lineCount,
         scan.imaging.sampleCount);
      frame.data = enhanced;
      
      // State 1 wraps the frame as a waterfall frame at the current position and sends nothing
      // when fromSource returns null; other states send the frame itself.
      if (this.state == 1) {
      	WaterfallFrame wf = WaterfallFrame.fromSource(frame, getPosition());
      	if (wf != null && listener != null)
      		listener.notifyData(wf);
      } else {
      	if (listener != null)
      		listener.notifyData(frame);
      }
   }
   
   public ArrayFrame makeBModeFrame(byte[] data) {
   	// Every value is read back from decoder, so the header matches what was last sent. yEnd adds
   	// the window width to the left edge: left 80, right 256 gives 336. Differs from makeColorFrame
   	// only in processSigned versus processUnsigned and the frame type.
   	int left = getWindowLeft();
   	int right = getWindowRight();
   	int prfValue = getPrfValue();
   	int gain = getGainValue();
   	int volume = getVolumeLevel();
   	int startLine = getLineStart();
   	int endLine = getLineEnd();
   	int angle = getAngleValue();
   	int steer = getSteerIndex();

   	if (postProcessor != null)
   		data = postProcessor.reverseSlice(data, startLine, endLine);
   	
   	ArrayFrame frame = new ArrayFrame();
   	ArrayFrame.Header header = new ArrayFrame.Header();
   	header.data = data;
   	header.yStart = left;
   	header.yEnd = header.yStart + right;
   	header.steerIndex = prfValue;
   	header.gain = gain;
   	header.lineIndex = volume;
   	header.xStart = startLine;
   	header.xEnd = endLine;
   	header.prf = angle;
   	header.wf = steer;
   	header.frequency = getParams().getFocusFactor();
   	
   	header.pixels = commands.processSigned(header.data, header.xStart,
   		header.xEnd, header.yStart, header.yEnd);
   	frame.params = header;
   	return frame;
   }

   public ColorFrame makeColorFrame(byte[] data) {
   	// Same header construction as makeBModeFrame, but pixels come from processUnsigned.
   	int left = getWindowLeft();
   	int right = getWindowRight();
   	int prfValue = getPrfValue();
   	int gain = getGainValue();
   	int volume = getVolumeLevel();
   	int startLine = getLineStart();
   	int endLine = getLineEnd();
   	int angle = getAngleValue();
   	int steer = getSteerIndex();

   	if (postProcessor != null)
   		data = postProcessor.reverseSlice(data, startLine, endLine);
   	
   	ColorFrame frame = new ColorFrame();
   	ColorFrame.Header header = new ColorFrame.Header();
   	header.data = data;
   	header.yStart = left;
   	header.yEnd = header.yStart + right;
   	header.steerIndex = prfValue;
   	header.gain = gain;
   	header.lineIndex = volume;
   	header.xStart = startLine;
   	header.xEnd = endLine;
   	header.prf = angle;
   	header.wf = steer;
   	header.frequency = getParams().getFocusFactor();

   	header.pixels = commands.processUnsigned(header.data, header.xStart,
   		header.xEnd, header.yStart, header.yEnd);
   	frame.params = header;
   	return frame;
   }

   public PwFrame makeDynFrame(byte[] data) {
   	PwFrame frame = new PwFrame();
   	PwFrame.Header header = new PwFrame.Header();
   	// data must hold at least 16384 bytes: the first 4096 are parsed as header, the next 12288 are
   	// samples; a shorter array makes System.arraycopy throw IndexOutOfBoundsException.
   	byte[] headerData = new byte[4096];
   	System.arraycopy(data, 0, headerData, 0, headerData.length);
   	header.parse(headerData);

   	header.gateStart = getDepthValue();
   	header.range = getDepthIndex();
   	// The gate end is the start plus the range from getDepthIndex, e.g. 50 + 13 = 63.
   	header.gateEnd = header.gateStart + header.range;
   	header.linePosition = getDynAngle();
   	header.lineAngle = getSteerLimit();
   	header.correctionAngle = getDynSteer();
   	header.gain = getDynRangeValue();
   	header.index = getDynLevel();
   	header.prf = getSteerDelay();
   	header.frequency = getParams().getScaleFactor();
   	header.sampleRate = getSteerDelay();
   	header.ratio = getSteerScaled();
   	
   	byte[] pixData = new byte[4096*3];
   	System.arraycopy(data, headerData.length, pixData, 0,
   		pixData.length);
   	
   	// The shared AudioBuffer's sample rate is set before spike removal, because removeSpikes runs
   	// on that shared instance.
   	AudioBuffer buffer = AudioBuffer.getInstance();
   	buffer.setSampleRate(header.sampleRate);
   	header.lineData = buffer.removeSpikes(pixData);

   	// Integer division: a ratio of 7 gives 3.
   	header.lineRate = header.ratio / 2;
   	header.offset = 128;
   	frame.params = header;
   	return frame;
   }
   
   @Override
   public boolean isHarmonicSupported() {
      ImagingParams ip = (ImagingParams)this.scan;
   	// States 5 and 6 report colour harmonic support, state 7 pulsed-wave support, and every other
   	// state reports true.
   	if (state == 5 ||
   		state == 6) {
   		return ip.data.colorHarmonic;
   	}
   	if (state == 7)
   		return ip.data.pwHarmonic;
   	return true;
   } 
   
   @Override
   public void handleFrame(byte[] packet) {
   	super.handleFrame(packet);

   	// Only packets of at least 4 bytes starting with 0x5a, 0xa5 update deviceBrightness, from the
   	// low 7 bits of byte 3; super sees every packet first.
   	if (!(packet.length >= 4 && packet[0] == 0x5a && packet[1] == (byte)0xa5))
   		return;
   	deviceBrightness = packet[3] & 0x7f;
   }
}
