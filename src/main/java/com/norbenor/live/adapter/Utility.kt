/*
 * Builds a rounded drawable from a bitmap resource, with the corners scaled to the image size.
 */
package com.norbenor.live.adapter

import android.content.Context
import android.graphics.BitmapFactory

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

object Utility {

    fun getRoundedBitmap(context: Context, imageSource: Int): RoundedBitmapDrawable {
        val resources = context.resources
        val radius = 8.0f

        val imageBitmap = BitmapFactory.decodeResource(resources, imageSource)

        val drawable = RoundedBitmapDrawableFactory.create(resources, imageBitmap)
        // radius is a divisor here. A 64x48 bitmap gets a corner radius of 64 / 8 = 8 pixels.
        drawable.cornerRadius = Math.max(imageBitmap.height, imageBitmap.width) / radius
        return drawable
    }
}
