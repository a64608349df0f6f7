package com.velrito.wittyedu.view.base

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.vlayout.DelegateAdapter

/**
 * One section of a vlayout DelegateAdapter; subclasses supply the rows and the LayoutHelper.
 */
abstract class BaseDelegateAdapter<T, VH : RecyclerView.ViewHolder> : DelegateAdapter.Adapter<VH>()
