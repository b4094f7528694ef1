/*
 * Checks AutoStartSettingsNavigator for several manufacturers. It starts the first auto-start
 * settings screen that resolves and shows that screen's step guide as a window overlay when
 * overlays are allowed, or as a toast otherwise. The guide is also kept as lastDestinationGuide.
 * When nothing resolves, it starts no activity, shows a toast and gives a generic guide, even with
 * APP_LIST stored as the last destination.
 */
package com.ixvelia.remotecontrol.host

import android.content.ComponentName
import android.content.Context
import android.widget.TextView
import com.ixvelia.remote.official.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AutoStartSettingsNavigatorTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the views added through the app's window manager, which is where the guide overlay
     * ends up.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * With checkActivities on, starting an intent that no registered activity resolves throws. The
     * navigator therefore has to move on until it reaches an entry that exists.
     */
    @Before
    fun onlyResolvableIntentsStart() = shadowOf(app).checkActivities(true)

    @Test
    fun opensTheFirstLaunchableEntryAndShowsItsGuide() {
        ShadowBuild.setManufacturer("Xiaomi")
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // This is the only component registered for this manufacturer, so it is the first entry
        // that can start.
        shadowOf(app.packageManager).addActivityIfNotPresent(miui)
        ShadowSettings.setCanDrawOverlays(true)
        val xiaomi = AutoStartSettingsNavigator(app)
        xiaomi.openAutoStartSettings()
        assertEquals(miui, shadowOf(app).nextStartedActivity.component)
        val guide = "1. 在自启动应用列表找到【远程控制】\n2. 开启【自启动】或【允许自动启动】"
        // single() also checks that exactly one overlay was added, and no toast is shown alongside
        // it.
        val overlay = overlays().single()
        assertEquals(guide, overlay.findViewById<TextView>(R.id.tvGuideMessage).text.toString())
        assertNull(ShadowToast.getLatestToast())
        assertEquals(guide, xiaomi.lastDestinationGuide())

        ShadowBuild.setManufacturer("HUAWEI")
        val protect = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(protect)
        // With overlay permission off, the guide goes to a toast instead and no overlay window is
        // added.
        ShadowSettings.setCanDrawOverlays(false)
        val huawei = AutoStartSettingsNavigator(app)
        huawei.openAutoStartSettings()
        assertEquals(protect, shadowOf(app).nextStartedActivity.component)
        val protectGuide = "1. 在【受保护应用】列表找到【远程控制】\n2. 开启对应开关，将应用设为【受保护】"
        assertEquals(protectGuide, ShadowToast.getTextOfLatestToast())
        assertEquals(protectGuide, huawei.lastDestinationGuide())
        assertEquals(0, overlays().size)
    }

    @Test
    fun tellsTheUserWhenNothingOpens() {
        ShadowBuild.setManufacturer("vivo")
        // A stored APP_LIST destination does not change the outcome when nothing resolves: the
        // guide is still the generic search-based one.
        app.getSharedPreferences("autostart_navigation", 0).edit().putString("last_destination", "APP_LIST").commit()
        val navigator = AutoStartSettingsNavigator(app)
        navigator.openAutoStartSettings()
        // nextStartedActivity is null because none of the intents the navigator tried resolved.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("无法打开系统设置，请手动搜索「自启动」或「应用启动管理」", ShadowToast.getTextOfLatestToast())
        assertEquals(
            "未能直接进入自启动列表，请按以下步骤设置：\n" +
                "1. 点击手机系统设置顶部搜索，输入【自启动】（找不到时搜索【应用启动管理】或【后台启动】）\n" +
                "2. 进入搜索结果中的应用列表，找到【远程控制】\n" +
                "3. 开启【自启动/允许自动启动】；如有【允许后台运行】，一并开启\n" +
                "未找到入口或未开启前，请勿确认已完成",
            navigator.lastDestinationGuide()
        )
    }
}
