/*
 * Validates a license key against the native reader library and, once the library accepts it,
 * configures which barcode symbologies and result features the native side may use. A call to
 * checkLicense runs processLicenseKey, which calls validateLicense. That reopens the native
 * handle, sends the customer id and the key as buffers, and, on response 0 or 2, runs
 * loadSettings. loadSettings reads three native bitmasks and turns them into symbology and feature
 * sets, pushing saved or default per-symbology settings as it goes. In verification mode it also
 * applies the stored DPM, formatting and parsing options. Outcomes reach the caller through the
 * stored LicenseCallback and are also kept in licenseResult.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import barcode.symbology.Code11Config;
import barcode.symbology.Code128Config;
import barcode.symbology.Code32Config;
import barcode.symbology.Code39Config;
import barcode.symbology.Code93Config;
import barcode.symbology.CodabarConfig;
import barcode.symbology.Ean13Config;
import barcode.symbology.Ean8Config;
import barcode.symbology.GS1DataBar14Config;
import barcode.symbology.HongKong2Of5Config;
import barcode.symbology.Iata2Of5Config;
import barcode.symbology.Interleaved2Of5Config;
import barcode.symbology.Matrix2Of5Config;
import barcode.symbology.MsiPlesseyConfig;
import barcode.symbology.Nec2Of5Config;
import barcode.symbology.PlesseyConfig;
import barcode.symbology.Straight2Of5Config;
import barcode.symbology.TelepenConfig;
import barcode.symbology.TriopticConfig;
import barcode.symbology.UpcaConfig;
import barcode.symbology.UpceConfig;

import com.codecorp.NativeLib;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import license.LicenseCallback;
import matrix.AztecConfig;
import matrix.DataMatrixConfig;
import matrix.DotCodeConfig;
import matrix.GridMatrixConfig;
import matrix.HanXinConfig;
import matrix.MaxiCodeConfig;
import matrix.QRCodeConfig;
import postal.AustraliaPostConfig;
import postal.CanadaPostConfig;
import postal.DutchPostConfig;
import postal.IntelligentMailConfig;
import postal.JapanPostConfig;
import postal.KoreaPostConfig;
import postal.PlanetConfig;
import postal.PostnetConfig;
import postal.RoyalMailConfig;
import postal.UpuTagConfig;
import settings.SettingsStore;
import stacked.CodablockFConfig;
import stacked.Code49Config;
import stacked.CompositeConfig;
import stacked.Pdf417Config;

public class LicenseManager {

	/**
	 * Lazily created singleton shared by every getInstance caller; the first caller's Context is
	 * kept for its whole life.
	 */
	private static LicenseManager instance = null;
	private Context context;
	private NativeLib nativeLib;
	/**
	 * Obtained in init; processLicenseKey resets it and sets its state once a key activates.
	 */
	private ImageProcessor store = null;
	private String customerId;
	private SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor;
	/**
	 * When true, every successful activation resets the store; when false, it is reset only if the
	 * saved key prefix changes.
	 */
	boolean useStoredKey = false;
	/**
	 * Static, so the last key processed by any instance is what getRequestParams reports.
	 */
	private static String licenseKey = "";
	private VerifierConfig options;

	/**
	 * Rebuilt by loadSettings from the native 1D and 2D bitmasks; holds
	 * BarcodeListener.SymbologyType values.
	 */
	HashSet enabledSymbologies;
	/**
	 * Rebuilt by loadSettings from the native feature bitmask; holds VerifierConfig.ResultMode
	 * values.
	 */
	HashSet features;

	/**
	 * True only when the last validateLicense response was 0; an expired key (2) still loads
	 * settings but leaves this false.
	 */
	boolean licensed = false;
	/**
	 * Holds the same status, message and expiry that were last passed to the callback.
	 */
	LicenseInfo licenseResult;
    int retryCount = 0;
	/**
	 * Set by checkLicense before any native work, because initCrd and processLicenseKey report
	 * through it.
	 */
	LicenseCallback callback;

	// Applies the stored data formatting string when data formatting is enabled.
	private void applyDataFormatting(){
		// A flag of 1 applies the stored format string; any other value, including the default 0,
		// clears formatting with an empty string.
		if(getIntSetting(context, "CDSDK_PERF_DataFormatting_Enable",0)==1){
			options.setDataFormatting(getStringSetting(context, "CDSDK_PERF_DataFormatting_String",""));
		}else{
			options.setDataFormatting("");
		}
	}

	// Applies the output validation mode stored in cdsdk_format_output_option_validation
	// together with the string setting that belongs to it.
	private void applyValidationOption(){
		// The stored int is mapped by toParsingMode, so an unknown value such as 3 becomes disable
		// and clears the parsing string.
		switch (toParsingMode(getIntSetting(context, "cdsdk_format_output_option_validation",0))){
			case strMatchReplace:
				//apply new match and replace
				options.setParsing(VerifierConfig.ParsingMode.strMatchReplace, getStringSetting(context, "CDSDK_PERF_StrMatchReplace_String",""));
				break;
			case dlParsing:
				//apply new dlParsing
				options.setParsing(VerifierConfig.ParsingMode.dlParsing, getStringSetting(context, "CDSDK_PERF_DataParsing_DLParsing_String",""));
				break;
			case jsonParsing:
				//apply new jsonParsing
				options.setParsing(VerifierConfig.ParsingMode.jsonParsing, getStringSetting(context, "CDSDK_PERF_DataParsing_DLParsing_String",""));
				break;
			case gs1Parsing:
				//apply new gs1Parsing
				options.setParsing(VerifierConfig.ParsingMode.gs1Parsing, getStringSetting(context, "CDSDK_PERF_GS1Parsing_String",""));
				break;
			case udiParsing:
				//apply new udiParsing
				options.setParsing(VerifierConfig.ParsingMode.udiParsing, getStringSetting(context, "CDSDK_PERF_UDIParsing_String",""));
				break;
			case isoParsing:
				//apply new isoParsing
				options.setParsing(VerifierConfig.ParsingMode.isoParsing, getStringSetting(context, "CDSDK_PERF_ISOParsing_String",""));
				break;
			case disable:
				//we need to disable this option
				options.setParsing(VerifierConfig.ParsingMode.disable, "");
				break;
			default:
				break;
		}

	}

	/**
	 * Private so instances come only from getInstance; sets up both preference handles before init
	 * touches the native side.
	 */
	private LicenseManager(Context context) {
		this.context = context;
		this.settings = SettingsStore.getPreferences(context);
		this.settingsEditor = SettingsStore.getPreferences(this.context).edit();

		enabledSymbologies = new HashSet();
		features = new HashSet();

		// Must run after the sets exist, since later license calls rebuild them.
		init();
	}

	/**
	 * Order matters: nativeLib and options have to be non-null before validateLicense or
	 * loadSettings dereference them.
	 */
	private void init() {
		getNativeLib();
		getOptions();
		getStore();
	}

	private NativeLib getNativeLib() {
		if (nativeLib == null){
			nativeLib = NativeLib.getInstance();
		}
		return nativeLib;
	}

	/**
	 * Runs only after the native library accepted a key, so the bitmask parameters reflect what
	 * that key allows.
	 */
	private void loadSettings()
	{
		int twoDBits = nativeLib.getParam(41, 0);
		int oneDBits = nativeLib.getParam(42, 0);
		int featureBits = nativeLib.getParam(34, 0);

		enabledSymbologies.clear();
		features.clear();

		// The same flag picks between pushing saved per-symbology settings and resetting to
		// defaults inside the bitmask decoders.
		boolean isVerificationMode = SettingsStore.isVerificationEnabled(this.context);
		// These calls also write symbology settings as a side effect, so replacing the sets is not
		// the only effect.
		enabledSymbologies = getEnabledSymbologies(twoDBits, oneDBits, isVerificationMode);
		features = copyFeatures(featureBits);

		if(isVerificationMode) {
			// Reads the stored verification name and writes it back normalised, so an unrecognised
			// value is saved as NONE.
			saveSetting(context, "CDSDK_PERF_VERIFICATION", getVerificationName(toVerificationMode(SettingsStore.getString(context, "CDSDK_PERF_VERIFICATION", getVerificationName(VerifierConfig.VerificationMode.NONE)))));

			// A stored DPM name that does not match a known mode falls back to disable through
			// toDpmMode.
			options.setDpm(toDpmMode(getStringSetting(context, "CDSDK_PERF_DPM", getDpmName(VerifierConfig.DpmMode.disable))));
			applyDataFormatting();
			applyValidationOption();
		}


	}

	/**
	 * Not synchronized, so first use is expected to come from one thread; later Contexts passed in
	 * are ignored.
	 */
	public static LicenseManager getInstance(Context paramContext) {
		if (instance == null){
			instance = new LicenseManager(paramContext);
		}
		return instance;
	}

    /**
     * Reads a value from the native reader data; getExpiryDate uses it with 0x21 and 0x00.
     */
    private int getCrdValue(int value1, int value2){
        return nativeLib.CRD_Get(1, value1, value2);
    }

	/**
	 * Sends a byte buffer to the native library under an operation code and returns the native
	 * response, which validateLicense treats as the license status.
	 */
	private int processBuffer(int operation, ByteBuffer bytes) {
		return nativeLib.setBuffer(operation, bytes);
	}

	/**
	 * Reads from the CDSDK_Settings preference file, returning defaultValue when the key is
	 * absent.
	 */
	private static int getIntSetting(Context context, String name, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("CDSDK_Settings",Context.MODE_PRIVATE);
		int value = prefs.getInt(name, defaultValue);

		return value;
	}

	private static String getStringSetting(Context context, String name, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("CDSDK_Settings",Context.MODE_PRIVATE);
		String value = prefs.getString(name, defaultValue);

		return value;
	}

	/**
	 * Every status not listed, including any added later, gets the generic unknown-error text.
	 */
	private String getLicenseMessage(LicenseInfo.LicenseStatus status){
		String msg = null;
		switch (status){
			case activated:
				msg = "License Activated";
				break;
			case expired:
				msg = "License Expired";
				break;
			case invalid:
				msg = "Invalid license information, check license key or customer id.";
				break;
            case networkIssue:
                msg = "Network Issue";
                break;
			default:
				msg = "Unknown license error, contact Example Vendor.";
				break;
		}
		return msg;
	}


	/**
	 * Inverse of toDpmMode, so a stored name round-trips to the same mode.
	 */
	private String getDpmName(VerifierConfig.DpmMode mode)
	{
		String dpmName;
		switch(mode)
		{
			case disable:
				dpmName = "disable";
				break;
			case laserChemEtch:
				dpmName = "laserChemEtch";
				break;
			case dotpeenAndEtch:
				dpmName = "dotpeenAndEtch";
				break;
			case dotPeenDarkOnLight:
				dpmName = "dotPeenDarkOnLight";
				break;
			case dotPeenLightOnDark:
				dpmName = "dotPeenLightOnDark";
				break;
			default:
				dpmName = "disable";
				break;
		}
		return dpmName;
	}

	/**
	 * Returns the exact strings toVerificationMode accepts; anything else collapses to NONE.
	 */
	private String getVerificationName(VerifierConfig.VerificationMode verificationMode) {
		String dpmName;
		switch (verificationMode) {
			case ISO15415:
				dpmName = "ISO15415";
				break;
			case AIMDPM:
				dpmName = "AIMDPM";
				break;
			case NONE:
			default:
				dpmName = "NONE";
				break;
		}
		return dpmName;
	}

	/**
	 * Merges the 2D and 1D decodings; duplicates collapse because the result is a set.
	 */
	private HashSet getEnabledSymbologies(int twoDBits, int oneDBits, boolean bVerification) {
		HashSet hashSet = new HashSet();
		hashSet.addAll(get2DSymbologies(this.context, twoDBits, bVerification));
		hashSet.addAll(get1DSymbologies(this.context, oneDBits, bVerification));
		return hashSet;
	}

	/**
	 * Bit i of the mask selects one symbology; each set bit adds its type and, for most, either
	 * pushes saved settings (verification) or resets defaults.
	 */
	private static HashSet get1DSymbologies(Context context, int bits, boolean bVerification)
	{
		HashSet localHashSet = new HashSet();
		// The loop stops at the highest set bit; for example, bits 65 (1000001 in binary) gives a
		// length of 7, so bits 0 and 6 add code11 and pharmacode.
		String str1 = Integer.toBinaryString(bits);
		for (int i = 0;; i++)
		{
			if (i >= str1.length()) {
				return localHashSet;
			}
			if (isBitSet(bits, i))
			{
				switch (i)
				{
				case 0: {
					localHashSet.add(BarcodeListener.SymbologyType.code11);
					Code11Config config = new Code11Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 1: {
					localHashSet.add(BarcodeListener.SymbologyType.code32);
					Code32Config config = new Code32Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 2: {
					localHashSet.add(BarcodeListener.SymbologyType.plessey);
					PlesseyConfig config = new PlesseyConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 3: {
					localHashSet.add(BarcodeListener.SymbologyType.msiPlessey);
					MsiPlesseyConfig config = new MsiPlesseyConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 4: {
					localHashSet.add(BarcodeListener.SymbologyType.telepen);
					TelepenConfig config = new TelepenConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 5: {
					localHashSet.add(BarcodeListener.SymbologyType.trioptic);
					TriopticConfig config = new TriopticConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				// Pharmacode is only recorded; no settings object is touched for it.
				case 6:
					localHashSet.add(BarcodeListener.SymbologyType.pharmacode);
					break;
				case 7: {
					localHashSet.add(BarcodeListener.SymbologyType.matrix2of5);
					Matrix2Of5Config config = new Matrix2Of5Config();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 8: {
					localHashSet.add(BarcodeListener.SymbologyType.straight2of5);
					Straight2Of5Config config = new Straight2Of5Config();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 9: {
					localHashSet.add(BarcodeListener.SymbologyType.code49);
					Code49Config config = new Code49Config();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 11: {
					localHashSet.add(BarcodeListener.SymbologyType.codablockF);
					CodablockFConfig config = new CodablockFConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 12: {
					localHashSet.add(BarcodeListener.SymbologyType.uspsPostnet);
					PostnetConfig config = new PostnetConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 13: {
					localHashSet.add(BarcodeListener.SymbologyType.uspsPlanet);
					PlanetConfig config = new PlanetConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 14: {
					localHashSet.add(BarcodeListener.SymbologyType.uspsIntelligentMail);
					IntelligentMailConfig config = new IntelligentMailConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 15: {
					localHashSet.add(BarcodeListener.SymbologyType.australiaPost);
					AustraliaPostConfig config = new AustraliaPostConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 16: {
					localHashSet.add(BarcodeListener.SymbologyType.dutchPost);
					DutchPostConfig config = new DutchPostConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 17: {
					localHashSet.add(BarcodeListener.SymbologyType.japanPost);
					JapanPostConfig config = new JapanPostConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 18: {
					localHashSet.add(BarcodeListener.SymbologyType.royalMail);
					RoyalMailConfig config = new RoyalMailConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 19: {
					localHashSet.add(BarcodeListener.SymbologyType.upuTag);
					UpuTagConfig config = new UpuTagConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 20: {
					localHashSet.add(BarcodeListener.SymbologyType.koreaPost);
					KoreaPostConfig config = new KoreaPostConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 21: {
					localHashSet.add(BarcodeListener.SymbologyType.hongkong2of5);
					HongKong2Of5Config config = new HongKong2Of5Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 22: {
					localHashSet.add(BarcodeListener.SymbologyType.nec2of5);
					Nec2Of5Config config = new Nec2Of5Config();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 23: {
					localHashSet.add(BarcodeListener.SymbologyType.iata2of5);
					Iata2Of5Config config = new Iata2Of5Config();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 24: {
					localHashSet.add(BarcodeListener.SymbologyType.canadaPost);
					CanadaPostConfig config = new CanadaPostConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 25:
					localHashSet.add(BarcodeListener.SymbologyType.bc412);
					break;
				// Bits with no case, such as bit 10, are skipped without adding anything.
				default:
					continue;
				}
			}
		}
	}


	/**
	 * Maps the native response to a status: 0 activated, 2 expired, and any other code, including
	 * -1, invalid.
	 */
	private LicenseInfo.LicenseStatus toLicenseStatus(int licenseStatusInt){
        switch (licenseStatusInt) {
            case 0:
                return LicenseInfo.LicenseStatus.activated;
            case 2:
                return LicenseInfo.LicenseStatus.expired;
        }

        LicenseInfo.LicenseStatus status =  LicenseInfo.LicenseStatus.invalid;
        return status;
    }

	private ImageProcessor getStore() {
		if (store == null){
			store = ImageProcessor.getInstance(context);
		}
		return store;
	}

	/**
	 * Validates the key, reports the result, and on activation syncs the store with the key. The
	 * key is saved in the static field first so getRequestParams sees it.
	 */
	private void processLicenseKey(String paramString)
	{
		licenseKey = paramString;

		String storedKey="";
        // Native validation happens here and may rebuild the symbology and feature sets before the
        // status is reported.
        int responseCode = validateLicense(paramString);
        this.licensed = responseCode==0;
        LicenseInfo.LicenseStatus status = toLicenseStatus(responseCode);
        String expiryDateStr = null;
        // The native expiry is read several times here; each call queries the library again.
        if(getExpiryDate()!=null) {
            expiryDateStr = ((getExpiryDate()).toString());
        }
        // The callback runs before licenseResult is updated, so code inside the callback still
        // sees the previous result.
        callback.onLicenseStatus(new LicenseInfo(status, getLicenseMessage(status), expiryDateStr, getExpiryDate()));
        licenseResult = new LicenseInfo(status, getLicenseMessage(status), expiryDateStr, getExpiryDate());

		if (status == LicenseInfo.LicenseStatus.activated){
			if (!this.useStoredKey){
				// Requires a key of at least ten characters; only this prefix is stored and
				// compared to detect a key change.
				storedKey = paramString.substring(0, 10);
				if (!storedKey.equals(SettingsStore.getString(this.context, "cdsdk_dc_lks", ""))) {

					SettingsStore.putString(this.context, "cdsdk_dc_lks", storedKey);

					// Always clear when we see a key change
					this.store.reset();
				}
			} else
			{
				// With useStoredKey set, the store is reset on every activation regardless of the
				// prefix.
				this.store.reset();
			}

			// Only an activated status reaches here; expired or invalid keys leave the store state
			// untouched.
			this.store.setState(1);
		}
	}

	/**
	 * Reopens the native handle, applies fixed parameters, then sends customer id (operation 36)
	 * and key (operation 37); the key response is returned.
	 */
	private int validateLicense(String paramString)
	{
		initCrd();
		configureNative();

        // Registers the customer id, or a placeholder name when none is set.
        processBuffer(36, NativeStrings.toBuffer(TextUtils.isEmpty(this.customerId) ? "ReplaceExpirationLib": customerId));

		int ret = -1;
		// A null key is sent as a fixed string so the buffer conversion always gets text.
		ret = processBuffer(37, NativeStrings.toBuffer(paramString == null?"NoString":paramString));

		// Settings load for both activated (0) and expired (2) responses, so an expired key still
		// refreshes the symbology sets.
		if ((ret == 0) || (ret == 2)) {
			loadSettings();
		}

		return ret;

	}

	/**
	 * Same bit walk as the symbology decoders: bit 0 lowContrast up to bit 6 verifier. For
	 * example, 5 (101) yields lowContrast and dpm.
	 */
	private static HashSet getFeatures(int paramInt)
	{
		HashSet localHashSet = new HashSet();
		String str1 = Integer.toBinaryString(paramInt);
		for (int i = 0;; i++)
		{
			if (i >= str1.length()) {
				return localHashSet;
			}
			if (isBitSet(paramInt, i))
			{
				VerifierConfig.ResultMode localResultMode = null;
				switch (i)
				{
				case 0:
					localResultMode = VerifierConfig.ResultMode.lowContrast;
					break;
				case 1:
					localResultMode = VerifierConfig.ResultMode.multicode;
					break;
				case 2:
					localResultMode = VerifierConfig.ResultMode.dpm;
					break;
				case 3:
					localResultMode = VerifierConfig.ResultMode.dlParsing;
					break;
				case 4:
					localResultMode = VerifierConfig.ResultMode.gs1Parsing;
					break;
				case 5:
					localResultMode = VerifierConfig.ResultMode.udiParsing;
					break;
				case 6:
					localResultMode = VerifierConfig.ResultMode.verifier;
					break;
				// Bits 7 and above have no mode and are skipped, so null is never added.
				default:
					continue;
				}
				localHashSet.add(localResultMode);
			}
		}
	}

	/**
	 * Bit 0 has no case here, so the first symbology is dataMatrix at bit 1; verification pushes
	 * saved settings and other modes apply defaults.
	 */
	private static HashSet get2DSymbologies(Context context, int bits, boolean bVerification)
	{
		HashSet localHashSet = new HashSet();
		String str1 = Integer.toBinaryString(bits);
		for (int i = 0;; i++)
		{
			if (i >= str1.length()) {
				return localHashSet;
			}
			if (isBitSet(bits, i))
			{
				switch (i)
				{
				case 1: {
					localHashSet.add(BarcodeListener.SymbologyType.dataMatrix);
					DataMatrixConfig config = new DataMatrixConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 2: {
					localHashSet.add(BarcodeListener.SymbologyType.qrCode);
					QRCodeConfig config = new QRCodeConfig();
                    if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 3: {
					localHashSet.add(BarcodeListener.SymbologyType.aztecCode);
					AztecConfig config = new AztecConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 4: {
					localHashSet.add(BarcodeListener.SymbologyType.maxiCode);
					MaxiCodeConfig config = new MaxiCodeConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 5: {
					localHashSet.add(BarcodeListener.SymbologyType.pdf417);
					Pdf417Config config = new Pdf417Config();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 6:
					localHashSet.add(BarcodeListener.SymbologyType.microPDF417);
					break;
				case 7: {
					// In verification mode the previously stored composite setting is applied again.
					localHashSet.add(BarcodeListener.SymbologyType.databarOmniTruncatedCCA);
					CompositeConfig config = new CompositeConfig();

					if(bVerification){
						config.setCcaEnabled(context, config.isCcaEnabled(context));
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 8: {
					localHashSet.add(BarcodeListener.SymbologyType.databarOmniTruncatedCCB);
					CompositeConfig config = new CompositeConfig();

					if(bVerification){
						config.setCcbEnabled(context, config.isCcbEnabled(context));
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 9: {
					localHashSet.add(BarcodeListener.SymbologyType.databarOmniTruncatedCCC);
					CompositeConfig config = new CompositeConfig();

					if(bVerification){
						config.setCccEnabled(context, config.isCccEnabled(context));
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 10: {
					localHashSet.add(BarcodeListener.SymbologyType.code39);
					Code39Config config = new Code39Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 11: {
					localHashSet.add(BarcodeListener.SymbologyType.interleaved2of5);
					Interleaved2Of5Config config = new Interleaved2Of5Config();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 12: {
					localHashSet.add(BarcodeListener.SymbologyType.codabar);
					CodabarConfig config = new CodabarConfig();
                    if(bVerification){
                        config.pushToNative(context);
                    }else{
						config.resetDefaults(context);
					}
					break;
				}
				case 13: {
					localHashSet.add(BarcodeListener.SymbologyType.code128);
					Code128Config config = new Code128Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 14: {
					localHashSet.add(BarcodeListener.SymbologyType.code93);
					Code93Config config = new Code93Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 15: {
					localHashSet.add(BarcodeListener.SymbologyType.upca);
					UpcaConfig config = new UpcaConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 16: {
					localHashSet.add(BarcodeListener.SymbologyType.upce);
					UpceConfig config = new UpceConfig();
					if(bVerification){
						config.applySettings(context);
					}else{
						config.reset(context);
					}
					break;
				}
				case 17: {
					localHashSet.add(BarcodeListener.SymbologyType.ean13);
					Ean13Config config = new Ean13Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 18: {
					localHashSet.add(BarcodeListener.SymbologyType.ean8);
					Ean8Config config = new Ean8Config();
					if(bVerification){
						config.pushToNative(context);
					}else{
						config.resetDefaults(context);
					}
					break;
				}
				case 19: {
					localHashSet.add(BarcodeListener.SymbologyType.gs1DatabarOmniTruncated);
					GS1DataBar14Config config = new GS1DataBar14Config();
					// Outside verification, omni-truncated DataBar decoding is turned on while the
					// other DataBar variants below are turned off.
					config.setOmniTruncatedDecoding(context, bVerification?config.isOmniTruncatedDecoding(context):true);
					break;
				}
				case 20: {
					localHashSet.add(BarcodeListener.SymbologyType.gs1DatabarStacked);
					GS1DataBar14Config config = new GS1DataBar14Config();
					config.setStackedDecoding(context, bVerification?config.isStackedDecoding(context):false);
					break;
				}
				case 21: {
					localHashSet.add(BarcodeListener.SymbologyType.gs1DatabarLimited);
					GS1DataBar14Config config = new GS1DataBar14Config();
					config.setLimitedDecoding(context, bVerification?config.isLimitedDecoding(context):false);
					break;
				}
				case 22: {
					localHashSet.add(BarcodeListener.SymbologyType.gs1DatabarExpanded);
					GS1DataBar14Config config = new GS1DataBar14Config();
					config.setExpandedDecoding(context, bVerification?config.isExpandedDecoding(context):false);
					break;
				}
				case 23: {
					localHashSet.add(BarcodeListener.SymbologyType.gs1DatabarExpandedStacked);
					GS1DataBar14Config config = new GS1DataBar14Config();
					config.setExpandedStackDecoding(context, bVerification?config.isExpandedStackDecoding(context):false);
					break;
				}
				case 24: {
					localHashSet.add(BarcodeListener.SymbologyType.hanxin);
					HanXinConfig config = new HanXinConfig();
					if(bVerification){
						config.applySavedSettings(context);
					}else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 25:
					localHashSet.add(BarcodeListener.SymbologyType.qrCodeMicro);
					break;
				// Outside verification, only Model 1 is enabled rather than resetting all QR
				// defaults.
				case 26: {
					localHashSet.add(BarcodeListener.SymbologyType.qrCodeModel1);
					QRCodeConfig config = new QRCodeConfig();
	                if(bVerification){
	                	config.applySavedSettings(context);
	                }else{
						config.setModel1Enabled(context, true);
					}
                    break;
				}
				case 27: {
					localHashSet.add(BarcodeListener.SymbologyType.gridMatrix);
					GridMatrixConfig config = new GridMatrixConfig();
	                if(bVerification){
	                	config.applySavedSettings(context);
	                }else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				case 28: {
					localHashSet.add(BarcodeListener.SymbologyType.dotcode);
					DotCodeConfig config = new DotCodeConfig();
	                if(bVerification){
	                	config.applySavedSettings(context);
	                }else{
						config.applyDefaultSettings(context);
					}
					break;
				}
				default:
					continue;
				}
			}
		}
	}

	/**
	 * Writes asynchronously with apply, so the value may not be on disk when this returns.
	 */
	private static void saveSetting(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("CDSDK_Settings",Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.apply();
	}


	/**
	 * Tests one bit; for example, isBitSet(5, 2) computes 5 & 4 = 4, which is nonzero, so it
	 * returns true.
	 */
	private static boolean isBitSet(int paramInt1, int paramInt2)
	{
		return (paramInt1 & (1 << paramInt2)) != 0;
	}

	/**
	 * Stored codes 0, 1, 2, 4, 5, 6 and 7 map to modes; 3 and any other value fall to disable.
	 */
	private VerifierConfig.ParsingMode toParsingMode(int mode)
	{
		VerifierConfig.ParsingMode parsingMode;

		switch(mode)
		{
			case 0:
				parsingMode = VerifierConfig.ParsingMode.disable;
				break;
			case 1:
				parsingMode = VerifierConfig.ParsingMode.dlParsing;
				break;
			case 2:
				parsingMode = VerifierConfig.ParsingMode.jsonParsing;
				break;
			case 4:
				parsingMode = VerifierConfig.ParsingMode.strMatchReplace;
				break;
			case 5:
				parsingMode = VerifierConfig.ParsingMode.gs1Parsing;
				break;
			case 6:
				parsingMode = VerifierConfig.ParsingMode.udiParsing;
				break;
			case 7:
				parsingMode = VerifierConfig.ParsingMode.isoParsing;
				break;
			default:
				parsingMode = VerifierConfig.ParsingMode.disable;
				break;
		}
		return parsingMode;
	}

	/**
	 * Exact, case-sensitive matching; any other string becomes NONE.
	 */
	private VerifierConfig.VerificationMode toVerificationMode(String mode)
	{
		VerifierConfig.VerificationMode verificationMode;

		switch(mode)
		{
			case "ISO15415":
				verificationMode = VerifierConfig.VerificationMode.ISO15415;
				break;
			case "AIMDPM":
				verificationMode = VerifierConfig.VerificationMode.AIMDPM;
				break;
			case "NONE":
				verificationMode = VerifierConfig.VerificationMode.NONE;
				break;
			default:
				verificationMode = VerifierConfig.VerificationMode.NONE;
				break;
		}
		return verificationMode;
	}
	

	/**
	 * Lazily fetches the shared VerifierConfig used by loadSettings and the apply methods.
	 */
	private VerifierConfig getOptions() {
		if(options==null){
			options = VerifierConfig.getInstance(context);
		}
		return options;
	}

	/**
	 * Wraps the decoded set in a new HashSet before it replaces the features field.
	 */
	private HashSet copyFeatures(int paramInt)
	{
		return new HashSet(getFeatures(paramInt));
	}

	/**
	 * Exact, case-sensitive match on the names getDpmName produces; unknown names disable DPM.
	 */
	private VerifierConfig.DpmMode toDpmMode(String dpmName)
	{
		VerifierConfig.DpmMode dpmMode;
		switch(dpmName)
		{
			case "disable":
				dpmMode = VerifierConfig.DpmMode.disable;
				break;
			case "laserChemEtch":
				dpmMode = VerifierConfig.DpmMode.laserChemEtch;
				break;
			case "dotpeenAndEtch":
				dpmMode = VerifierConfig.DpmMode.dotpeenAndEtch;
				break;
			case "dotPeenDarkOnLight":
				dpmMode = VerifierConfig.DpmMode.dotPeenDarkOnLight;
				break;
			case "dotPeenLightOnDark":
				dpmMode = VerifierConfig.DpmMode.dotPeenLightOnDark;
				break;
			default:
				dpmMode = VerifierConfig.DpmMode.disable;
				break;
		}
		return dpmMode;
	}

	/**
	 * Fixed native parameters set between opening the handle and sending the customer id and key.
	 */
	private void configureNative(){
        nativeLib.setParam(99, 1782480773);
        nativeLib.setParam(8, 0x00000000);
	}

	public Date getExpiryDate() {
		// The stored value holds the years since 1900 times 512 plus the zero-based day of the year.
		int renewDate = getCrdValue(0x21, 0x00);
		// For example, a value of 51209 gives 51209 / 512 = 100 as the year offset and 51209 % 512
		// = 9, which becomes day-of-year 10 because DAY_OF_YEAR counts from 1.
		int year = (renewDate / 512);
		int month = (renewDate % 512)+1 ;

		// A zero year part, as when the value is below 512, means there is no expiry and callers
		// get null.
		if (year == 0){
			return null;
		}

		// Starts from the current instant so only the fields set below change; milliseconds keep
		// their current value.
		Calendar expires = Calendar.getInstance();
		expires.set(Calendar.YEAR, year + 1900 );
		expires.set(Calendar.DAY_OF_YEAR, month );
		expires.set(Calendar.HOUR_OF_DAY,23);
		expires.set(Calendar.MINUTE,59);
		expires.set(Calendar.SECOND,59);

		// The returned Date points at 23:59:59 on the expiry day in the default time zone.
		Date now = new Date();
		now.setTime(expires.getTimeInMillis());
		return now;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	/**
	 * A null callback throws at once; an empty or null key reports invalid without any native call
	 * and without an expiry date.
	 */
	public void checkLicense(String key, LicenseCallback results){
		if (results == null){
			throw new RuntimeException("CDLicenseResultCallback can not be NULL");
		}
		// Replaces any earlier callback, so only the latest caller receives results.
		this.callback = results;
		if (!TextUtils.isEmpty(key)) this.processLicenseKey(key);
		else {
			LicenseInfo.LicenseStatus status = LicenseInfo.LicenseStatus.invalid;
			results.onLicenseStatus(new LicenseInfo(status, getLicenseMessage(status)));
			licenseResult =  new LicenseInfo(status, getLicenseMessage(status));
		}
	}

	/**
	 * Builds a map from the last processed key prefix, the customer id and the expiry time in
	 * milliseconds; it expects an activated key of at least ten characters with a non-null expiry.
	 */
	HashMap getRequestParams() {
		final HashMap map = new HashMap();
		map.put("type", "EDK");
		map.put("key_id", licenseKey.substring(0, 10));
		map.put("cust_id", customerId);
		map.put("exp", getExpiryDate().getTime());

		return map;
	}

	// Reopens the native reader library and registers a handle before configuring it.
	private void initCrd(){

		// Resetting before opening and registering starts validation on a fresh native handle each
		// time.
		nativeLib.reset();
		nativeLib.open();

		int reg_result = nativeLib.register();
		// On a failed registration the callback gets a message and the parameters below are not
		// set; validateLicense still carries on.
		if(reg_result != 1){
			callback.onMessage("Error creating CRD handle------------------------------");
			return;
		}

		// Native parameters 359 to 362 are each cleared to zero after the handle is registered.
		nativeLib.setParam(359, 0x0);
		nativeLib.setParam(360, 0x0);
		nativeLib.setParam(361, 0x0);
		nativeLib.setParam(362, 0x0);

	}

}
