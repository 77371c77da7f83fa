package com.jalberen.Models.Callbacks;

import javax.annotation.Nullable;

// Generic request callback,  T is some sort of response object
public interface Callback<T> {
    void callback(@Nullable String message, @Nullable T response);
}
