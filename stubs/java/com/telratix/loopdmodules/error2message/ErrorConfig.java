// Stand-in for the Telratix modules library's ErrorConfig: which message each server error text or code is shown as.
package com.telratix.loopdmodules.error2message;

import android.content.Context;
import android.support.annotation.StringRes;

import com.telratix.loopdmodules.util.TelratixErrorAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorConfig {
    final Context context;
    final TelratixErrorAdapter adapter;
    final int defaultError;
    final Map<String, Integer> byText;
    final Map<Integer, Integer> byCode;

    private ErrorConfig(Builder builder) {
        context = builder.context;
        adapter = builder.adapter;
        defaultError = builder.defaultError;
        byText = new LinkedHashMap<>(builder.byText);
        byCode = new LinkedHashMap<>(builder.byCode);
    }

    public static class Builder {
        private final Context context;
        private final TelratixErrorAdapter adapter;
        private int defaultError;
        private final Map<String, Integer> byText = new LinkedHashMap<>();
        private final Map<Integer, Integer> byCode = new LinkedHashMap<>();

        public Builder(Context context, TelratixErrorAdapter adapter) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.adapter = adapter;
        }

        /** The message for any error no text or code below matches. */
        public Builder defaultError(@StringRes int message) {
            defaultError = message;
            return this;
        }

        /** The message for an error whose text contains this text. */
        public Builder handleError(String text, @StringRes int message) {
            byText.put(text, message);
            return this;
        }

        /** The message for an error with this server code. */
        public Builder handleError(int code, @StringRes int message) {
            byCode.put(code, message);
            return this;
        }

        public ErrorConfig build() {
            return new ErrorConfig(this);
        }
    }
}
