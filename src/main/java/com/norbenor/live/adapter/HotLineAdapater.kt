/*
 * Shows hotline entries as clickable list rows and reports each tap back by its position. The
 * backing list can be replaced through setHotlineList, and is read again on every count and bind.
 * An optional AddClickListener, set through setAddClickListener, receives the row taps.
 */
package com.norbenor.live.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbenor.live.R
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.CommonFuns

import java.text.SimpleDateFormat
import java.util.Date

public class HotLineAdapater(private val context: Context?, private var mList: List<HotLine>?) : RecyclerView.Adapter<HotLineAdapater.MyViewHolder>() {
    private var addClickListener: AddClickListener? = null
    var type = 0
    var date: Date? = null
    var sourceFormat: SimpleDateFormat? = null
    var destFormat: SimpleDateFormat? = null
    var formattedDate: String? = null

    fun setAddClickListener(addClickListener: AddClickListener?) {
        this.addClickListener = addClickListener
    }

    /**
     * Replaces the backing list without notifying the adapter, so the caller must notify it. The
     * list must be non-null by the next count or bind.
     */
    fun setHotlineList(list: List<HotLine>?) {
        mList = list
    }


    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_suggestion_list, parent, false)
        return MyViewHolder(itemView)
    }

    public override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = mList!![position]
        // A field whose text is the word "null" shows the nodata string resource instead of that
        // text. The status field below follows the same rule.
        if (data.suggestioNo == "null") {
            holder.mTextSuggestion.setText(R.string.nodata)
        } else {
            holder.mTextSuggestion.text = data.suggestioNo
        }
        sourceFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        destFormat = SimpleDateFormat("EEEE, MMMM dd, yyyy")
        holder.mTextDate.text = CommonFuns.convertNewDate(data.date)
        holder.mTextTitle.text = data.title
        if (data.status == "null") {
            holder.mTextStatus.setText(R.string.nodata)
        } else {
            holder.mTextStatus.text = data.status
        }
        // The position is captured when the row is bound. The listener field is read only when the
        // row is tapped, so a listener set after binding still gets clicks. If no listener is set,
        // a tap does nothing.
        holder.layout.setOnClickListener { view ->
            if (addClickListener != null) {
                addClickListener!!.onLayoutClick(position)
            }
        }
    }

    public override fun getItemCount(): Int {
        // Throws if the list is null, so a non-null list must be supplied before the RecyclerView
        // lays out.
        return mList!!.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mTextSuggestion: TextView
        var mTextDate: TextView
        var mTextTitle: TextView
        var mTextStatus: TextView
        var layout: RelativeLayout

        init {
            mTextSuggestion = view.findViewById(R.id.text_suggestion)
            mTextDate = view.findViewById(R.id.text_date_1)
            mTextTitle = view.findViewById(R.id.text_title)
            mTextStatus = view.findViewById(R.id.text_pending)
            layout = view.findViewById(R.id.suggest_layout)
        }
    }

    interface AddClickListener {
        fun onLayoutClick(position: Int)
    }
}
