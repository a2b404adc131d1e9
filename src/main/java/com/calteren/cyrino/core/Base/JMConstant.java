/*
 * Gathers the string keys the core shares: the field names read from module entries, and the two
 * config file names. It also holds module names used as cache keys and call targets, fixed class
 * names for reflective loading, the JSON keys of the result callback and the field names of
 * jm_config.json. Module names here have to match the module_name values in jm_module_config.json,
 * because BaseModuleManager looks modules up by exact string match.
 */
package com.calteren.cyrino.core.Base;

public class JMConstant {
    /**
     * Field in each module entry that holds the class path BaseModuleManager loads.
     */
    public static final String CLASS_NAME = "module_class_name";
    public static final String SDK_LIST = "sdk_list";
    public static final String SDK_TYPE = "sdk_type";
    public static final String SDK_ID = "sdk_id";
    public static final String PLUGIN_CLASS_NAME = "plugin_class_name";
    public static final String AD_MAPPING = "ad_mapping";
    public static final String EXTR = "extr";
    //模块名
    public static final String MODULE_NAME = "module_name";
    //默认的模块配置文件名称
    public static final String JOY_MODULE_CONFIG = "jm_module_config.json";
    //默认的配置文件名称
    public static final String JOY_CONFIG = "jm_config.json";

    /**
     * 平台层
     */
    public static final class platform {
        /**
         * Used as both wrapper name and function name when init reports an empty module cache.
         */
        public static final String MODULE_NAME = "platform";
        public static final String FUNC_INIT = "init";

    }

    public static final class common {
        /**
         * Fallback receiver: call hands requests for modules that are not loaded to this module's
         * callByType.
         */
        public static final String MODULE_NAME = "common";
    }
    public static final class regionAgreement {
        public static final String MODULE_NAME = "regionAgreement";
    }

    public static final class analytics {
        /**
         * Loaded by this class name in appOnCreate regardless of the config, after which the
         * config entry under MODULE_NAME is skipped.
         */
        public static final String CLASS_NAME = "com.calteren.cyrino.module.analytics.AnalyticsModule";
        public static final String MODULE_NAME = "analytics";

    }

    public static final class privacy {
        public static final String MODULE_NAME = "privacy";
    }

    public static final class push {
        public static final String MODULE_NAME = "push";

    }

    /**
     * 广告模块
     */
    public static final class advert {
        public static final String CLASS_NAME = "com.calteren.cyrino.module.advert.AdvertModule";
        public static final String MODULE_NAME = "advert";

    }

    public static final class share {
        public static final String MODULE_NAME = "share";
        public static final String CLASS_NAME = "com.calteren.cyrino.module.share.ShareModule";
        public static final String FUNC_INIT = "init";

    }

    public static final class tools {
        public static final String MODULE_NAME = "tools";
    }

    public static final class webview {
        public static final String MODULE_NAME = "webview";
    }
    public static final class webviewPage {
        public static final String MODULE_NAME = "webviewPage";
        public static final String CLASS_NAME = "com.calteren.cyrino.module.webviewpage.WebViewPageModule";
    }
    public static final class permission {
        public static final String MODULE_NAME = "permission";
        public static final String CLASS_NAME = "com.calteren.cyrino.module.permission.PermissionModule";
    }
    /**
     * 公共回调
     */
    public static final class callback {
        /**
         * Keys of the JSON string that moduleCallback sends: an int code plus string msg and data.
         */
        public static final String CALLBACK_CODE_STR = "code";
        public static final String CALLBACK_MSG_STR = "msg";
        public static final String CALLBACK_DATA_STR = "data";
    }

    /**
     * 服务器配置Keys
     */
    public static final class servers {
        /**
         * Child names under the servers node of jm_config.json, passed as the key to
         * JMBaseConfig.getServerConfig.
         */
        public static final String SDK_CONFIG = "sdk_config_server";
        public static final String ACORE = "acore";
        public static final String COMMON = "common";
        public static final String CALTEREN_ACCOUNT = "calteren_account";
        public static final String ANALYTICS = "analytics";
        public static final String OU_SERVICE = "ou_service";
        public static final String HELP_CENTER = "help_center";
        public static final String PRIVACY = "privacy";
        public static final String CUSTOMER = "customer";
        public static final String PUSH = "push";
    }

    /**
     * 配置Keys
     */
    public static final class JMConfig {
        /**
         * Field names in jm_config.json; JMBaseConfig reads is_landscape as an int and the ones it
         * exposes as strings with optString.
         */
        public static final String APP_ID = "app_id";
        public static final String ENV = "env";
        public static final String GAME_CODE = "game_code";
        public static final String BUILD_ID = "build_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String BUNDLE_ID = "bundle_id";
        public static final String PACKAGE_ID = "package_id";
        public static final String APP_SECRET = "app_secret";
        public static final String REGION = "region";
        public static final String IS_LANDSCAPE = "is_landscape";
        public static final String DESCRIPTION = "description";
    }

    /**
     * jmsdk服务器配置
     */
    public static final class JMConfigCYRINO {
        public static final String ENV = "env";
        //游戏代码
        public static final String GAME_CODE = "game_code";
        //包号
        public static final String PACKAGE_CODE = "package_code";
        public static final String WEB_HOST = "web_host";
        public static final String API_HOST = "api_host";
        //账号登录
        public static final String CALTEREN_LOGIN_HOST = "calteren_login_host";
        public static final String WEB_LOGIN_HOST = "web_login_host";
        //语言区域
        public static final String REGION = "region";
    }
}
