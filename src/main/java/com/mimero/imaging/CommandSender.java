package com.mimero.imaging;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

/**
 * Image-sized buffer holding one polar lookup (beam index, range) per output pixel; the
 * ScriptKernels convert kernels fill it and the sample kernels read it.
 */
public class CommandSender {
    private Allocation allocation;

    private CommandSender(Allocation allocation) {
        this.allocation = allocation;
    }

    public static CommandSender create(RenderScript rs, int dimX, int dimY) {
        // This is the only way to build one. Each cell is two floats, 8 bytes, so 540 x 960 pixels
        // take 4,147,200 bytes.
        return new CommandSender(Allocation.createTyped(rs, Type.createXY(rs, ElementFactory.createElement(rs), dimX, dimY)));
    }

    public Allocation getAllocation() {
        return this.allocation;
    }
}
