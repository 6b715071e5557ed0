package com.melvovio.app.modules.askaquestion;

/**
 * The question actions that the list adapter hands back to its screen; the object is the question.
 */
public interface AdapterCallbackInf {
    void addLikeQuestionRequest(Object question);

    void removeLikeQuestionRequest(Object question);

    void addDisLikeQuestionRequest(Object question);

    void removeDisLikeQuestionRequest(Object question);

    void callQuestionRequest(int offset, int limit);

    void markedAnsweredRequest(Object question);

    void markedUnAnsweredRequest(Object question);

    void approveQuestionRequest(Object question);

    void denyQuestionRequest(Object question);

    void sendToSpeakerQuestionRequest(Object question);

    void pullBackFromSpeakerRequest(Object question);

    void sendToScreenQuestionRequest(Object question);

    void removeFromScreenQuestionRequest(Object question);

    void deleteQuestionRequest(Object question);
}
