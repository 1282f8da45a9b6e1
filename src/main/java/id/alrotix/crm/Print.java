/*
 * Builds receipt text and sends it, with logos and QR images, to a Bluetooth printer as raw
 * printer control bytes. The contentHeader and contentFooter variants read the stored receipt
 * settings through Global's shared preferences and turn the non-blank lines into text.
 * contentReceipt lays out fixed-width item, cost and total lines with the padding helpers. The
 * printBluetooth methods each start a new thread that writes to the socket's output stream,
 * turning images into a row-major bit set with getBitsImageData and then streaming them in 24-dot
 * bands. On an IOException, each hands the activity to MainActivity.initBluetoothDevice.
 */
package id.alrotix.crm;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import api.Item;
import api.Receipt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so there is no per-instance state; the tables and settings below are
 * shared by every caller.
 */
public class Print {

    /**
     * Width of the right-hand amount column in contentReceipt; the description column on the same
     * line gets _width - moneyDigit characters, e.g. 31 - 10 = 21.
     */
    private static int moneyDigit = 10;
    public static int paper58 = 31;
    public static int paper70 = 40;
    public static int paper80 = 47;

    private static final byte[] INITIALIZE_PRINTER = new byte[]{0x1b, 0x40};
    private static final byte[] CUT_PAPER = new byte[]{0x1d, 'V', 'A', 0x10};
    private static final byte[] OPEN_CD = new byte[]{0x1b, 0x70, 0x00, 0x3c, 0x78};
    /**
     * Written after each 24-dot image band so the printer outputs that band before the next one is
     * sent.
     */
    private static byte[] PRINT_AND_FEED = new byte[]{0x1B, 0x4A, 0x00};
    /**
     * Sent at the start of every image band, followed by the column count as two bytes, low byte
     * first, then three bytes per column as the band loops write them.
     */
    private static byte[] SELECT_BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A, 0x21};
    private static final byte[] ESC_ALIGN_LEFT = new byte[]{0x1b, 'a', 0x00};
    private static final byte[] ESC_ALIGN_CENTER = new byte[]{0x1b, 'a', 0x01};

    private static final byte[] ALIGN_LEFT = new byte[]{0x1b, 'a', 0x00};
    private static final byte[] ALIGN_CENTER = new byte[]{0x1b, 'a', 0x01};
    private static final byte[] CC = new byte[]{0x1B, 0x21, 0x00};  // 0- normal size text

    private static final byte[] BB = new byte[]{0x1B, 0x21, 0x08};  // 1- only bold text
    private static final byte[] BB2 = new byte[]{0x1B, 0x21, 0x20}; // 2- bold with medium text
    private static final byte[] BB3 = new byte[]{0x1B, 0x21, 0x10}; // 3- bold with large text


    /**
     * Returns one bit per pixel in row-major order, at index y * width + x, set for dark pixels.
     * The passed bitmap is modified in place, so it must be mutable.
     */
    private static BitSet getBitsImageData(Bitmap image) {
        BitSet dots = new BitSet();
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int color;

                color = image.getPixel(x, y);
                // A pixel whose ARGB value is 0 (fully transparent black) is written back as white
                // in the bitmap itself, not just in the local copy of the colour.
                if (color == 0)
                    image.setPixel(x, y, Color.WHITE);

                color = image.getPixel(x, y);
                // transparent pixels count as white
                if (color == 0)
                    color = Color.WHITE;

                // A pixel stays off only when red, green and blue each exceed 160; pure gray
                // 160,160,160 fails the strict test and prints as a dot.
                if(((color >> 16) & 0xFF) > 160 && ((color >> 8) & 0xFF) > 160 && ((color >> 0) & 0xFF) > 160){
                    // off
                }else{
                    // count advances once per pixel across each row in turn, so for a 255-wide
                    // image the pixel at x=3, y=2 lands at bit 2*255+3 = 513.
                    dots.set(count);
                    // on
                }
                count++;
            }
        }

        return dots;
    }

    /**
     * Calls BluetoothDevice.createBond through reflection; any lookup failure or exception thrown
     * by the call propagates to the caller, the latter wrapped in an InvocationTargetException.
     */
    public static void createBond(BluetoothDevice btDevice)
            throws Exception
    {
        Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = class1.getMethod("createBond");
        createBondMethod.invoke(btDevice);
    }

    /**
     * Prepends padCharacter until the total reaches length; a string already at or over length
     * comes back unchanged, never truncated.
     */
    private static String leftPad(String originalString, int length, char padCharacter) {
        StringBuilder builder = new StringBuilder();
        while ((builder.length() + originalString.length()) < length) {
            builder.append(padCharacter);
        }
        builder.append(originalString);
        return builder.toString();
    }

    /**
     * Appends padCharacter up to length; longer input is returned as is, so callers' columns only
     * line up when values fit.
     */
    private static String rightPad(String originalString, int length, char padCharacter) {
        StringBuilder builder = new StringBuilder(originalString);
        while (builder.length() < length) {
            builder.append(padCharacter);
        }
        return builder.toString();
    }

    /**
     * Centers the text, with any odd leftover space going to the right. Example: "ABC" in 10 gives
     * limit (10-3)/2+3 = 6, so "   ABC" is right-padded to "   ABC    ". When text is longer than
     * length, it is returned unchanged.
     */
    public static String bothPad(String originalString, int length, char padCharacter) {
        int limit = (length - originalString.length()) / 2 + originalString.length();
        return rightPad(leftPad(originalString, limit, padCharacter), length, padCharacter);
    }

    /**
     * Returns the five receipt header lines, skipping blank ones, each ending in a newline and
     * followed by two extra newlines. Centering is left to the printer's alignment command.
     */
    public static String contentHeader() {
        String content = "";
        try{
            // If the stored receipt is missing, the default "" is not valid JSON, so the
            // JSONException is caught and only the final newline is returned.
            Receipt r = new Receipt(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.RECEIPT, "")));
            String header1 = r.header1;
            String header2 = r.header2;
            String header3 = r.header3;
            String header4 = r.header4;
            String header5 = r.header5;

            if(!header1.equals("")){
                content += header1 + "\n";
            }

            if(!header2.equals("")){
                content += header2 + "\n";
            }

            if(!header3.equals("")){
                content += header3 + "\n";
            }

            if(!header4.equals("")){
                content += header4 + "\n";
            }

            if(!header5.equals("")){
                content += header5 + "\n";
            }

            // Together with the newline after the try block, a successful read ends with two
            // blank-line breaks.
            content += "\n";
        }catch (JSONException e) {
            e.printStackTrace();
        }
        content += "\n";
        return content;
    }

    /**
     * Same header lines as the no-argument version, but each one is centered with spaces to _width
     * and only one trailing newline is added; a JSON failure yields "".
     */
    public static String contentHeader(int _width) {
        String content = "";
        try{
            Receipt r = new Receipt(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.RECEIPT, "")));
            String header1 = r.header1;
            String header2 = r.header2;
            String header3 = r.header3;
            String header4 = r.header4;
            String header5 = r.header5;

            if(!header1.equals("")){
                content += bothPad(header1, _width, ' ') + "\n";
            }

            if(!header2.equals("")){
                content += bothPad(header2, _width, ' ') + "\n";
            }

            if(!header3.equals("")){
                content += bothPad(header3, _width, ' ') + "\n";
            }

            if(!header4.equals("")){
                content += bothPad(header4, _width, ' ') + "\n";
            }

            if(!header5.equals("")){
                content += bothPad(header5, _width, ' ') + "\n";
            }

            content += "\n";
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Footer counterpart of contentHeader(): the non-blank footer lines, then two newlines, or
     * just "\n" if the stored receipt cannot be parsed.
     */
    public static String contentFooter(Context ctx) {
        String content = "";
        try{
            Receipt r = new Receipt(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.RECEIPT, "")));
            String footer1 = r.footer1;
            String footer2 = r.footer2;
            String footer3 = r.footer3;
            String footer4 = r.footer4;
            String footer5 = r.footer5;

            if(!footer1.equals("")){
                content += footer1 + "\n";
            }

            if(!footer2.equals("")){
                content += footer2 + "\n";
            }

            if(!footer3.equals("")){
                content += footer3 + "\n";
            }

            if(!footer4.equals("")){
                content += footer4 + "\n";
            }

            if(!footer5.equals("")){
                content += footer5 + "\n";
            }

            content += "\n";
        }catch (JSONException e) {
            e.printStackTrace();
        }
        content += "\n";
        return content;
    }

    /**
     * Centers each non-blank footer line to _width with one trailing newline; returns "" when the
     * stored receipt is not valid JSON.
     */
    public static String contentFooter(int _width) {
        String content = "";
        try{
            Receipt r = new Receipt(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.RECEIPT, "")));
            String footer1 = r.footer1;
            String footer2 = r.footer2;
            String footer3 = r.footer3;
            String footer4 = r.footer4;
            String footer5 = r.footer5;

            if(!footer1.equals("")){
                content += bothPad(footer1, _width, ' ') + "\n";
            }

            if(!footer2.equals("")){
                content += bothPad(footer2, _width, ' ') + "\n";
            }

            if(!footer3.equals("")){
                content += bothPad(footer3, _width, ' ') + "\n";
            }

            if(!footer4.equals("")){
                content += bothPad(footer4, _width, ' ') + "\n";
            }

            if(!footer5.equals("")){
                content += bothPad(footer5, _width, ' ') + "\n";
            }

            content += "\n";
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * The _cart, _cost, _promo, _paymentValue and item price and discount values must be numeric
     * strings, since parse failures are not caught. The total is recomputed from the cart, not taken from the
     * caller.
     */
    public static String contentReceipt(Context ctx, Boolean whatsapp, int _width, String _offlineCode, String _date, String _customer, ArrayList<Item> _cart, String _payment, String _paymentValue, String _cost, String _promo) {
        String customer = ctx.getString(R.string.customer);
        StringBuilder content = new StringBuilder();
        // Every header line is right-padded to the full _width so each printed line has the same
        // length.
        content.append(rightPad("Kode struk : " + _offlineCode.toUpperCase(), _width, ' '));
        content.append("\n");
        content.append(rightPad("Tanggal    : " + Global.formatDate(_date, Global.DATETIME_DATABASE, Global.DATETIME_PRINT), _width, ' '));
        content.append("\n");
        // The localized customer label is padded to 10 characters so its colon sits at index 11,
        // the same column as in "Kode struk :" and "Tanggal    :".
        content.append(rightPad(rightPad(customer, 10, ' ') + " : " + _customer, _width, ' '));
        content.append("\n");
        // The WhatsApp variant draws separators with underscores, others with dashes; bothPad of a
        // single pad character yields a full line of _width copies.
        if(whatsapp){
            content.append(bothPad("_", _width, '_'));
            content.append("\n");
        }else{
            content.append(bothPad("-", _width, '-'));
            content.append("\n");
        }
        // Running total built only from the cart lines and the delivery cost; later steps subtract
        // the promo and compute the change from it.
        double totalCalculate = 0;

        for (Item i : _cart) {
            // Each unit is sold at its price less its item discount.
            double price = Double.parseDouble(i.price) - Double.parseDouble(i.discount);
            // Example: price 15000, discount 2000, quantity 2 gives a unit price of 13000 and a
            // subtotal of 26000.
            Double subtotal = i._orderQty * price;
            totalCalculate += subtotal;
            String itemDessLine = i._orderQty + " x " + i.name;
            String itemOrderQtyStr = i._orderQty + " x ";
            int cl = 1;
            int dl = itemDessLine.length();

            // wrap long item descriptions; the subtotal goes on the first line only
            while (dl > _width - moneyDigit) {
                String lineX = "";
                if (cl == 1) {
                    lineX = itemDessLine.substring(0, _width - moneyDigit);
                    itemDessLine = itemDessLine.substring(_width - moneyDigit);
                    content.append(rightPad(lineX, _width - moneyDigit, ' '));
                    content.append(leftPad(Global.delimeter(String.valueOf(subtotal)), moneyDigit, ' '));
                    content.append(" \n");
                } else {
                    // Continuation lines are indented by the length of the "qty x " prefix, so
                    // they take that many fewer description characters than the first line.
                    lineX = itemDessLine.substring(0, (_width - moneyDigit) - itemOrderQtyStr.length());
                    itemDessLine = itemDessLine.substring((_width - moneyDigit) - itemOrderQtyStr.length());
                    content.append(rightPad(rightPad(" ", itemOrderQtyStr.length(), ' ') + lineX, _width - moneyDigit, ' '));
                    content.append("\n");
                }
                cl++;
                dl = itemDessLine.length();
            }

            // cl still 1 means the whole description fit, so it shares its line with the subtotal;
            // otherwise the leftover text goes on an indented line without an amount.
            if (cl == 1) {
                content.append(rightPad(itemDessLine, _width - moneyDigit, ' '));
                content.append(leftPad(Global.delimeter(String.valueOf(subtotal)), moneyDigit, ' '));
                content.append(" \n");
            } else {
                content.append(rightPad(rightPad(" ", itemOrderQtyStr.length(), ' ') + itemDessLine, _width - moneyDigit, ' '));
                content.append("\n");
            }

            // Item notes go on their own line, prefixed with "*"; note must be non-null because
            // equals is called on it.
            if (!i.note.equals("")) {
                content.append(rightPad(rightPad("*" + i.note, _width, ' '), _width, ' '));
                content.append("\n");
            }

            // Shows the discounted unit price used for the subtotal, not the list price.
            String itemPriceStr = "(@ " + Global.delimeter(String.valueOf(price)) + ")";
            content.append(rightPad(rightPad(itemPriceStr, _width, ' '), _width, ' '));
            content.append("\n");
        }

        // ONG KIR
        double cost = Double.parseDouble(_cost);
        // Delivery cost is printed and added only when positive; a zero or negative value adds
        // nothing to the total.
        if(cost > 0){
            totalCalculate += cost;
            content.append(rightPad("Ongkir", _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(_cost), moneyDigit, ' '));
            content.append(" \n");
        }

        if(whatsapp){
            content.append(bothPad("_", _width, '_'));
            content.append("\n");
        }else{
            content.append(bothPad("-", _width, '-'));
            content.append("\n");
        }

        // PRINT COSTS DETAIL
        Log.d("TAG", "contentReceipt: " + _promo);
        // IF PROMO IS 0
        if(Double.parseDouble(_promo) == 0){
            content.append(rightPad("Total", _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(String.valueOf(totalCalculate)), moneyDigit, ' '));
            content.append(" \n");
        }else{
            content.append(rightPad("Subtotal", _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(String.valueOf(totalCalculate)), moneyDigit, ' '));
            content.append(" \n");

            content.append(rightPad("Promo", _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(_promo), moneyDigit, ' '));
            content.append(" \n");

            totalCalculate -= Double.parseDouble(_promo);
            content.append(rightPad("Total", _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(String.valueOf(totalCalculate)), moneyDigit, ' '));
            content.append(" \n");
        }

        // Two full-width lines of spaces separate the totals from the payment line.
        content.append(bothPad(" ", _width, ' '));
        content.append("\n");
        content.append(bothPad(" ", _width, ' '));
        content.append("\n");

        content.append(rightPad(_payment, _width - moneyDigit, ' '));
        content.append(leftPad(Global.delimeter(_paymentValue), moneyDigit, ' '));
        content.append(" \n");

        // Change is based on the recomputed total after the promo. It is printed only when
        // strictly positive, so exact or short payment shows no change line. Example: 60000 paid
        // on 55000 prints 5000.
        Double _change = Double.parseDouble(_paymentValue) - totalCalculate;
        if (_change > 0) {
            content.append(rightPad(ctx.getString(R.string.cart_change), _width - moneyDigit, ' '));
            content.append(leftPad(Global.delimeter(_change.toString()), moneyDigit, ' '));
            content.append(" \n");
        }

        content.append(bothPad(" ", _width, ' '));
        content.append("\n");
        return content.toString();
    }

    /**
     * Runs on a new thread, so the call returns before any bytes are sent. It writes the launcher
     * icon (scaled and encoded by Utils.decodeBitmap), a centered test title, then the same
     * trailing command bytes as printBluetooth.
     */
    public static void printBluetoothTest(final Activity _activity , final Context _context, final BluetoothSocket _bluetoothSocket) {
        Thread t = new Thread() {
            public void run() {
                try {
                    OutputStream os = _bluetoothSocket.getOutputStream();
                    os.write(ALIGN_CENTER);
                    Bitmap icon = BitmapFactory.decodeResource(_context.getResources(),R.mipmap.ic_launcher);

                    if (icon != null) {

                        // The longer side becomes 255 and the other keeps the aspect ratio.
                        // Example: a 200x100 icon gives 255 by (int)(100/200*255) = 127.
                        int mWidth = 255;
                        int mHight = 255;

                        if (icon.getHeight() >= icon.getWidth()) {
                            mWidth = (int) ((double) icon.getWidth() / (double) icon.getHeight() * mWidth);
                        } else {
                            mHight = (int) ((double) icon.getHeight() / (double) icon.getWidth() * mHight);
                        }

                        Bitmap icon0 = Bitmap.createScaledBitmap(
                                icon,
                                mWidth,
                                mHight,
                                false
                        );

                        os.write(Utils.decodeBitmap(icon0));
                        os.write("\n".getBytes());
                        os.write("\n".getBytes());
                    }

                    os.write(CC);
                    os.write("ALROTIX TEST PRINT\n".getBytes());
                    os.write(Print.ALIGN_LEFT);
                    os.write("\n\n".getBytes());

                    os.write(Global.intToByteArray(0x1d));
                    os.write(Global.intToByteArray(0x68));
                    os.write(Global.intToByteArray(0xA2));
                    os.write(Global.intToByteArray(0x1d));
                    os.write(Global.intToByteArray(0x77));
                    os.write(Global.intToByteArray(0x02));

                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure is only logged and handed to
                    // MainActivity.initBluetoothDevice; the caller receives no result.
                    MainActivity.initBluetoothDevice(_activity);
                }
            }
        };
        t.start();
    }

    /**
     * Prints a heading, the QR bitmap and _text on a new thread. When _qr is null, only the center
     * alignment is written and _text is not printed.
     */
    public static void printBluetoothQR(final Activity _activity , final Context _context, final BluetoothSocket _bluetoothSocket, final Bitmap _qr, final String _text) {
        Thread t = new Thread() {
            public void run() {
                try {
                    OutputStream os = _bluetoothSocket.getOutputStream();
                    PrintWriter writer = new PrintWriter(os);

                    writer.flush();
                    os.write(ALIGN_CENTER);

                    if (_qr != null) {
                        // The QR is stretched to a fixed 410x410 regardless of its own size.
                        // Nearest-neighbour scaling, with no filtering, keeps module edges hard.
                        Bitmap icon0 = Bitmap.createScaledBitmap(
                                _qr,
                                410,
                                410,
                                false
                        );

                        os.write(ALIGN_CENTER);

                        BitSet images = getBitsImageData(icon0);

                        os.write(CC);
                        os.write(("Scan Menu Digital").getBytes());
                        os.write("\n".getBytes());
                        os.write(("Melalui QR Dibawah Ini").getBytes());
                        os.write("\n".getBytes());

                        //Print Final Image
                        int offset = 0;
                        // Sends the image in bands of 24 rows. For height 410, offsets 0 to 408
                        // give 18 bands, and the last band covers rows 408 to 431.
                        while (offset < icon0.getHeight()) {

                            os.write(SELECT_BIT_IMAGE_MODE);
                            // Column count as low byte then high byte: 410 becomes 0x9A, 0x01.
                            os.write(new byte[]{(byte) (icon0.getWidth() & 0xFF), (byte) (icon0.getWidth() >> 8 & 0xFF)});

                            for (int x = 0; x < icon0.getWidth(); ++x) {
                                for (int k = 0; k < 3; ++k) {

                                    byte slice = 0;
                                    for (int b = 0; b < 8; ++b) {
                                        // Because offset is a multiple of 24, this equals offset +
                                        // 8*k + b. The three bytes per column cover the band's 24
                                        // rows from top to bottom.
                                        int y = (((offset / 8) + k) * 8) + b;
                                        int i = (y * icon0.getWidth()) + x;
                                        boolean v = false;
                                        // BitSet.length() is one past the highest set bit, so
                                        // pixels after the last dark one, including rows below the
                                        // image in the final band, are sent as off.
                                        if (i < images.length()) {
                                            v = images.get(i);
                                        }
                                        // The top row of each 8-row slice goes into the most
                                        // significant bit.
                                        slice |= (byte) ((v ? 1 : 0) << (7 - b));
                                    }
                                    os.write(slice);
                                }
                            }
                            offset += 24;
                            os.write(PRINT_AND_FEED);
                        }
                        os.write(CC);
                        os.write(("atau buka link dibawah ini :\n").getBytes());
                        os.write(BB);
                        os.write((_text + "\n").getBytes());
                        os.write("\n".getBytes());
                        os.write("\n".getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MainActivity.initBluetoothDevice(_activity);
                }
            }
        };
        t.start();
    }

    /**
     * Prints one receipt on a new thread in this order: optional logo from MainActivity.icon,
     * optional stored header, _content, optional stored footer, _footerPlus, two newlines,
     * trailing command bytes, and optionally the drawer command.
     */
    public static void printBluetooth(final Activity _activity , final BluetoothSocket _bluetoothSocket, final String _content, final Boolean _useHeader, final Boolean _useFooter, final Boolean _useImage, final String _footerPlus, final Boolean _openCD) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Log.d("runnn", "run: " + _content);
                    // A null socket makes the whole job a silent no-op.
                    if (_bluetoothSocket != null) {
                        OutputStream os = _bluetoothSocket.getOutputStream();
                        if (_useImage) {
                            Bitmap icon = MainActivity.icon;
                            if (icon != null) {

                                int mWidth = 255;
                                int mHight = 255;
                                // Same aspect-preserving fit into 255x255 as the test print: a
                                // 100x300 logo becomes 85x255.
                                if (icon.getHeight() >= icon.getWidth()) {
                                    mWidth = (int) ((double) icon.getWidth() / (double) icon.getHeight() * mWidth);
                                } else {
                                    mHight = (int) ((double) icon.getHeight() / (double) icon.getWidth() * mHight);
                                }

                                Bitmap icon0 = Bitmap.createScaledBitmap(
                                        icon,
                                        mWidth,
                                        mHight,
                                        false
                                );

                                os.write(ESC_ALIGN_CENTER);

                                BitSet images = getBitsImageData(icon0);

                                //Print Final Image
                                int offset = 0;
                                while (offset < icon0.getHeight()) {

                                    os.write(SELECT_BIT_IMAGE_MODE);
                                    os.write(new byte[]{(byte) (icon0.getWidth() & 0xFF), (byte) (icon0.getWidth() >> 8 & 0xFF)});

                                    for (int x = 0; x < icon0.getWidth(); ++x) {
                                        for (int k = 0; k < 3; ++k) {

                                            byte slice = 0;
                                            for (int b = 0; b < 8; ++b) {
                                                int y = (((offset / 8) + k) * 8) + b;
                                                int i = (y * icon0.getWidth()) + x;
                                                boolean v = false;
                                                if (i < images.length()) {
                                                    v = images.get(i);
                                                }
                                                slice |= (byte) ((v ? 1 : 0) << (7 - b));
                                            }
                                            os.write(slice);
                                        }
                                    }
                                    offset += 24;
                                    os.write(PRINT_AND_FEED);
                                }

                                os.write("\n".getBytes());
                            }

                            os.write(ESC_ALIGN_LEFT);
                        }

                        // PRINT HEADER
                        if (_useHeader) {
                            // The header is centered by the printer's alignment command and left
                            // alignment is restored afterwards so _content starts left-aligned.
                            os.write(ESC_ALIGN_CENTER);
                            os.write(CC);
                            os.write(contentHeader().getBytes());
                            os.write(Print.ESC_ALIGN_LEFT);
                        }

                        // PRINT CONTENT
                        os.write(CC);
                        // Text goes out via String.getBytes with the platform default charset, so
                        // characters outside it may not print as expected.
                        os.write(_content.getBytes());


                        // PRINT FOOTER
                        if(_useFooter){
                            os.write(ESC_ALIGN_CENTER);
                            os.write(CC);
                            os.write(contentFooter(_activity).getBytes());
                            os.write(Print.ESC_ALIGN_LEFT);

                        }

                        // _footerPlus must be non-null. An empty string skips the block, and any
                        // other text is centered with a newline after it.
                        if(!_footerPlus.equals("")){
                            os.write(ESC_ALIGN_CENTER);
                            os.write(CC);
                            os.write(_footerPlus.getBytes());
                            os.write(Print.ESC_ALIGN_LEFT);
                            os.write("\n".getBytes());
                        }

                        os.write("\n".getBytes());
                        os.write("\n".getBytes());

                        // The same six trailing bytes as the test print, sent through
                        // Global.intToByteArray after the paper feed.
                        os.write(Global.intToByteArray(0x1d));
                        os.write(Global.intToByteArray(0x68));
                        os.write(Global.intToByteArray(0xA2));
                        os.write(Global.intToByteArray(0x1d));
                        os.write(Global.intToByteArray(0x77));
                        os.write(Global.intToByteArray(0x02));

                        // OPEN_CD is sent last, only when _openCD is true.
                        if(_openCD){
                            os.write(OPEN_CD);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MainActivity.initBluetoothDevice(_activity);
                }
            }
        };
        t.start();
    }
}
