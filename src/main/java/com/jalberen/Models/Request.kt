/*
 * Pairs an optional uuid with an optional typed Callback; both default to null.
 */
package com.jalberen.Models

import com.jalberen.Models.Callbacks.Callback

data class Request<T>(
  @JvmField var uuid: String? = null,
  @JvmField var callback: Callback<T>? = null
)
