/*
 * Keeps a process-wide login flag and hands "interwork" or "intent" URIs to C2SModuleEngagement as
 * a JSON argument. After the flag is stored, setIsLoggedIn calls
 * C2SModuleEngagement.tryToProcessHiveEngagement. processHiveEngagement parses the URI and reports
 * only whether it dispatched the scheme. The two enums pair each constant with a fixed string read
 * through getValue.
 */
package com.daldavel.module.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONObject;

public class ModuleEngagement {
    private static Logger logger = LoggerGroup.createLogger("ModuleManager");
    /**
     * login status
     */
    private static boolean isLoggedIn = false;

    public static boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    public static void setIsLoggedIn(boolean val) {
        // The flag is stored before the call below, so any read of getIsLoggedIn during that call
        // already sees the new value.
        isLoggedIn = val;
        C2SModuleEngagement.tryToProcessHiveEngagement();
    }


    /**
     * Returns true only when the scheme is "interwork" or "intent" and the dispatch call returned
     * without throwing. Any other scheme, or any exception while parsing or building the JSON,
     * gives false.
     */
    public static boolean processHiveEngagement(String from, String scheme) {
        boolean result = false;
        logger.d("[processHiveInterwork] from: " + from + ", scheme: " + scheme);

        try {
            Uri uri = Uri.parse(scheme);
            if(TextUtils.equals(uri.getScheme(), "interwork") || TextUtils.equals(uri.getScheme(), "intent")) {
                String api = uri.getPath();
                // Strips the leading slash, so the path "/open" gives "open". A null or empty path
                // gives "".
                api = TextUtils.isEmpty(api) ? "" : TextUtils.substring(api, 1, api.length());
                JSONObject jsonArgument = new JSONObject();
                // The argument sent is {"scheme": the full original string, "immediately": true,
                // "from": caller tag}.
                jsonArgument.put("scheme", scheme);
                jsonArgument.put("immediately", true);
                jsonArgument.put("from", from);
                String json = jsonArgument.toString();
                C2SModuleEngagement.ProcessScheme(json, new C2SModuleCompletionHandler(){
                    @Override
                    public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                        logger.d("ModuleEngagement interwork processScheme callback.");
                    }
                });
                // Set as soon as ProcessScheme returns, whatever the completion handler later
                // receives.
                result = true;
            } else {
                logger.d("[processHiveInterwork] not hiveinterwork scheme.");
            }
        } catch (Exception e) {
            logger.d("[processHiveInterwork] exception: " + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each constant carries a lowercase module key, read through getValue.
     */
    public enum MODULE_NAME {
        SOCIAL("social"),
        MERCURY("mercury"),
        OFFERWALL("offerwall"),
        GAME("game");

        /**
         * Value
         */
        private String value;

        MODULE_NAME(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * setValue is public here, so changing a message affects every user of that constant in the
     * process.
     */
    public enum ERROR_MESSAGE {
        INVALID_JSON_FORMAT("Invalid json format."),
        INVALID_ARGUMENT("Invalid argument."),
        FAILED_OPERATION("Failed operation.");

        /**
         * Value
         */
        private String value;

        ERROR_MESSAGE(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
