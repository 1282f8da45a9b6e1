package id.alrotix.crm;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * ESC/POS helpers for the Bluetooth printers.
 */
public class Utils {

    /**
     * Encodes the bitmap as one GS v 0 raster image command: 0x1D 0x76 0x30 0x00, the width in
     * bytes and the height in dots (each low byte first), then the rows top to bottom with eight
     * dots per byte, leftmost dot in the most significant bit. As in Print, a dot is printed unless
     * red, green and blue are all above 160; transparent pixels count as white.
     */
    public static byte[] decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;

        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);

        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                if (Color.alpha(color) == 0) {
                    continue;
                }
                if (Color.red(color) > 160 && Color.green(color) > 160 && Color.blue(color) > 160) {
                    continue;
                }
                data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }
}
