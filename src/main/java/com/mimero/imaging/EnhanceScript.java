/*
 * Wraps a compiled RenderScript program so Java code can set its global variables and launch its
 * kernels and functions. Scalar setters push a value into the script's numbered slot with setVar
 * and keep a Java copy. Allocation setters bind a buffer to a slot with bindAllocation. Each
 * forEach method checks its input and output element kinds and their shapes, then launches one
 * kernel by number. The run methods call the script's invokable functions by number. Globals a
 * kernel or function reads must be set before it is launched, since the script reads whatever each
 * slot holds when it runs.
 */
package com.mimero.imaging;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.Type;

public class EnhanceScript extends android.support.v8.renderscript.ScriptC {
    /**
     * Name of the raw resource holding the compiled script; renaming it here without renaming the
     * resource makes the lookup in the one-argument constructor miss.
     */
    private static final String __rs_resource_name = "imageexenhancer";
    // Constructor
    public  EnhanceScript(android.support.v8.renderscript.RenderScript rs) {
        // Resolves the resource id in the application's own package; Resources.getIdentifier
        // yields 0 when no raw resource with that name exists there.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 __rs_resource_name, "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    /**
     * Loads the script from an explicit resource id, then builds the Elements the kernel launchers
     * compare against; these are ready before any forEach method can be called, since their checks
     * call isCompatible on them.
     */
    public  EnhanceScript(android.support.v8.renderscript.RenderScript rs, android.content.res.Resources resources, int id) {
        super(rs, resources, id);
        // Element of the script's own struct type
        customElement = ElementFactory.createElement(rs);
        // I32 and U8 are the two element kinds the forEach methods test against; any other element
        // kind fails their isCompatible checks.
        intElement = Element.I32(rs);
        floatElement = Element.F32(rs);
        doubleElement = Element.F64(rs);
        byteElement = Element.U8(rs);
    }

    /**
     * Java-side copies of what was last passed to each setter; they mirror the Java arguments, not
     * anything the script later writes into its own globals.
     */
    private Allocation mExportVar_inputAllocation;
    private Allocation mExportVar_lowPass;
    private Allocation mExportVar_noiseMap;
    private Allocation mExportVar_histogram;
    private Allocation mExportVar_lookupTable;
    private Allocation mExportVar_edgeMap;
    private Allocation mExportVar_smoothed;
    private Allocation mExportVar_tempA;
    private Allocation mExportVar_tempB;
    private Allocation mExportVar_tempC;
    private Allocation mExportVar_tempD;
    private Allocation mExportVar_tempE;
    private Allocation mExportVar_tempF;
    private Allocation mExportVar_tempG;
    private Allocation mExportVar_tempH;
    private Allocation mExportVar_tempI;
    private Allocation mExportVar_tempJ;
    private Allocation mExportVar_tempK;
    private Allocation mExportVar_tempL;
    private Allocation mExportVar_tempM;
    private Allocation mExportVar_tempN;
    private Allocation mExportVar_tempO;
    private Allocation mExportVar_tempP;
    private Allocation mExportVar_tempQ;
    private Allocation mExportVar_tempR;
    private Allocation mExportVar_tempS;
    private Allocation mExportVar_outputMap;
    /**
     * The int, float and double types here match the setVar overload each setter uses, which fixes
     * how many bytes reach the script variable in that slot.
     */
    private int mExportVar_frameWidth;
    private int mExportVar_frameHeight;
    private int mExportVar_offset;
    private int mExportVar_scale;
    private int mExportVar_mode;
    private float mExportVar_alpha;
    private double mExportVar_decayRate;
    private double mExportVar_floorLevel;
    private int mExportVar_levelCount;

    // Slot numbers of the script's exported variables
    private final static int mExportVarIdx_inputAllocation = 3;
    /**
     * Slot numbers are neither contiguous nor in declaration order; each must equal the index the
     * compiled script gives that variable, because setVar and bindAllocation address the variable
     * only by this number.
     */
    private final static int mExportVarIdx_lowPass = 8;
    private final static int mExportVarIdx_noiseMap = 9;
    private final static int mExportVarIdx_histogram = 10;
    private final static int mExportVarIdx_lookupTable = 11;
    private final static int mExportVarIdx_edgeMap = 12;
    private final static int mExportVarIdx_smoothed = 13;
    private final static int mExportVarIdx_tempA = 14;
    private final static int mExportVarIdx_tempB = 15;
    private final static int mExportVarIdx_tempC = 16;
    private final static int mExportVarIdx_tempD = 17;
    private final static int mExportVarIdx_tempE = 18;
    private final static int mExportVarIdx_tempF = 19;
    private final static int mExportVarIdx_tempG = 23;
    private final static int mExportVarIdx_tempH = 24;
    private final static int mExportVarIdx_tempI = 25;
    private final static int mExportVarIdx_tempJ = 26;
    private final static int mExportVarIdx_tempK = 27;
    private final static int mExportVarIdx_tempL = 28;
    private final static int mExportVarIdx_tempM = 29;
    private final static int mExportVarIdx_tempN = 32;
    private final static int mExportVarIdx_tempO = 33;
    private final static int mExportVarIdx_tempP = 34;
    private final static int mExportVarIdx_tempQ = 35;
    private final static int mExportVarIdx_tempR = 37;
    private final static int mExportVarIdx_tempS = 38;
    private final static int mExportVarIdx_outputMap = 41;
    /**
     * Scalar slots 1, 2 and 4 to 7 sit among the buffer slots (3 and 8 onward), so a typo in a
     * number here can land on a slot of another kind.
     */
    private final static int mExportVarIdx_frameWidth = 1;
    private final static int mExportVarIdx_frameHeight = 2;
    private final static int mExportVarIdx_offset = 4;
    private final static int mExportVarIdx_scale = 5;
    private final static int mExportVarIdx_mode = 6;
    private final static int mExportVarIdx_alpha = 7;
    private final static int mExportVarIdx_decayRate = 39;
    private final static int mExportVarIdx_floorLevel = 40;
    private final static int mExportVarIdx_levelCount = 42;
    /**
     * Elements used for compatibility checks in the launchers; intElement and byteElement are the
     * two the forEach methods test.
     */
    private Element intElement;
    private Element floatElement;
    private Element doubleElement;
    private Element customElement;
    private Element byteElement;
    /**
     * Unlike the allocation binders, scalar setters lock this object, so two threads setting
     * scalars cannot interleave a slot write with another thread's cached copy.
     */
    public synchronized void setFrameWidth(int v) {
        setVar(mExportVarIdx_frameWidth, v);
        mExportVar_frameWidth = v;
    }

    /**
     * frameHeight lives in slot 2, next to frameWidth in slot 1; set both before launching work
     * that reads them.
     */
    public synchronized void setFrameHeight(int v) {
        setVar(mExportVarIdx_frameHeight, v);
        mExportVar_frameHeight = v;
    }

    /**
     * Binds a buffer to slot 3; both branches pass v through, so a null argument binds null,
     * detaching the script's pointer for this slot, and the cached field becomes null too.
     */
    public void setInputAllocation(Allocation v) {
        mExportVar_inputAllocation = v;
        if (v == null) bindAllocation(null, mExportVarIdx_inputAllocation);
        else bindAllocation(v, mExportVarIdx_inputAllocation);
    }

    /**
     * offset, scale and mode fill slots 4 to 6 with 32-bit ints; the Java copy is written only
     * after setVar returns, so if setVar throws, the cached value keeps its old contents.
     */
    public synchronized void setOffset(int v) {
        setVar(mExportVarIdx_offset, v);
        mExportVar_offset = v;
    }

    public synchronized void setScale(int v) {
        setVar(mExportVarIdx_scale, v);
        mExportVar_scale = v;
    }

    public synchronized void setMode(int v) {
        setVar(mExportVarIdx_mode, v);
        mExportVar_mode = v;
    }

    /**
     * alpha is the only float global (slot 7) and goes through the float overload of setVar, which
     * sends four bytes.
     */
    public synchronized void setAlpha(float v) {
        setVar(mExportVarIdx_alpha, v);
        mExportVar_alpha = v;
    }

    /**
     * lowPass through smoothed bind slots 8 to 13 in order; each binder follows the same pattern
     * as setInputAllocation, so passing null detaches that buffer from the script.
     */
    public void setLowPass(Allocation v) {
        mExportVar_lowPass = v;
        if (v == null) bindAllocation(null, mExportVarIdx_lowPass);
        else bindAllocation(v, mExportVarIdx_lowPass);
    }

    public void setNoiseMap(Allocation v) {
        mExportVar_noiseMap = v;
        if (v == null) bindAllocation(null, mExportVarIdx_noiseMap);
        else bindAllocation(v, mExportVarIdx_noiseMap);
    }

    public void setHistogram(Allocation v) {
        mExportVar_histogram = v;
        if (v == null) bindAllocation(null, mExportVarIdx_histogram);
        else bindAllocation(v, mExportVarIdx_histogram);
    }

    public void setLookupTable(Allocation v) {
        mExportVar_lookupTable = v;
        if (v == null) bindAllocation(null, mExportVarIdx_lookupTable);
        else bindAllocation(v, mExportVarIdx_lookupTable);
    }

    public void setEdgeMap(Allocation v) {
        mExportVar_edgeMap = v;
        if (v == null) bindAllocation(null, mExportVarIdx_edgeMap);
        else bindAllocation(v, mExportVarIdx_edgeMap);
    }

    public void setSmoothed(Allocation v) {
        mExportVar_smoothed = v;
        if (v == null) bindAllocation(null, mExportVarIdx_smoothed);
        else bindAllocation(v, mExportVarIdx_smoothed);
    }

    /**
     * Temp buffers A to F take slots 14 to 19, G to M take 23 to 29, N to Q take 32 to 35, and R
     * and S take 37 and 38; because of the jumps, these numbers cannot be computed from the
     * letter.
     */
    public void setTempA(Allocation v) {
        mExportVar_tempA = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempA);
        else bindAllocation(v, mExportVarIdx_tempA);
    }

