/*
 * Mutable settings for a barcode scanning session: the constructor sets the defaults, and callers
 * change values through setters before the view reads them back. Label getters fall back to their
 * default text when a label was set to null. The region is checked on every read and returned only
 * when usable. The two filter lists belong to this object and are refilled in place, never
 * replaced, and toString lists every declared field by reflection.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScannerConfiguration
{
	private final String TAG = ScannerConfiguration.class.getSimpleName();

	private String hint;
	private boolean continuous;
	private boolean paused;
	private boolean sameSymbolEnabled;
	private boolean silent;
	private int timeout;
	private int differentSymbolTimeout;
	private boolean locked;
	private boolean multiple;
	private int continuousScanIdleTimeout;
	private int continuousScanInterval;
	private List<String> whitelist;
	private List<String> blacklist;
	private boolean autoRotate;
	private boolean sound;
	private boolean multiScan;
	private boolean verbose;
	private boolean scanButtonVisible;
	private String scanText;
	private String rescanText;
	private String okText;
	private boolean frameVisible;
	private List<Integer> region;
	private boolean beepEnabled;
	private boolean showOverlays;
	private boolean checkDigitEnabled;
	private boolean enableAllBarcodes;
	private boolean filterGS1Identifier;
	private boolean scanningWindowMode;
	private BarcodeScannerHelper scanner;

	/**
	 * Fields not assigned here (checkDigitEnabled, enableAllBarcodes, filterGS1Identifier) keep
	 * Java's default of false; timeout starts at 60000, the idle timeout at 5000 and the interval
	 * at 50.
	 */
	public ScannerConfiguration(BarcodeScannerHelper scanner) {
		this.hint = null;
		this.continuous = false;
		this.paused = false;
		this.sameSymbolEnabled = true;
		this.silent = false;
		this.timeout = 60000;
		this.differentSymbolTimeout = 0;
		this.locked = false;
		this.multiple = true;
		this.continuousScanIdleTimeout = 5000;
		this.continuousScanInterval = 50;
		this.whitelist = new ArrayList();
		this.blacklist = new ArrayList();
		this.autoRotate = false;
		this.sound = false;
		this.multiScan = false;
		this.verbose = false;
		this.scanButtonVisible = false;
		this.scanText = "SCAN";
		this.rescanText = "RE-SCAN";
		this.okText = "OK";
		this.frameVisible = true;
		this.beepEnabled = true;
		this.showOverlays = true;
		// An empty region fails the size check, so getRegion returns null until a valid four-value
		// region is set.
		this.region = new ArrayList();
		this.scanningWindowMode = true;
		this.scanner = scanner;
	}

	// Returns true when the region is unusable: missing, not four values, or its first value is not positive.
	private boolean isInvalidRegion(List<Integer> region) {
		if (region != null && region.size() == 4) {
			Iterator iterator = region.iterator();

			// Example: [10, 20, 300, 400] is valid because 10 > 0, while [0, 20, 300, 400] falls
			// through to true; only the first element is examined.
			if (iterator.hasNext()) {
				// A null first element throws NullPointerException when it is unboxed for the
				// comparison.
				Integer i = (Integer)iterator.next();
				if (i < 0) {
					return true;
				}

				if (i > 0) {
					return false;
				}
			}
		}

		return true;
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setShowOverlays(boolean showOverlays) {
		this.showOverlays = showOverlays;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setScanButtonVisible(boolean scanButtonVisible) {
		this.scanButtonVisible = scanButtonVisible;
	}

	public void setScanText(String scanText) {
		this.scanText = scanText;
	}

	public void setFrameVisible(boolean frameVisible) {
		this.frameVisible = frameVisible;
	}

	public void setRegion(List<Integer> region) {
		// The list is kept by reference. An invalid list is stored anyway and reads back as null
		// from getRegion, and later edits by the caller change what getRegion sees.
		this.region = region;
		this.isInvalidRegion(region);
	}

	public void setRescanText(String rescanText) {
		this.rescanText = rescanText;
	}

	public void setSameSymbolEnabled(boolean sameSymbolEnabled) {
		this.sameSymbolEnabled = sameSymbolEnabled;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setBeepEnabled(boolean beepEnabled) {
		this.beepEnabled = beepEnabled;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public String getOkText() {
		// Null falls back to the default label, so setOkText(null) restores "OK"; an empty string
		// is returned as it is.
		return this.okText == null ? "OK" : this.okText;
	}

	public int getContinuousScanInterval() {
		return this.continuousScanInterval;
	}

	public List<String> getBlacklist() {
		// Returns the owned list itself, so edits made by the caller change the stored filter.
		return this.blacklist;
	}

	public String getHint() {
		return this.hint;
	}

	public List<Integer> getRegion() {
		// Validated on every call; when valid, the stored list itself is returned and ScannerView
		// reads its four values by index.
		return !this.isInvalidRegion(this.region) ? this.region : null;
	}

	public String getScanText() {
		// Same null fallback as getOkText, with "SCAN" as the default.
		return this.scanText == null ? "SCAN" : this.scanText;
	}

	public String getRescanText() {
		return this.rescanText == null ? "RE-SCAN" : this.rescanText;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public boolean hasHint() {
		// Both null and "" count as no hint.
		return this.hint != null && this.hint.length() > 0;
	}

	public boolean isSingleShot() {
		// True only when locked is true and multiple is false; with the defaults (locked false,
		// multiple true) the result is false.
		return this.locked && !this.multiple;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public boolean isShowOverlays() {
		return this.showOverlays;
	}

	public boolean isScanButtonVisible() {
		return this.scanButtonVisible;
	}

	public boolean isFrameVisible() {
		return this.frameVisible;
	}

	public boolean isSameSymbolEnabled() {
		return this.sameSymbolEnabled;
	}

	public boolean isVerbose() {
		return this.verbose;
	}

	public void setCheckDigitEnabled(boolean checkDigitEnabled) {
		this.checkDigitEnabled = checkDigitEnabled;
	}

	public void setEnableAllBarcodes(boolean enableAllBarcodes) {
		this.enableAllBarcodes = enableAllBarcodes;
	}

	public void setFilterGS1Identifier(boolean filterGS1Identifier) {
		this.filterGS1Identifier = filterGS1Identifier;
	}

	public void setScanningWindowMode(boolean scanningWindowMode) {
		this.scanningWindowMode = scanningWindowMode;
	}

	public void setOkText(String okText) {
		this.okText = okText;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setContinuousScanIdleTimeout(int continuousScanIdleTimeout) {
		this.continuousScanIdleTimeout = continuousScanIdleTimeout;
	}

	public void setContinuousScanInterval(int continuousScanInterval) {
		this.continuousScanInterval = continuousScanInterval;
	}

	public void setDifferentSymbolTimeout(int differentSymbolTimeout) {
		this.differentSymbolTimeout = differentSymbolTimeout;
	}

	public void setBlacklist(List<String> blacklist) {
		// Null is ignored and keeps the current list. Otherwise the contents are replaced by the
		// given elements, so later changes to the argument list do not reach this object.
		if (blacklist != null) {
			this.blacklist.clear();
			this.blacklist.addAll(blacklist);
		}
	}

	public void setMultiScan(boolean multiScan) {
		this.multiScan = multiScan;
	}

	public void setWhitelist(List<String> whitelist) {
		// Same rules as setBlacklist: null is ignored, otherwise the owned list is refilled.
		if (whitelist != null) {
			this.whitelist.clear();
			this.whitelist.addAll(whitelist);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		result.append(this.getClass().getName());
		result.append(" Object {");
		result.append(newLine);
		// getDeclaredFields includes the private fields and TAG, in no guaranteed order.
		Field[] fields = this.getClass().getDeclaredFields();

		for(int index = 0; index < fields.length; ++index) {
			Field field = fields[index];
			result.append("  ");

			try {
				result.append(field.getName());
				result.append(": ");
				result.append(field.get(this));
			} catch (IllegalAccessException e) {
				// On failure the field name and separator are already written, so that line ends
				// without a value.
				System.out.println(e);
			}

			result.append(newLine);
		}

		result.append("}");
		return result.toString();
	}
}
