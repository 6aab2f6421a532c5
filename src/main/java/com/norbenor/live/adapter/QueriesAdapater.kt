/*
 * Shows query messages as RecyclerView rows, filling a user label and a message label from each
 * AdminUserQueris. The list is fixed when the adapter is built and has no setter, so new data
 * needs a new adapter instance.
 */
package com.norbenor.live.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbenor.live.R
import com.norbenor.live.pojos.AdminUserQueris

public class QueriesAdapater(private val context: Context, private val mList: List<AdminUserQueris>) : RecyclerView.Adapter<QueriesAdapater.MyViewHolder>() {

    public inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mTextDate: TextView? = null
        var mTextStatus: TextView? = null
        var mImageUser: ImageView
        var mTextUser: TextView
        var mTextmsg: TextView

        init {
            mImageUser = view.findViewById(R.id.image_user)
            mTextUser = view.findViewById(R.id.label_user)

            mTextmsg = view.findViewById(R.id.label_text)

        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_queries, parent, false)
        return MyViewHolder(itemView)
    }

    public override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = mList[position]
        // The trailing " - " lets the user label and the message read as one line. For example,
        // "user1 - " appears beside "hello".
        holder.mTextUser.text = data.commentedBy + " - "
        holder.mTextmsg.text = data.comment
    }

    public override fun getItemCount(): Int {
        // The count follows the list given to the constructor. Items later added to an underlying
        // mutable list appear only after the adapter is notified.
        return mList.size
    }

    init {
        notifyDataSetChanged()
    }
}