    public void setTempB(Allocation v) {
        mExportVar_tempB = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempB);
        else bindAllocation(v, mExportVarIdx_tempB);
    }

    public void setTempC(Allocation v) {
        mExportVar_tempC = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempC);
        else bindAllocation(v, mExportVarIdx_tempC);
    }

    public void setTempD(Allocation v) {
        mExportVar_tempD = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempD);
        else bindAllocation(v, mExportVarIdx_tempD);
    }

    public void setTempE(Allocation v) {
        mExportVar_tempE = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempE);
        else bindAllocation(v, mExportVarIdx_tempE);
    }

    public void setTempF(Allocation v) {
        mExportVar_tempF = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempF);
        else bindAllocation(v, mExportVarIdx_tempF);
    }

    /**
     * tempG starts the second run at 23, skipping 20 to 22, which no member of this class
     * addresses.
     */
    public void setTempG(Allocation v) {
        mExportVar_tempG = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempG);
        else bindAllocation(v, mExportVarIdx_tempG);
    }

    public void setTempH(Allocation v) {
        mExportVar_tempH = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempH);
        else bindAllocation(v, mExportVarIdx_tempH);
    }

    public void setTempI(Allocation v) {
        mExportVar_tempI = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempI);
        else bindAllocation(v, mExportVarIdx_tempI);
    }

    public void setTempJ(Allocation v) {
        mExportVar_tempJ = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempJ);
        else bindAllocation(v, mExportVarIdx_tempJ);
    }

    public void setTempK(Allocation v) {
        mExportVar_tempK = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempK);
        else bindAllocation(v, mExportVarIdx_tempK);
    }

    public void setTempL(Allocation v) {
        mExportVar_tempL = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempL);
        else bindAllocation(v, mExportVarIdx_tempL);
    }

    public void setTempM(Allocation v) {
        mExportVar_tempM = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempM);
        else bindAllocation(v, mExportVarIdx_tempM);
    }

    /**
     * tempN resumes at 32 after tempM's 29, skipping 30 and 31.
     */
    public void setTempN(Allocation v) {
        mExportVar_tempN = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempN);
        else bindAllocation(v, mExportVarIdx_tempN);
    }

    public void setTempO(Allocation v) {
        mExportVar_tempO = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempO);
        else bindAllocation(v, mExportVarIdx_tempO);
    }

    public void setTempP(Allocation v) {
        mExportVar_tempP = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempP);
        else bindAllocation(v, mExportVarIdx_tempP);
    }

    public void setTempQ(Allocation v) {
        mExportVar_tempQ = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempQ);
        else bindAllocation(v, mExportVarIdx_tempQ);
    }

    /**
     * tempR takes 37, after slot 36, which no setter here uses.
     */
    public void setTempR(Allocation v) {
        mExportVar_tempR = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempR);
        else bindAllocation(v, mExportVarIdx_tempR);
    }

    public void setTempS(Allocation v) {
        mExportVar_tempS = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tempS);
        else bindAllocation(v, mExportVarIdx_tempS);
    }

    /**
     * decayRate and floorLevel are doubles in slots 39 and 40; the double overload of setVar sends
     * eight bytes, so the script globals must be 64-bit floats to read them correctly.
     */
    public synchronized void setDecayRate(double v) {
        setVar(mExportVarIdx_decayRate, v);
        mExportVar_decayRate = v;
    }

    public synchronized void setFloorLevel(double v) {
        setVar(mExportVarIdx_floorLevel, v);
        mExportVar_floorLevel = v;
    }

    /**
     * outputMap binds slot 41, which falls between the double scalars and levelCount.
     */
    public void setOutputMap(Allocation v) {
        mExportVar_outputMap = v;
        if (v == null) bindAllocation(null, mExportVarIdx_outputMap);
        else bindAllocation(v, mExportVarIdx_outputMap);
    }

    /**
     * levelCount at slot 42 is the highest slot any member of this class writes.
     */
    public synchronized void setLevelCount(int v) {
        setVar(mExportVarIdx_levelCount, v);
        mExportVar_levelCount = v;
    }

    /**
     * A null LaunchOptions means no sub-range, so the kernel runs over every cell of ain.
     */
    public void forEachByteToInt(Allocation ain, Allocation aout) {
        forEachByteToInt(ain, aout, null);
    }

    /**
     * Runs kernel 1, which reads unsigned bytes and writes 32-bit ints cell for cell; if the
     * element kinds or the full shapes do not match, an RSRuntimeException is thrown before
     * anything is launched.
     */
    public void forEachByteToInt(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // isCompatible compares the data type and vector size, so a single-component U8 allocation
        // passes but a multi-component byte allocation does not.
        if (!ain.getType().getElement().isCompatible(byteElement)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Shapes must agree exactly. For example, a 640x480 input with a 640x480 output passes,
        // while a 640x480 input with a 320x240 output fails on getCount and getX alike; face and
        // mipmap flags must also match.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The kernel index 1 goes to forEach with null user data; the launchers here use kernel
        // numbers 1 to 6 and 8 to 13, with none for 7.
        forEach(1, ain, aout, null, sc);
    }

    public void forEachIntToByte(Allocation ain, Allocation aout) {
        forEachIntToByte(ain, aout, null);
    }

    /**
     * The reverse of forEachByteToInt: kernel 2 reads I32 cells and writes U8 cells, with the
     * element checks swapped to match.
     */
    public void forEachIntToByte(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(byteElement)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(2, ain, aout, null, sc);
    }

    public void forEachIntPass3(Allocation ain, Allocation aout) {
        forEachIntPass3(ain, aout, null);
    }

    /**
     * Kernel 3 takes I32 on both sides, so input and output are checked against the same element.
     */
    public void forEachIntPass3(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The element checks run before the shape checks, so a wrong type is reported even when
        // the sizes also differ.
        forEach(3, ain, aout, null, sc);
    }

    public void forEachIntPass4(Allocation ain, Allocation aout) {
        forEachIntPass4(ain, aout, null);
    }

    /**
     * Kernel 4; like every int-to-int launcher, it differs from pass 3 only in the kernel number
     * handed to forEach.
     */
    public void forEachIntPass4(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(4, ain, aout, null, sc);
    }

    public void forEachIntPass5(Allocation ain, Allocation aout) {
        forEachIntPass5(ain, aout, null);
    }

    public void forEachIntPass5(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(5, ain, aout, null, sc);
    }

    public void forEachIntPass6(Allocation ain, Allocation aout) {
        forEachIntPass6(ain, aout, null);
    }

    public void forEachIntPass6(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Kernel 6 is the last before the numbering jump; the next launcher, forEachIntPass8, uses
        // kernel 8.
        forEach(6, ain, aout, null, sc);
    }

    public void forEachIntPass8(Allocation ain, Allocation aout) {
        forEachIntPass8(ain, aout, null);
    }

    /**
     * The method names track the kernel numbers, and there is no forEachIntPass7.
     */
    public void forEachIntPass8(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(8, ain, aout, null, sc);
    }

    public void forEachIntPass9(Allocation ain, Allocation aout) {
        forEachIntPass9(ain, aout, null);
    }

    /**
     * When sc is given, only the cells in its range are processed, but the shape checks above
     * still compare the whole allocations.
     */
    public void forEachIntPass9(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(9, ain, aout, null, sc);
    }

    public void forEachIntPass10(Allocation ain, Allocation aout) {
        forEachIntPass10(ain, aout, null);
    }

    public void forEachIntPass10(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(10, ain, aout, null, sc);
    }

    public void forEachIntPass11(Allocation ain, Allocation aout) {
        forEachIntPass11(ain, aout, null);
    }

    /**
     * Kernels 11 to 13 share the I32-to-I32 checks, so an output allocation from one pass meets
     * the checks for the next pass's input.
     */
    public void forEachIntPass11(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(11, ain, aout, null, sc);
    }

    public void forEachIntPass12(Allocation ain, Allocation aout) {
        forEachIntPass12(ain, aout, null);
    }

    public void forEachIntPass12(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(12, ain, aout, null, sc);
    }

    public void forEachIntPass13(Allocation ain, Allocation aout) {
        forEachIntPass13(ain, aout, null);
    }

    public void forEachIntPass13(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        if (!aout.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(13, ain, aout, null, sc);
    }


    /**
     * Function slots 0 to 5 belong to runReset through runFinalize, and runFlush uses 8; invoke
     * here passes no argument buffer, so these script functions take no parameters from Java.
     */
    private final static int mExportFuncIdx_RS_RUNRESET = 0;
    public void runReset() {
        invoke(mExportFuncIdx_RS_RUNRESET);
    }

    private final static int mExportFuncIdx_RS_RUNHISTOGRAM = 1;
    /**
     * Calls on one RenderScript context execute in the order they are made, so a forEach launched
     * after this call runs after this function.
     */
    public void runHistogram() {
        invoke(mExportFuncIdx_RS_RUNHISTOGRAM);
    }

    private final static int mExportFuncIdx_RS_RUNFILTER = 2;
    public void runFilter() {
        invoke(mExportFuncIdx_RS_RUNFILTER);
    }

    private final static int mExportFuncIdx_RS_RUNNORMALIZE = 3;
    public void runNormalize() {
        invoke(mExportFuncIdx_RS_RUNNORMALIZE);
    }

    private final static int mExportFuncIdx_RS_RUNSMOOTH = 4;
    public void runSmooth() {
        invoke(mExportFuncIdx_RS_RUNSMOOTH);
    }

    private final static int mExportFuncIdx_RS_RUNFINALIZE = 5;
    public void runFinalize() {
        invoke(mExportFuncIdx_RS_RUNFINALIZE);
    }

    /**
     * runFlush uses function slot 8, skipping 6 and 7, which no method here invokes.
     */
    private final static int mExportFuncIdx_RS_RUNFLUSH = 8;
    public void runFlush() {
        invoke(mExportFuncIdx_RS_RUNFLUSH);
    }

}
