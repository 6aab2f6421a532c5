/*
 * Copies the id of the picked card type from the activity's list into its cardTypeId whenever the
 * spinner selection changes.
 */
package com.norbenor.live.activities

import android.view.View
import android.widget.AdapterView

class CardTypeSelectedListener(private val activity: SignUpuserContinueActivity) : AdapterView.OnItemSelectedListener {
    public override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // An entry without an id keeps the earlier cardTypeId.
        if (activity.mCardTypesList!!.get(position).id != null) {
            activity.cardTypeId = activity.mCardTypesList!!.get(position).id
        }
    }

    public override fun onNothingSelected(parent: AdapterView<*>?) {}
}
