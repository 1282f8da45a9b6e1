/*
 * Draws a QR code for the "link" argument as an image, with a logo and the business name above it,
 * and shows it in ivQrCode. The drawing is posted to the main thread after view creation; the
 * print and download buttons then read the finished bitmap back from the ImageView's drawable.
 * Printing sends it to each socket in MainActivity.bluetoothSockets, and downloading saves it to
 * storage once both storage permissions are granted.
 */
package fragment.online;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import api.Business;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fragment.BaseFragment;

import id.alrotix.crm.Global;
import id.alrotix.crm.MainActivity;
import id.alrotix.crm.Print;
import id.alrotix.crm.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineQrcodeFragment extends BaseFragment {
	/* Fragment necessaries */
	private FragmentManager fragmentManager;
	private Context context;
	private Activity activity;
	/**
	 * Arguments captured at attach; the "link" value is used for encoding, printing and the saved
	 * file.
	 */
	private Bundle bundle;

	/**
	 * Holds the finished bitmap; print and download cast its drawable to BitmapDrawable, so they
	 * rely on the drawing having run.
	 */
	private ImageView ivQrCode;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = getActivity();
		fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		bundle = getArguments();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_online_qrcode, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Global.hideKeyboard(activity);

		ivQrCode = view.findViewById(R.id.ivQrCode);
		ImageView ivBack = view.findViewById(R.id.ivBack);
		Button btnDownload = view.findViewById(R.id.btnDownload);
		Button btnPrint = view.findViewById(R.id.btnPrint);

		ivBack.setOnClickListener(this::onBackButtonClick);
		btnDownload.setOnClickListener(this::onDownloadButtonClick);
		btnPrint.setOnClickListener(this::onPrintButtonClick);

		Handler handler = new Handler();
		// The Handler is created in onViewCreated on the main thread, so the drawing runs there
		// after a 1 ms post.
		handler.postDelayed(() -> activity.runOnUiThread(() -> {
			QRCodeWriter writer = new QRCodeWriter();
			try {
				// The matrix is requested at 200 by 200 modules of output size.
				BitMatrix bitMatrix = writer.encode(bundle.getString("link"), BarcodeFormat.QR_CODE, 200, 200);
				if (bitMatrix != null) {
					Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.home_ic_logo_horizontal);
					if (logoBitmap != null) {
						int newWidth = 512;
						// The logo is scaled to 512 wide, keeping its ratio: a 1024 by 256 logo
						// becomes 512 by 128.
						int newHeight = (int) ((((double) logoBitmap.getHeight()) / logoBitmap.getWidth()) * newWidth);
						logoBitmap = Bitmap.createScaledBitmap(logoBitmap, newWidth, newHeight, false);
					}

					// QR code drawn below a 30px white strip reserved for the header
					int width = bitMatrix.getWidth();
					// With a 200 by 200 matrix, the bitmap is 200 by 230.
					int height = bitMatrix.getHeight() + 30;
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					for (int x = 0; x < width; x++) {
						for (int y = 0; y <= 30; y++) {
							bmp.setPixel(x, y, getResources().getColor(R.color.colorWhite));
						}
					}
					for (int x = 0; x < width; x++) {
						for (int y = 30; y < height; y++) {
							// Bitmap row y takes matrix row y minus 30, so the code sits below the
							// strip.
							int color = bitMatrix.get(x, y - 30) ? getResources().getColor(R.color.colorBlack) : getResources().getColor(R.color.colorWhite);
							bmp.setPixel(x, y, color);
						}
					}
					// Scaled six times without filtering to keep module edges sharp: 200 by 230
					// becomes 1200 by 1380, and the 30px strip becomes 180px.
					Bitmap resized = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 6, bmp.getHeight() * 6, false);

					Canvas canvas = new Canvas(resized);
					if (logoBitmap != null) {
						// The logo is centred across the width with its top 10px down: (1200 -
						// 512) / 2 = 344.
						canvas.drawBitmap(logoBitmap, (canvas.getWidth() - logoBitmap.getWidth()) / 2, 10, null);
					}

					Paint p = new Paint();
					p.setTextAlign(Paint.Align.CENTER);
					p.setStyle(Paint.Style.FILL);
					p.setColor(context.getResources().getColor(R.color.colorBlack));
					p.setTextSize(72);
					// With centred alignment, x is the middle of the text, 600 for a 1200-wide
					// image; y is the text baseline.
					int x = canvas.getWidth() / 2;
					int y = 270;
					try {
						// The business name comes from the USER JSON in shared preferences; if it
						// does not parse, the text is left out but the image is still shown.
						Business business = new Business(new JSONObject(Global.getShared(Global.sharedPreferences, Global.SHARED_INDEX.USER, "")));
						canvas.drawText(business.businessName, x, y, p);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					canvas.save();
					canvas.restore();

					ivQrCode.setImageBitmap(resized);
				}
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}), 1);
	}

	private void onBackButtonClick(View v) {
		Objects.requireNonNull(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void onPrintButtonClick(View v) {
		// One print call per connected socket; with no sockets nothing is printed.
		for (int i = 0; i < MainActivity.bluetoothSockets.size(); i++) {
			Print.printBluetoothQR(activity, context, MainActivity.bluetoothSockets.get(i), ((BitmapDrawable) ivQrCode.getDrawable()).getBitmap(), bundle.getString("link"));
		}
	}

	private void onDownloadButtonClick(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and up the image is saved only when both storage permissions are granted;
			// otherwise they are requested with code 2, and the button must be pressed again after
			// granting.
			if (
				ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
			) {
				String path = Global.downloadReceipt(context, ((BitmapDrawable) ivQrCode.getDrawable()).getBitmap(), bundle.getString("link"), Global.folderImageShow);
				Global.showSnackbar(v, "Downloaded");
				Log.d("RUN", "onDownloadButtonClick: " + path);
			} else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
			}
		}
	}
}
