/*
 * Native scanning screen: a vertical layout whose one weighted child stacks the camera preview, a
 * region frame, a text box for hints and results, a hold-to-scan button, a rescan/OK bar and a
 * send bar. It owns a BarcodeScannerHelper, listens to it and turns its callbacks into events sent
 * through CortexEventDispatcher. refreshState copies the helper's ScannerConfiguration into the
 * widgets and the camera. A Choreographer callback runs on every frame while the view is attached,
 * inserting the preview once the helper offers it and laying the children out by hand.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.camera.CameraController;
import app.cloud.CloudManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.PermissionListener;
import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.wba.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.DisplayUtils;
import util.PermissionUtils;

public class ScannerView extends LinearLayout implements ScanListener, PermissionListener
{
	private final String TAG = ScannerView.class.getSimpleName();
	private boolean previewAdded = false;

	private BarcodeScannerHelper scanner;

	private RelativeLayout scanLayout;
	private LinearLayout bottomLayout;
	private LinearLayout actionLayout;
	private ScanRegionView frameView;
	private Button scanButton;
	private TextView resultText;
	private Button rescanButton;
	private Button okButton;
	private Button sendButton;
	/**
	 * Views that refreshState adds to scanLayout while overlays are shown and that clearOverlays
	 * removes.
	 */
	private ArrayList<ScanFrameView> overlays = new ArrayList<>();
	private Choreographer.FrameCallback frameLoop;

	public static final String[] REQUIRED_PERMISSIONS = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};
    /**
     * Requested with code 41, the code that onRequestPermissionsResult answers for this request.
     */
    public static final String[] CAMERA_PERMISSIONS = new String[] {
            Manifest.permission.CAMERA
    };

	/**
	 * Order matters: buildLayout creates the helper before any widget reads its session texts, and
	 * the frame loop starts only after scanLayout exists, since layoutChildren adds the preview to
	 * it.
	 */
	public ScannerView(ReactContext context)
	{
		super(context);
		requestCameraPermission(context);
		this.buildLayout(context);
		startFrameLoop();
	}


	private void initScanner(ReactContext context) {
		this.scanner = new BarcodeScannerHelper(context);
		this.scanner.setListener(this);
		// Registering the helper with the ReactContext lets it receive the host's resume, pause
		// and destroy events.
		context.addLifecycleEventListener(this.scanner);
	}

	private void buildLayout(ReactContext context) {
		this.initScanner(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);

		setKeepScreenOn(true);
		setOrientation(VERTICAL);

		this.scanLayout = new RelativeLayout(getContext());
		// Zero height with weight 1 gives scanLayout all the height of this vertical layout.
		LayoutParams scanLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		this.scanLayout.setLayoutParams(scanLayoutParams);
		addView(this.scanLayout);

		// SCAN BUTTON //
		this.scanButton = new Button(getContext());
		this.scanButton.setText("SCAN");
		RelativeLayout.LayoutParams scanButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int btnMargin = (int) DisplayUtils.dpToPixels(12, context);
		scanButtonParams.topMargin = btnMargin;
		scanButtonParams.leftMargin = scanButtonParams.topMargin;
		scanButtonParams.rightMargin = scanButtonParams.topMargin;
		scanButtonParams.bottomMargin = scanButtonParams.topMargin;

		// The action bar and the send bar are pinned to the same bottom edge, so all three share
		// one strip and their visibility decides which one shows.
		scanButtonParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.scanButton.setLayoutParams(scanButtonParams);
		this.scanLayout.addView(this.scanButton);
		// Scanning runs while the button is held; leaving the button area, releasing or a cancelled
		// touch stops it.
		this.scanButton.setOnTouchListener(new View.OnTouchListener() {

			// Button rectangle in parent coordinates, captured on each ACTION_DOWN.
			private Rect bounds;

			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						ScannerView.this.scanner.setPaused(false);
						ScannerView.this.scanner.startScanning();
						bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
						break;
					case MotionEvent.ACTION_MOVE:
						// Event coordinates are relative to the button, so its left and top are
						// added before comparing with bounds. Example: left 36, right 636, event x
						// 620 gives 656, which is outside, so control falls through to stopDecoder
						// as on release.
						if (bounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
							break;
					// A move that leaves the button falls through to this case as well.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						ScannerView.this.scanner.stopDecoder();
						break;
				}
				// Returning false lets the Button's own touch handling still run, so its pressed
				// state still shows.
				return false;
			}

		});

		// OVERLAY SCANNER VIEW //
		this.frameView = new ScanRegionView(getContext());
		this.frameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.scanLayout.addView(this.frameView);

		// MESSAGE LAYOUT //
		this.resultText = new TextView(context);
		this.resultText.setBackgroundColor(context.getResources().getColor(R.color.barcode_result_fill));
		this.resultText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams resultLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) DisplayUtils.dpToPixels(20, getContext());
		resultLayoutParams.topMargin = margin;
		// With margin m, the text box sits m from the top and 3m from each side, with m of padding
		// inside.
		resultLayoutParams.leftMargin = margin * 3;
		resultLayoutParams.rightMargin = resultLayoutParams.leftMargin;
		resultLayoutParams.bottomMargin = margin;
		this.resultText.setPadding(margin, margin, margin, margin);
		this.resultText.setMaxLines(3);
		// Fixed at three lines, so the box keeps one height whatever the length of the text.
		this.resultText.setLines(3);
		this.resultText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		resultLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.resultText.setLayoutParams(resultLayoutParams);
		this.resultText.setTextColor(context.getResources().getColor(R.color.barcode_result_stroke));
		this.resultText.setVisibility(INVISIBLE);
		this.scanLayout.addView(this.resultText);

		// ACTION BAR //
		this.actionLayout = new LinearLayout(getContext());
		this.actionLayout.setOrientation(HORIZONTAL);
		RelativeLayout.LayoutParams actionLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		actionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.actionLayout.setLayoutParams(actionLayoutParams);

		// RESCAN BUTTON //
		this.rescanButton = new Button(context);
		this.actionLayout.addView(this.rescanButton);
		// Needs the helper from initScanner; refreshState sets these labels again from the
		// session.
		this.rescanButton.setText(this.scanner.getSession().getRescanText());
		LinearLayout.LayoutParams rescanButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		this.rescanButton.setLayoutParams(rescanButtonParams);
		this.rescanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clearOverlays();
				scanner.resetDuplicateFilter();
				resultText.setVisibility(INVISIBLE);
				actionLayout.setVisibility(INVISIBLE);
				// This runs after the text box is hidden, so a set hint shows again before
				// scanning restarts.
				refreshState();
				scanner.setPaused(false);
				scanner.startScanning();
			}
		});

		// ACCEPT BUTTON //
		this.okButton = new Button(context);
		this.okButton.setText(this.scanner.getSession().getOkText());
		LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		this.okButton.setLayoutParams(okButtonParams);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A null result dispatches nothing.
				BarcodeData barcodeData = scanner.takePendingResult();
				if (barcodeData != null)
					CortexEventDispatcher.dispatchBarcodeRead(ScannerView.this, barcodeData);
			}
		});

		this.actionLayout.addView(this.okButton);
		this.actionLayout.setVisibility(INVISIBLE);
		this.scanLayout.addView(this.actionLayout);

		// bottom bar
		this.bottomLayout = new LinearLayout(getContext());
		this.bottomLayout.setOrientation(HORIZONTAL);
		RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.bottomLayout.setLayoutParams(bottomLayoutParams);

		// SEND BUTTON //
		this.sendButton = new Button(context);
		this.sendButton.setText(this.scanner.getSession().getOkText());
		LinearLayout.LayoutParams sendButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		this.sendButton.setLayoutParams(sendButtonParams);
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Scanning stops first, then all pending results are sent in one event.
				scanner.stopScanning();
				List<BarcodeData> results = scanner.getPendingResults();
				CortexEventDispatcher.dispatchBarcodesRead(ScannerView.this, results);
			}
		});

		this.bottomLayout.addView(this.sendButton);
		this.bottomLayout.setVisibility(INVISIBLE);
		this.scanLayout.addView(this.bottomLayout);

		this.refreshState();
	}

	/**
	 * The preview is inserted once, on the first frame the scanner provides it. previewAdded stops
	 * it being added again.
	 */
	private void layoutChildren() {
		View preview = scanner.getPreviewView();
		if (!previewAdded && preview != null) {
			// The camera preview goes behind all other views of the scan layout.
			scanLayout.addView(preview, 0);
			previewAdded = true;
		}

		// Each direct child is measured at exactly this view's measured size and placed at 0,0,
		// whatever its layout params say; the frame loop runs this on every frame.
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child != null) {
				child.measure(View.MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
	}

	private void clearOverlays() {
		// The removal is posted through the helper's handler, so it runs later on that handler's
		// thread, not inside this call.
		scanner.getMainHandler().post(new Runnable() {
			public void run() {
				// Removing through the iterator keeps the loop valid while the list shrinks.
				Iterator i = overlays.listIterator();

				while (i.hasNext()) {
					ScanFrameView existingReaderView = (ScanFrameView)i.next();
					i.remove();
					ScannerView.this.scanLayout.removeView(existingReaderView);
					ScannerView.this.scanLayout.invalidate();
				}
			}
		});
	}

	private void requestCameraPermission(Context context) {
		// Below Android 6.0 permissions are granted at install, so there is nothing to request.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		if (!PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
			// The cast requires the activity held by CloudManager to be a MainActivity.
			MainActivity activity = (MainActivity) CloudManager.getInstance().getActivity();
			activity.requestPermissions(CAMERA_PERMISSIONS, 41, this);
		}
	}

	private void startFrameLoop()
	{
		// The callback re-posts itself, so manual layout and global-layout dispatch run on every
		// frame from construction on, until the view leaves the window and again once it is back.
		Choreographer.getInstance().postFrameCallback(frameLoop = new Choreographer.FrameCallback() {
			@Override
			public void doFrame(long frameTimeNanos) {
				layoutChildren();
				getViewTreeObserver().dispatchOnGlobalLayout();
				Choreographer.getInstance().postFrameCallback(this);
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removed first, so a loop still pending is not run twice.
		Choreographer.getInstance().removeFrameCallback(frameLoop);
		Choreographer.getInstance().postFrameCallback(frameLoop);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this removal the self-posting callback would keep running after the view leaves
		// the window.
		Choreographer.getInstance().removeFrameCallback(frameLoop);
	}

	@Override
	public void onBarcodeEmitted(BarcodeData barcodeData) {
		String message = "onEmitBarCodeReadEvent: " + barcodeData.getBarcodeValue();
		// An emitted barcode is dispatched at once, without the OK step that follows
		// onBarcodeRead.
		CortexEventDispatcher.dispatchBarcodeRead(this, barcodeData);
	}

	@Override
	public void onBarcodeRead(BarcodeData barcodeData) {
		String message = "onBarcodeRead: " + barcodeData.getBarcodeValue();
		// With the frame hidden, this callback changes nothing on screen.
		if (this.scanner.getSession().isFrameVisible()) {
			resultText.setText(barcodeData.getBarcodeValue());
			resultText.setVisibility(VISIBLE);
			actionLayout.setVisibility(VISIBLE);
		}
	}

	public BarcodeScannerHelper getCortexScanner() {
		return this.scanner;
	}

	public ScannerConfiguration getScannerConfiguration() {
		return this.scanner.getSession();
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Returns true for codes 43 and 41 whatever the grant results, and false for any other
		// code.
		if (requestCode == 43) {
			if (grantResults.length > 0 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				boolean listenToPhoneState = grantResults[1] == PackageManager.PERMISSION_GRANTED;
			}

			return true;
		} else if (requestCode == 41) {
			if (grantResults.length > 0 && grantResults.length == 1) {

			}
			return true;
		}
		return false;
	}

	public void refreshState() {
		ScannerConfiguration config = this.scanner.getSession();
		// For a missing or invalid region the frame gets null bounds, and the camera's region of
		// interest is left as it was.
		this.frameView.setBounds( config.getRegion() );
		List<Integer> region = config.getRegion();
		if (region != null) {
			// The camera gets the same rectangle, so the decoder reads the area the frame shows.
			CameraController.getInstance(getContext()).setRegionOfInterest(region.get(0), region.get(1), region.get(2), region.get(3));
		}
		this.frameView.setVisibility(config.isFrameVisible() ? VISIBLE : INVISIBLE);

		this.scanButton.setVisibility(config.isScanButtonVisible() ? VISIBLE : INVISIBLE);
		this.scanButton.setText(config.getScanText());
		this.rescanButton.setText(config.getRescanText());
		this.okButton.setText(config.getOkText());
		this.sendButton.setText(config.getOkText());
		// A refresh replaces a barcode value shown in the text box with the hint, or hides the box
		// when there is no hint.
		this.resultText.setVisibility(config.hasHint() ? VISIBLE : INVISIBLE);
		this.resultText.setText(config.getHint());

		// While overlays are shown, every view in the list is added to scanLayout again on each
		// refresh.
		if (config.isShowOverlays()) {
			Iterator overlayIterator = this.overlays.iterator();

			while(overlayIterator.hasNext()) {
				ScanFrameView existingReaderView = (ScanFrameView)overlayIterator.next();
				this.scanLayout.addView(existingReaderView);
			}
		}

		// The send bar shows only while the session is paused.
		this.bottomLayout.setVisibility(config.isPaused() ? VISIBLE : INVISIBLE);
	}

}
