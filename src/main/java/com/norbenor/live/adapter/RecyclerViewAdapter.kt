package com.norbenor.live.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norbenor.live.R

/**
 * Each dataset entry pairs a title with a mipmap resource name. The row shows the title and a
 * rounded icon.
 */
public class RecyclerViewAdapter(private val mContext: Context, private val mDataset: Array<String>) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var mTextView: TextView
        var mImageView: ImageView

        init {
            mTextView = v.findViewById(R.id.title)
            mImageView = v.findViewById(R.id.imgLst)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lst_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {

        // Each entry is "title,mipmapName"
        val string = mDataset[i]
        // Titles must not contain commas, because values[1] is taken as the mipmap name. An entry
        // without a comma throws here.
        val values = string.split(",").toTypedArray()
        val title = values[0]
        // The name is resolved at runtime and yields 0 when no mipmap of that name exists in this
        // package.
        val resource = mContext.resources.getIdentifier(values[1], "mipmap", mContext.packageName)
        // The resource must decode to a bitmap for the rounding to work.
        val bitmapDrawable = Utility.getRoundedBitmap(mContext, resource)
        viewHolder.mTextView.text = title
        viewHolder.mImageView.setImageDrawable(bitmapDrawable)
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }
}
