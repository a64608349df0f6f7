/*
 * A row of star or smiley icons showing an integer rating. Users can drag across the icons to
 * change it. initView creates one ImageView per icon and tints the unrated ones gray. onMeasure
 * and onLayout place the icons in a single horizontal line, separated by starDistance. Touch
 * events map the finger's x position to an icon index, update the rating, and retint every icon
 * through changeRating.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.common.ext.tint

class WittyRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; while set, unrated icons get the faded tint
     * instead of gray.
     */
    private var sliding = false
    private var starSize = 0f
    private var numStars = 0
    private var changeable = false
    private var showAllStar = false
    private var starDistance = 0f
    /**
     * Assigning this directly does not redraw the icons; setRatingNum rebuilds them.
     */
    var rating = 0
    /**
     * 0 selects the star drawable; any other value selects the smiley.
     */
    private var style = 0
    init {
        starSize = context.dip(16).toFloat()
        numStars = 5
        changeable = true
        showAllStar = true
        val t = context.obtainStyledAttributes(attrs, R.styleable.WittyRatingBar, defStyleAttr, 0)
        starDistance = t.getDimension(R.styleable.WittyRatingBar_starDistance, starDistance)
        starSize = t.getDimension(R.styleable.WittyRatingBar_starSize, starSize)
        numStars = t.getInteger(R.styleable.WittyRatingBar_starNum, numStars)
        rating = t.getInteger(R.styleable.WittyRatingBar_ratingNum, rating)
        changeable = t.getBoolean(R.styleable.WittyRatingBar_changeable, changeable)
        showAllStar = t.getBoolean(R.styleable.WittyRatingBar_showAllStar, showAllStar)
        style = t.getInteger(R.styleable.WittyRatingBar_starStyle, style)
        t.recycle()
        initView()
    }


    private fun initView() {
        removeAllViews()
        // Read-only bars that hide empty slots add just `rating` icons, untinted. Otherwise all
        // numStars are added and those at index >= rating turn gray, so rating 3 of 5 grays
        // indices 3 and 4.
        if (!changeable && !showAllStar) {
            for (i in 0 until rating) {
                addView(starImage)
            }
        } else {
            for (i in 0 until numStars) {
                val imageView = starImage
                if (i >= rating) {
                    tint(imageView.drawable, ContextCompat.getColor(context, R.color.colorGrayBackground))
                }
                addView(imageView)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width is the icons plus the gaps between them. For example, 5 icons at 48px with an 8px
        // gap give 5·48 + 4·8 = 272px; the height is one icon.
        setMeasuredDimension(
            (childCount * starSize + maxOf(childCount - 1, 0) * starDistance).toInt(), starSize.toInt()
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = 0
        for (view in children) {
            view.layout(left, 0, left + view.measuredWidth, view.measuredHeight)
            // Gaps are truncated to whole pixels, so each icon's left edge is the previous icon's
            // right edge plus the integer gap.
            left += view.measuredWidth + starDistance.toInt()
        }
    }

    /**
     * A getter, not a stored view: each read builds a new ImageView sized starSize by starSize.
     */
    private val starImage: ImageView
        get() {
            val imageView = ImageView(context)
            imageView.setLayoutParams(ConstraintLayout.LayoutParams(starSize.toInt(),starSize.toInt()))
            imageView.padding(0,0,0,0 )
            if (style == 0) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.svg_star, null))
            } else {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.svg_smiley, null))
            }
            return imageView
        }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false lets the touch go to other views when the bar is read-only.
        if (!changeable) return false
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                sliding = true
                onSliding(event.x, true)
                // Stops an enclosing scroll container from taking over the drag once a touch
                // starts on the bar.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                onSliding(event.x, false)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                sliding = false
                // Repaints with sliding cleared, so unrated icons change from the faded tint back
                // to gray.
                changeRating(rating)
            }
        }
        return true
    }

    fun setRatingNum(rating: Int) {
        this.rating = rating
        initView()
        invalidate()
    }



    /**
     * An x that lands in a gap between icons matches none, so the rating stays unchanged there. On
     * touch-down the icons are repainted even when the rating is the same; during a move only an
     * actual change repaints them.
     */
    private fun onSliding(x: Float, isDown: Boolean) {
        for ((i, view) in children.withIndex()) {
            val position = i + 1
            if (x >= view.left && x <= view.right) {
                if (isDown) {
                    rating = position
                    changeRating(position)
                } else {
                    if (rating != position) {
                        rating = position
                        changeRating(position)
                    }
                }
            }
        }
    }

    private fun changeRating(progress: Int) {
        for ((i, view) in children.withIndex()) {
            val imageView = view as ImageView
            // Icons before index `progress` get the rated tint, so progress 2 fills indices 0 and
            // 1.
            if (i < progress) {
                tint(imageView.drawable, Color.parseColor("#FFB886"))
            } else {
                if (sliding) {
                    tint(imageView.drawable, Color.parseColor("#33FFB886"))
                } else {
                    tint(imageView.drawable, ContextCompat.getColor(context,R.color.colorGrayBackground))
                }
            }
        }
    }
}
