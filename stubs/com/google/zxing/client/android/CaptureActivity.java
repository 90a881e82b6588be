/*
 * Stand-in for com.google.zxing.client.android.CaptureActivity, the barcode scanner's camera screen.
 * There is no camera here: the frame is the picture file named by the Java system property
 * "ctp.scan.picture" (e.g. -Dctp.scan.picture=/path/to/qr.png). The QR code in it is decoded with
 * zxing and returned as RESULT_OK with the "SCAN_RESULT" extra; with no picture or no code in it
 * the result is RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {

	private static final String PICTURE_PROPERTY = "ctp.scan.picture";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String code = decodePicture(System.getProperty(PICTURE_PROPERTY));
		if (code != null) {
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private String decodePicture(String path) {
		if (path == null) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new File(path));
			if (image == null) {
				return null;
			}
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
			// Only QR codes are read and the launching intent's extras are ignored, whereas the
			// zxing scanner decodes several barcode formats and honours extras such as SCAN_MODE.
			return new QRCodeReader().decode(bitmap).getText();
		} catch (Exception e) {
			return null;
		}
	}

}
