package com.jalberen.Models

import com.jalberen.Models.Callbacks.Callback

/**
 * Both fields default to null, so a Request can start empty.
 */
data class Request<T>(
  var uuid: String? = null,
  var callback: Callback<T>? = null
)
