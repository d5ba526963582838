/*
 * Java binding for a RenderScript script that converts a frame into four-byte pixels and flips it.
 * The constructor loads the script's 32- and 64-bit bitcode under one resource name. Each setter
 * writes a script global by its export index and keeps a Java-side copy, which the matching getter
 * returns. The kernel launch passes no input allocation, so what it sees of the image and its size
 * comes from these globals as set before the launch.
 */
package com.mapbox.vision.video.videosource.camera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuv_to_flip_rgb extends ScriptC {
  private static final String __rs_resource_name = "yuv_to_flip_rgb";
  // Constructor
  public  ScriptC_yuv_to_flip_rgb(RenderScript rs) {
    // The runtime picks the 32- or 64-bit bitcode to match the device.
    super(rs,
          __rs_resource_name,
          yuv_to_flip_rgbBitCode.getBitCode32(),
          yuv_to_flip_rgbBitCode.getBitCode64());
    // Element objects belong to this RenderScript context, so they are created here rather than
    // shared statically.
    __ALLOCATION = Element.ALLOCATION(rs);
    __I32 = Element.I32(rs);
    __U8_4 = Element.U8_4(rs);
  }

  private Element __ALLOCATION;
  private Element __I32;
  private Element __U8_4;
  private FieldPacker __rs_fp_ALLOCATION;
  private FieldPacker __rs_fp_I32;
  private final static int mExportVarIdx_inImage = 0;
  private Allocation mExportVar_inImage;
  public synchronized void set_inImage(Allocation v) {
    setVar(mExportVarIdx_inImage, v);
    // The cached copy lets the getter answer without reading back from the script.
    mExportVar_inImage = v;
  }

  public Allocation get_inImage() {
    return mExportVar_inImage;
  }

  public Script.FieldID getFieldID_inImage() {
    return createFieldID(mExportVarIdx_inImage, null);
  }

  private final static int mExportVarIdx_inWidth = 1;
  private int mExportVar_inWidth;
  public synchronized void set_inWidth(int v) {
    setVar(mExportVarIdx_inWidth, v);
    mExportVar_inWidth = v;
  }

  public int get_inWidth() {
    return mExportVar_inWidth;
  }

  public Script.FieldID getFieldID_inWidth() {
    return createFieldID(mExportVarIdx_inWidth, null);
  }

  private final static int mExportVarIdx_inHeight = 2;
  private int mExportVar_inHeight;
  public synchronized void set_inHeight(int v) {
    setVar(mExportVarIdx_inHeight, v);
    mExportVar_inHeight = v;
  }

  public int get_inHeight() {
    return mExportVar_inHeight;
  }

  public Script.FieldID getFieldID_inHeight() {
    return createFieldID(mExportVarIdx_inHeight, null);
  }

  private final static int mExportForEachIdx_convert_with_flip_both = 1;
  public Script.KernelID getKernelID_convert_with_flip_both() {
    return createKernelID(mExportForEachIdx_convert_with_flip_both, 58, null, null);
  }

  public void forEach_convert_with_flip_both(Allocation aout) {
    // Null launch options run the kernel over the whole output allocation.
    forEach_convert_with_flip_both(aout, null);
  }

  public void forEach_convert_with_flip_both(Allocation aout, Script.LaunchOptions sc) {
    // check aout
    if (!aout.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    // The null FieldPacker means no extra user data goes to the kernel.
    forEach(mExportForEachIdx_convert_with_flip_both, (Allocation) null, aout, (FieldPacker) null, sc);
  }

}
