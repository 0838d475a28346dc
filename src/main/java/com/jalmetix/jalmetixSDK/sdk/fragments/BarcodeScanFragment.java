package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.jalmetix.jalmetixSDK.sdk.logic.BarcodesLogic;
import com.mustafaferhan.debuglog.DebugLog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera barcode scanner. A scanned code goes to BarcodesLogic; when it is not a known barcode
 * with content, scanning goes on. In SDK mode BarcodesLogic asks the host to close this view.
 */
public class BarcodeScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

	protected static final String TAG = "BarcodeScanFragment";
	private ZXingScannerView _scannerView;

	public BarcodeScanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_scannerView = new ZXingScannerView(getActivity());
		return _scannerView;
	}

	@Override
	public void onResume() {
		super.onResume();
		_scannerView.setResultHandler(this);
		_scannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		_scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result result) {
		DebugLog.i("Scanned barcode: " + result.getText() + " format: " + result.getBarcodeFormat());

		Boolean matched = BarcodesLogic.shared().didDetermineBarcode(result.getText());
		if (!matched && _scannerView != null) {
			_scannerView.resumeCameraPreview(this);
		}
	}
}
