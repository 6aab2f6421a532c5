/*
 * Looks up the emirate at the picked spinner position in the activity's list and asks the activity
 * to load its areas.
 */
package com.norbenor.live.activities

import android.view.View
import android.widget.AdapterView
import com.norbenor.live.pojos.Emirate

class EmirateSelectedListener(private val activity: SignUpuserContinueActivity) : AdapterView.OnItemSelectedListener {
    public override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val mEmirate: Emirate = activity.mEmiratesList!!.get(position)
        // Entries without an id trigger no area request.
        if (mEmirate.id != null) {
            activity.getAreasFromServer(mEmirate.id)
        }
    }

    public override fun onNothingSelected(parent: AdapterView<*>?) {}
}
