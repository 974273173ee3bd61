/*
 * Applies a metadata command in two steps. Each application id/name pair is written to the id map
 * store, and non-empty barcode scanning license fields are saved on the device info provider. Both
 * collaborators come from the cloud manager at construction, and the cloud settings serve as the
 * base reader's store.
 */
package app.sync3;

import util.StringUtils;

import com.ixlalix.operations.sync.thrift.SyncResponseMetadataCommandTO;

import java.util.Map;

import app.cloud.CloudManager;
import app.db.IdMapStore;
import app.db.StoreException;
import connection.SyncConnection;
import logging.SyncLogger;
import app.settings.DeviceInfoProvider;
import sync.AbstractReader;

public class MetadataCommandHandler extends AbstractReader {

	private final DeviceInfoProvider deviceInfo;
	private final IdMapStore idMapStore;
	
	public MetadataCommandHandler(CloudManager cloudManager, SyncConnection conn, SyncLogger logger) {
		super(conn, logger, cloudManager.getCloudSettings());
		deviceInfo = cloudManager.getLoginState();
		idMapStore = store.getIdMapStore();
	}

	public void handleMetadata(SyncResponseMetadataCommandTO cmd) throws StoreException {
		Map<Integer, String> appNameMap = cmd.applications;
		// A missing applications map skips the id mapping, but the license fields are still
		// processed.
		if (appNameMap != null) {
			for (Map.Entry<Integer, String> entry : appNameMap.entrySet()) {
				new StringBuilder().append("MetadataCmd: Application id=")
					.append(entry.getKey()).append(", name=")
					.append(entry.getValue());

				idMapStore.setIdFor(entry.getKey(), entry.getValue());
			}
		}
		// Null or empty license values leave the previously saved values untouched.
		if (!StringUtils.isNullOrEmpty(cmd.barcodeScanningLicenseCustomerId)) {
			deviceInfo.setLicenseCustomerId(cmd.barcodeScanningLicenseCustomerId);
		}
		if (!StringUtils.isNullOrEmpty(cmd.barcodeScanningLicenseKey)) {
			deviceInfo.setLicenseKey(cmd.barcodeScanningLicenseKey);
		}
	}

}
