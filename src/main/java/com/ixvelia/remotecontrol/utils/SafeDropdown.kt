/*
 * Defers showDropDown to the view's queue and skips it if the activity is finishing or destroyed
 * by then.
 */
package com.ixvelia.remotecontrol.utils

import android.widget.AutoCompleteTextView
import com.ixvelia.remotecontrol.client.ClientActivity

object SafeDropdown {
    fun showDropdownSafely(activity: ClientActivity, field: AutoCompleteTextView) {
        field.post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                field.showDropDown()
            }
        }
    }
}
