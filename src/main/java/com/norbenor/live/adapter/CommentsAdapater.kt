/*
 * Shows comments in a RecyclerView, one list_conversation row per Comment. getItemCount,
 * onCreateViewHolder and onBindViewHolder all read mCommentList, and setCommentList can replace
 * that list.
 */
package com.norbenor.live.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbenor.live.R
import com.norbenor.live.pojos.Comment

public class CommentsAdapater(private val context: Context, private var mCommentList: List<Comment>) : RecyclerView.Adapter<CommentsAdapater.MyViewHolder>() {

    /**
     * Only swaps the list reference and does not notify the adapter, so the caller must call a
     * notify method before the rows refresh.
     */
    fun setCommentList(mCommentList: List<Comment>) {
        this.mCommentList = mCommentList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_conversation, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val comment = mCommentList[position]
        // Both fields are joined into HTML and parsed. For example, commentedBy "user1" with
        // comment "hi" shows a bold user1 followed by " - hi". Markup inside either field is
        // parsed as well.
        holder.tvComment.text = Html.fromHtml("<b>" + comment.commentedBy + "</b> - " + comment.comment)
    }

    override fun getItemCount(): Int {
        return mCommentList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvComment: TextView
        var ivImage: ImageView

        init {
            tvComment = itemView.findViewById(R.id.comment)
            ivImage = itemView.findViewById(R.id.image_comment)
        }
    }
}
