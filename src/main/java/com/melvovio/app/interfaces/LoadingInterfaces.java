package com.melvovio.app.interfaces;

/**
 * Callbacks of the background loads: started, finished (with the result where there is one) or
 * failed with an error text.
 */
public class LoadingInterfaces {

    public interface LoadingCallback {
        void loadingStarted();

        void loadingCompleted();

        void loadingError(String error);
    }

    public interface CreateConversationCallback {
        void loadingStarted();

        void loadingCompleted(String conversationId);

        void loadingError(String error);
    }

    public interface ImageUploadCallback {
        void loadingStarted();

        void loadingCompleted(String url);

        void uploadError(String error);
    }
}
