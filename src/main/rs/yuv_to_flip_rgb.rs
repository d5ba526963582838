#pragma version(1)
#pragma rs java_package_name(com.mapbox.vision.video.videosource.camera)
#pragma rs_fp_relaxed

// The camera's YUV image and its size.
rs_allocation inImage;
int inWidth;
int inHeight;

// Turns the YUV image into RGBA, flipped on both axes.
uchar4 RS_KERNEL convert_with_flip_both(uint32_t x, uint32_t y) {
    uint32_t sourceX = inWidth - 1 - x;
    uint32_t sourceY = inHeight - 1 - y;
    uchar yValue = rsGetElementAtYuv_uchar_Y(inImage, sourceX, sourceY);
    uchar uValue = rsGetElementAtYuv_uchar_U(inImage, sourceX, sourceY);
    uchar vValue = rsGetElementAtYuv_uchar_V(inImage, sourceX, sourceY);
    return rsYuvToRGBA_uchar4(yValue, uValue, vValue);
}
