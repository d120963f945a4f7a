/*
 * Plain holder for one question-and-answer pair, with no checks: both fields stay null until their
 * setters are called.
 */
package com.ixreVio.bean;

/**
 * One frequently asked question and its answer.
 */
public class FAQBean {

    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
