/*
 * Opens the device's own auto-start management screen so the user can let this app start by
 * itself, then shows step-by-step text matched to the screen that actually opened. The device
 * family is worked out once from the build manufacturer and brand. openAutoStartSettings turns
 * that family into an ordered list of candidate intents, appends the system settings home as a
 * last resort, and launches the first one that starts without throwing. The destination of the
 * launched candidate is saved in private shared preferences so lastDestinationGuide can rebuild
 * the same guide later. Both methods build their text through buildGuideMessage.
 */
package com.ixvelia.remotecontrol.host

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ixvelia.remote.official.R
import java.util.Locale

/**
 * The given context is kept so launches can start from it directly when it is an Activity; the
 * application context is used for preferences, strings and toasts.
 */
class AutoStartSettingsNavigator(private val context: Context) {
    private val appContext = context.applicationContext
    /**
     * Computed once at construction, so both public methods use the same family and the guide text
     * always matches the candidate list that was tried.
     */
    private val deviceFamily = detectDeviceFamily()

    /**
     * Order inside each list matters: candidates are tried top to bottom and later ones run only
     * when earlier ones fail. If every entry, the settings home included, fails, the saved
     * destination is cleared and a toast asks the user to search manually.
     */
    fun openAutoStartSettings() {
        // The overlay is dismissed before any launch; a new guide is shown below only when a
        // launch succeeds.
        PermissionGuideOverlay.dismiss()
        val candidates = when (deviceFamily) {
            // The explicit activity is tried first, then an action intent limited to the same
            // package with the default category, which the system resolves to whichever activity
            // there declares that action.
            DeviceFamily.XIAOMI -> listOf(
                createCandidate(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                    Destination.APP_LIST,
                ),
                Candidate(
                    Intent("miui.intent.action.OP_AUTO_START")
                        .setPackage("com.miui.securitycenter")
                        .addCategory(Intent.CATEGORY_DEFAULT),
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.HUAWEI -> huaweiCandidates("com.huawei.systemmanager")
            // Its own system-manager package is tried first, then the same four paths under the
            // other package, giving eight candidates in all.
            DeviceFamily.HONOR -> huaweiCandidates("com.hihonor.systemmanager") +
                huaweiCandidates("com.huawei.systemmanager")

            DeviceFamily.OPPO -> oppoCandidates()
            // Its own chain-launch list comes first, then all four oppoCandidates are spread in
            // after it.
            DeviceFamily.ONEPLUS -> listOf(
                createCandidate(
                    "com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                    Destination.APP_LIST,
                ),
                *oppoCandidates().toTypedArray(),
            )

            DeviceFamily.VIVO -> listOf(
                createCandidate(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    Destination.APP_LIST,
                ),
                createCandidate(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                    Destination.APP_LIST,
                ),
                createCandidate(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.MEIZU -> listOf(
                createCandidate(
                    "com.meizu.safe",
                    "com.meizu.safe.permission.SmartBGActivity",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.ASUS -> listOf(
                createCandidate(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity",
                    Destination.APP_LIST,
                ),
                Candidate(
                    Intent().apply {
                        // The second entry is an entry activity that also receives a data URI
                        // naming the auto-start function.
                        component = ComponentName(
                            "com.asus.mobilemanager",
                            "com.asus.mobilemanager.entry.FunctionActivity",
                        )
                        data = Uri.parse("mobilemanager://function/entry/AutoStart")
                    },
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.LETV -> listOf(
                createCandidate(
                    "com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity",
                    Destination.APP_LIST,
                ),
                Candidate(
                    Intent("com.letv.android.permissionautoboot")
                        .setPackage("com.letv.android.letvsafe"),
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.TRANSSION -> listOf(
                createCandidate(
                    "com.transsion.phonemaster",
                    "com.cyin.himgr.autostart.AutoStartActivity",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.LENOVO -> listOf(
                createCandidate(
                    "com.lenovo.security",
                    "com.lenovo.security.purebackground.PureBackgroundActivity",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.ZTE -> listOf(
                createCandidate(
                    "com.zte.heartyservice",
                    "com.zte.heartyservice.autorun.AppAutoRunManager",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.GIONEE -> listOf(
                createCandidate(
                    "com.gionee.softmanager",
                    "com.gionee.softmanager.MainActivity",
                    Destination.APP_LIST,
                ),
            )

            DeviceFamily.COOLPAD -> listOf(
                createCandidate(
                    "com.yulong.android.security",
                    "com.yulong.android.seccenter.tabbarmain",
                    Destination.APP_LIST,
                ),
                createCandidate(
                    "com.yulong.android.coolsafe",
                    "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity",
                    Destination.APP_LIST,
                ),
            )

            // No vendor candidates here, so the settings home fallback below is the only entry
            // tried.
            DeviceFamily.OTHER -> emptyList()
        }

        // The settings home is appended to every family's list, so it is reached only after all
        // vendor entries fail; for OTHER it is the sole entry.
        val fallbackCandidates = candidates + Candidate(
            Intent(android.provider.Settings.ACTION_SETTINGS),
            Destination.SETTINGS_HOME,
        )
        // Try each entry in order; the first one that starts successfully wins.
        val launched = fallbackCandidates.firstOrNull { launchIntent(it.intent) }
        if (launched != null) {
            // The enum name, not its ordinal, is stored so lastDestinationGuide can parse it back
            // with valueOf.
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_DESTINATION, launched.destination.name)
                .apply()
            val appName = appContext.getString(R.string.app_name)
            val guide = buildGuideMessage(deviceFamily, launched.destination, appName)
            // When show returns false, the same guide text is shown as a long toast instead.
            if (!PermissionGuideOverlay.show(
                    context,
                    PermissionGuideOverlay.Guide("开启自启动权限", guide),
                )
            ) {
                Toast.makeText(appContext, guide, Toast.LENGTH_LONG).show()
            }
            Log.i(TAG, "自启动设置已打开: family=$deviceFamily, destination=${launched.destination}")
        } else {
            // Clearing the key makes lastDestinationGuide fall back to SETTINGS_HOME instead of
            // describing a screen that did not open this time.
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_LAST_DESTINATION)
                .apply()
            Toast.makeText(
                appContext,
                "无法打开系统设置，请手动搜索「自启动」或「应用启动管理」",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Rebuilds the guide for the screen the last call opened, without launching anything. A
     * missing key or a name that is no longer a constant makes valueOf throw inside runCatching,
     * giving SETTINGS_HOME. Example: a stored LEGACY_PROTECTED_LIST on a HUAWEI device returns the
     * protected-apps guide.
     */
    fun lastDestinationGuide(): String {
        val name = appContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_DESTINATION, null)
        var destination = name?.let { runCatching { Destination.valueOf(it) }.getOrNull() }
            ?: Destination.SETTINGS_HOME
        if (
            destination == Destination.APP_DETAILS ||
            destination == Destination.VENDOR_APP_DETAILS
        ) {
            destination = Destination.SETTINGS_HOME
        }
        val appName = appContext.getString(R.string.app_name)
        return buildGuideMessage(deviceFamily, destination, appName)
    }

    /**
     * Four component paths across three package names; ONEPLUS reuses this whole list after its
     * own entry.
     */
    private fun oppoCandidates(): List<Candidate> = listOf(
        createCandidate(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            Destination.APP_LIST,
        ),
        createCandidate(
            "com.oppo.safe",
            "com.oppo.safe.permission.startup.StartupAppListActivity",
            Destination.APP_LIST,
        ),
        createCandidate(
            "com.coloros.safecenter",
            "com.coloros.safecenter.startupapp.StartupAppListActivity",
            Destination.APP_LIST,
        ),
        createCandidate(
            "com.color.safecenter",
            "com.color.safecenter.permission.startup.StartupAppListActivity",
            Destination.APP_LIST,
        ),
    )

    /**
     * Builds four candidates from one system-manager package: two start-up list activities, an
     * action intent carrying this app's package name under two extra keys, and an older
     * protected-apps list. Only the last is tagged LEGACY_PROTECTED_LIST, so its guide talks about
     * protecting the app instead of the start-up switches.
     */
    private fun huaweiCandidates(packageName: String): List<Candidate> = listOf(
        createCandidate(
            packageName,
            "$packageName.startupmgr.ui.StartupNormalAppListActivity",
            Destination.APP_LIST,
        ),
        createCandidate(
            packageName,
            "$packageName.appcontrol.activity.StartupAppControlActivity",
            Destination.APP_LIST,
        ),
        Candidate(
            Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER")
                .setPackage(packageName)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("packageName", appContext.packageName)
                .putExtra("extra_pkgname", appContext.packageName),
            Destination.APP_LIST,
        ),
        createCandidate(
            packageName,
            "$packageName.optimize.process.ProtectActivity",
            Destination.LEGACY_PROTECTED_LIST,
        ),
    )

    /**
     * Returns true only when startActivity did not throw. A missing or unexported component
     * throws, which is caught, logged and turned into false so the caller moves on to the next
     * candidate.
     */
    private fun launchIntent(intent: Intent): Boolean {
        return try {
            // From an Activity the new screen joins its task; from any other context
            // FLAG_ACTIVITY_NEW_TASK is required by the platform, so it is added here, changing
            // the candidate's intent itself.
            if (context is Activity) {
                context.startActivity(intent)
            } else {
                appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            Log.i(TAG, "设置组件已启动: ${intent.component}")
            true
        } catch (error: Exception) {
            // Action-based candidates have no component, so the action string is logged instead.
            Log.w(TAG, "自启动入口不可用: ${intent.component ?: intent.action}: ${error.message}")
            false
        }
    }

    /**
     * Builds an explicit intent for one activity class in one package, with no action or extras.
     */
    private fun createCandidate(
        packageName: String,
        className: String,
        destination: Destination,
    ) = Candidate(
        Intent().apply { component = ComponentName(packageName, className) },
        destination,
    )

    private enum class DeviceFamily {
        XIAOMI,
        HUAWEI,
        HONOR,
        OPPO,
        ONEPLUS,
        VIVO,
        MEIZU,
        ASUS,
        LETV,
        TRANSSION,
        LENOVO,
        ZTE,
        GIONEE,
        COOLPAD,
        OTHER,
    }

    /**
     * Selects the guide text and is saved by name, so renaming a constant makes previously saved
     * values fall back to SETTINGS_HOME.
     */
    private enum class Destination {
        APP_LIST,
        LEGACY_PROTECTED_LIST,
        VENDOR_APP_DETAILS,
        SETTINGS_HOME,
        APP_DETAILS,
    }

    /**
     * Pairs one intent with the kind of screen it is expected to open.
     */
    private data class Candidate(val intent: Intent, val destination: Destination)

    private companion object {
        const val TAG = "AutoStartNavigator"
        const val PREFS_NAME = "autostart_navigation"
        const val KEY_LAST_DESTINATION = "last_destination"

        /**
         * Checks run top to bottom and the first match wins, so order settles overlaps: honor is
         * tested before huawei, and oneplus before oppo. Matching is by substring, so for example
         * "360" anywhere in either field gives COOLPAD. Example: MANUFACTURER "HUAWEI" with BRAND
         * "HONOR" gives "huawei honor", which returns HONOR.
         */
        fun detectDeviceFamily(): DeviceFamily {
            // listOfNotNull drops a null field so the joined text never holds "null"; Locale.ROOT
            // keeps lowercasing independent of the device language.
            val identity = listOfNotNull(Build.MANUFACTURER, Build.BRAND)
                .joinToString(" ")
                .lowercase(Locale.ROOT)
            return when {
                listOf("xiaomi", "redmi", "poco").any(identity::contains) -> DeviceFamily.XIAOMI
                identity.contains("honor") -> DeviceFamily.HONOR
                identity.contains("huawei") -> DeviceFamily.HUAWEI
                identity.contains("oneplus") -> DeviceFamily.ONEPLUS
                listOf("oppo", "realme").any(identity::contains) -> DeviceFamily.OPPO
                listOf("vivo", "iqoo").any(identity::contains) -> DeviceFamily.VIVO
                identity.contains("meizu") -> DeviceFamily.MEIZU
                identity.contains("asus") -> DeviceFamily.ASUS
                listOf("letv", "leeco").any(identity::contains) -> DeviceFamily.LETV
                listOf("tecno", "infinix", "itel", "transsion").any(identity::contains) ->
                    DeviceFamily.TRANSSION
                identity.contains("lenovo") -> DeviceFamily.LENOVO
                listOf("zte", "nubia", "redmagic").any(identity::contains) -> DeviceFamily.ZTE
                identity.contains("gionee") -> DeviceFamily.GIONEE
                listOf("coolpad", "yulong", "360").any(identity::contains) -> DeviceFamily.COOLPAD
                else -> DeviceFamily.OTHER
            }
        }

        /**
         * Rules are checked in order and the first match returns, with the HUAWEI/HONOR texts
         * ahead of the general ones. Example: VIVO with SETTINGS_HOME gets the general search
         * guide, because the VIVO-specific text applies only to APP_LIST.
         */
        fun buildGuideMessage(
            family: DeviceFamily,
            destination: Destination,
            appName: String,
        ): String {
            if (destination == Destination.APP_LIST &&
                (family == DeviceFamily.HUAWEI || family == DeviceFamily.HONOR)
            ) {
                return "1. 在应用启动管理列表找到【$appName】\n" +
                        "2. 关闭【自动管理】\n" +
                        "3. 开启【允许自启动】【允许关联启动】【允许后台活动】"
            }
            if (destination == Destination.LEGACY_PROTECTED_LIST &&
                (family == DeviceFamily.HUAWEI || family == DeviceFamily.HONOR)
            ) {
                return "1. 在【受保护应用】列表找到【$appName】\n" +
                        "2. 开启对应开关，将应用设为【受保护】"
            }
            // All three fallback destinations share one text for these two families, telling the
            // user to search settings for the start-up management screen.
            if ((destination == Destination.SETTINGS_HOME ||
                        destination == Destination.APP_DETAILS ||
                        destination == Destination.VENDOR_APP_DETAILS) &&
                (family == DeviceFamily.HUAWEI || family == DeviceFamily.HONOR)
            ) {
                return "未能直接进入【应用启动管理】，请按以下步骤设置：\n" +
                        "1. 点击设置顶部搜索，输入【应用启动管理】\n" +
                        "2. 搜到后进入，找到【$appName】\n" +
                        "3. 关闭【自动管理】\n" +
                        "4. 开启【允许自启动】【允许关联启动】【允许后台活动】\n" +
                        "如果搜索不到，尝试搜索【启动管理】，或在【手机管家】中找到【应用启动管理】；未找到入口前请勿确认已完成"
            }
            // Every other family gets a general search guide that also warns against confirming
            // before the switch is found and turned on.
            if (destination == Destination.SETTINGS_HOME ||
                destination == Destination.APP_DETAILS ||
                destination == Destination.VENDOR_APP_DETAILS
            ) {
                return "未能直接进入自启动列表，请按以下步骤设置：\n" +
                        "1. 点击手机系统设置顶部搜索，输入【自启动】（找不到时搜索【应用启动管理】或【后台启动】）\n" +
                        "2. 进入搜索结果中的应用列表，找到【$appName】\n" +
                        "3. 开启【自启动/允许自动启动】；如有【允许后台运行】，一并开启\n" +
                        "未找到入口或未开启前，请勿确认已完成"
            }
            if (destination == Destination.APP_LIST && family == DeviceFamily.VIVO) {
                return "1. 在后台启动应用列表找到【$appName】\n" +
                        "2. 开启【允许后台运行】或自启动开关"
            }
            if (destination == Destination.APP_LIST) {
                return "1. 在自启动应用列表找到【$appName】\n" +
                        "2. 开启【自启动】或【允许自动启动】"
            }
            // Reached only by LEGACY_PROTECTED_LIST with a family other than HUAWEI or HONOR,
            // since every other combination returns above.
            return "在列表中找到【$appName】，允许自启动和后台运行"
        }
    }
}
