package com.netease.mpay;

/**
 * Holds the success-or-error envelope that background tasks hand to onPostExecute.
 */
public class ResultHolder {
    /**
     * Each call sets hasData but clears nothing else. withError leaves data and withData leaves
     * error, so read hasData first.
     */
    public static class Result<T> {
        // withData(null) counts as success too.
        public boolean hasData = false;
        public T data;
        public String error;

        public Result<T> withData(T data) {
            this.hasData = true;
            this.data = data;
            return this;
        }

        public Result<T> withError(String error) {
            this.hasData = false;
            this.error = error;
            return this;
        }
    }
}
