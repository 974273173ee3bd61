/*
 * Exposes CloudManager operations to clients under numeric method codes. getMethodIds publishes
 * the name-to-code table for ABI version 2, and invoke runs the action for a code. Queries return
 * a string: the version, a JSON list of cloud names, or the current cloud name. Commands return
 * null.
 */
package cloud;

import util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloud.CloudManager;
import service.ServiceModule;

public class ClientMethodDispatcher extends ServiceModule {

    // methods
    protected static final short M_1 = 1;
    protected static final short M_10 = 10;
    protected static final short M_20 = 20;
    protected static final short M_21 = 21;
    protected static final short M_22 = 22;
    protected static final short M_40 = 40;


    public ClientMethodDispatcher(CloudManager app) {
        super(app);
    }

    @Override
    public Object invoke(int version, short methodCode, Map<String, Object> argumentMap) throws Exception {
        // Codes with no case here reach the default branch and throw.
        switch (methodCode) {
            case M_10:
                cloudManager.resetClient();
                break;
            case M_1:
                return "1.1.4";
            case M_20:
                return JsonUtils.toJson(cloudManager.getCloudNames());
            case M_21:
                // A missing cloudName is passed on as null.
                String cloudName = getParameter("cloudName", argumentMap, null);
                cloudManager.selectCloudByName(cloudName);
                break;
            case M_22:
                return cloudManager.getCloudName();
            case M_40:
                String jsonApplicationList = getParameter("applicationNames", argumentMap, null);
                // Without applicationNames nothing is updated, and the call still returns null.
                if (jsonApplicationList != null) {
                    // The decoded JSON is cast to a string list without any check on its element
                    // types.
                    List<String> applicationList = (List<String>)JsonUtils.fromJson(jsonApplicationList);
                    cloudManager.updateApplicationGroups(applicationList);
                }
                break;
            default:
                throw new Exception("Unsupported methodId: " + methodCode);
        }

        return null;
    }

    @Override
    protected Map<String, Short> getMethodIds(short abiVersion) {
        Map<String, Short> methodMap = new HashMap<>();
        // Any other ABI version yields an empty map, so no names are published.
        if (abiVersion == 2) {
            methodMap.put("resetClient", M_10);
            methodMap.put("getCloudList", M_20);
            methodMap.put("setCloud", M_21);
            methodMap.put("getCloudName", M_22);
            methodMap.put("getClientVersion", M_1);
            methodMap.put("setApplicationReferences", M_40);
        }
        return methodMap;
    }
}
