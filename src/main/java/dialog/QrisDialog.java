/*
 * Shows a QR image for a payment or subscription code, waits for the code to be paid and reports a
 * single integer result to the caller. onCreate draws the QR on a timer thread. It then starts a
 * handler loop that checks the status every three seconds, with Qris for type 0 and Subscribe for
 * type 1. A paid status or the close button clears all pending handler work, reports 1 or 3 and
 * dismisses; a failed payment poll also reports 3. Print reports 2 and leaves the dialog open.
 * setDialogResult must be called before show, because every result path calls the listener without
 * a null check.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import api.Qris;
import api.Subscribe;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import id.alrotix.crm.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QrisDialog extends Dialog implements android.view.View.OnClickListener {
    private Activity activity;
    /**
     * Chooses the status check. 0, set by the six-argument constructor, uses Qris.check with the
     * total, and 1 uses Subscribe.check. Any other value polls nothing but keeps rescheduling.
     */
    private Integer type;
    private Boolean canPrint;
    private ImageView ivQrcode;
    /**
     * code is the text drawn into the QR. offlineCode identifies the payment for status checks,
     * and total is sent only with the type 0 check.
     */
    private String offlineCode = "", code = "", name = "", total = "";
    private OnMyDialogResult dialogResult;
    /**
     * Created with the dialog, so it is bound to the Looper of the constructing thread. Each exit
     * stops the poll loop by calling removeCallbacksAndMessages(null) on it.
     */
    final Handler handler = new Handler();
    private Timer timer;
    Runnable runnable;
    final int delay = 3000;
    /**
     * A subscription's status check, for the polling and the check button alike: once paid, the
     * polling ends and the dialog closes with result 1.
     */
    final Subscribe.CallbackCheck subscriptionCheck = new Subscribe.CallbackCheck() {
        @Override
        public void noCredential() {
        }

        @Override
        public void success(String status) {
            if (status.equals("1")) {
                handler.removeCallbacksAndMessages(null);
                dialogResult.finish(1);
                dismiss();
            }
        }
    };

    public interface OnMyDialogResult {
        void finish(int result);
    }

    public void setDialogResult(OnMyDialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public QrisDialog(Activity _activity, String _offlineCode, String _code, String _name, String _total, Boolean _canPrint) {
        super(_activity);
        this.activity = _activity;
        this.offlineCode = _offlineCode;
        this.code = _code;
        this.name = _name;
        this.total = _total;
        this.canPrint = _canPrint;
        this.type = 0;
    }

    public QrisDialog(Activity _activity, String _offlineCode, String _code, String _name, String _total, Boolean _canPrint, Integer _type) {
        super(_activity);
        this.activity = _activity;
        this.offlineCode = _offlineCode;
        this.code = _code;
        this.name = _name;
        this.total = _total;
        this.canPrint = _canPrint;
        this.type = _type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_qris);
        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        RelativeLayout btnClose = findViewById(R.id.btnClose);
        Button btnPrint = findViewById(R.id.btnPrint);
        Button btnCheck = findViewById(R.id.btnCheck);
        this.ivQrcode = findViewById(R.id.ivQrcode);
        btnClose.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        if (canPrint) btnPrint.setVisibility(View.VISIBLE);
        else btnPrint.setVisibility(View.GONE);
        // The QR is built on the timer's background thread 10 ms after creation, so the encoding
        // and the per-pixel loop stay off the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                generateBarcode(QrisDialog.this.code);
            }
        }, 10);
        // Poll the payment status until it is confirmed or the dialog is closed
        runnable = new Runnable() {
            @Override
            public void run() {
                if (type == 0) {
                    Qris.check(activity, offlineCode, total, false, new Qris.Callback() {
                        @Override
                        public void success(String status) {
                            // Only status "1" counts as paid. Any other status leaves the loop
                            // running for the next tick.
                            if (status.equals("1")) {
                                handler.removeCallbacksAndMessages(null);
                                dialogResult.finish(1);
                                dismiss();
                            }
                        }

                        @Override
                        public void error() {
                            // A failed check during polling ends the dialog with result 3, the
                            // same code as the close button. The manual check ignores errors
                            // instead.
                            handler.removeCallbacksAndMessages(null);
                            dialogResult.finish(3);
                            dismiss();
                        }
                    });
                } else if (type == 1) {
                    Subscribe.check(activity, offlineCode, false, subscriptionCheck);
                }
                // Reschedules on every tick whatever the check returns, so the loop lasts until a
                // paid callback, close or onStop clears the handler.
                handler.postDelayed(this, delay);
            }
        };
        handler.postDelayed(runnable, delay);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissal by back or an outside touch ends the polling too, as the close button does.
        handler.removeCallbacksAndMessages(null);
    }

    private void generateBarcode(final String _qrcode) {
        // Hidden until the bitmap is ready so no stale or empty image shows in the meantime. This
        // runs on the timer thread, so the view is changed on the UI thread.
        activity.runOnUiThread(() -> ivQrcode.setVisibility(View.INVISIBLE));
        try {
            Map<EncodeHintType, Object> hintMap = new HashMap<>();
            // Uses no quiet zone and level H, the highest error correction, so the code still
            // scans if part of it is covered.
            hintMap.put(EncodeHintType.MARGIN, 0);
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            // ZXing returns a matrix of at least the requested size with the modules centred in
            // it. Even the largest QR version fits in 256, so width and height both come out as
            // 256.
            BitMatrix bitMatrix = writer.encode(_qrcode, BarcodeFormat.QR_CODE, 256, 256, hintMap);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? activity.getResources().getColor(R.color.colorBlack) : activity.getResources().getColor(R.color.colorWhite));
                }
            }
            // Scales by 6 without filtering, so 256 by 256 becomes 1536 by 1536 with hard module
            // edges instead of blurred ones.
            Bitmap resized = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 6, bmp.getHeight() * 6, false);
            // Copies the scaled image onto a new bitmap of the same size and config with an
            // identity matrix, so output holds the same pixels.
            final Bitmap output = Bitmap.createBitmap(resized.getWidth(), resized.getHeight(), resized.getConfig());
            Canvas canvas = new Canvas(output);
            canvas.drawBitmap(resized, new Matrix(), null);
            activity.runOnUiThread(() -> {
                ivQrcode.setImageBitmap(output);
                ivQrcode.setVisibility(View.VISIBLE);
            });
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrint:
                // Print reports 2 but does not dismiss or stop polling, so the dialog keeps
                // waiting for payment after the caller prints.
                dialogResult.finish(2);
                break;
            case R.id.btnCheck:
                // Manual check passes true where polling passes false. A subscription (type 1) is
                // checked as a subscription; for a payment an error here is ignored and the dialog
                // stays open.
                if (type == 1) {
                    Subscribe.check(activity, offlineCode, true, subscriptionCheck);
                    break;
                }
                Qris.check(activity, offlineCode, total, true, new Qris.Callback() {
                    @Override
                    public void success(String status) {
                        if (status.equals("1")) {
                            handler.removeCallbacksAndMessages(null);
                            dialogResult.finish(1);
                            dismiss();
                        }
                    }

                    @Override
                    public void error() {

                    }
                });
                break;
            case R.id.btnClose:
                // The handler is cleared before reporting, so no poll can fire after the caller
                // has its result.
                handler.removeCallbacksAndMessages(null);
                dialogResult.finish(3);
                dismiss();
                break;
            default:
                dismiss();
        }
    }
}
