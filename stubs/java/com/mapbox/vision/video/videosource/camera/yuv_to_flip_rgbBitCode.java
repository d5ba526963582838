// Stand-in for the RenderScript compiler's output for src/main/rs/yuv_to_flip_rgb.rs: no
// RenderScript compiler is served here, so there is no bitcode, and these arrays are empty.
package com.mapbox.vision.video.videosource.camera;

public class yuv_to_flip_rgbBitCode {

  public static byte[] getBitCode32() {
    return new byte[0];
  }

  public static byte[] getBitCode64() {
    return new byte[0];
  }
}
