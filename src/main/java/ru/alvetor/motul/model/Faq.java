package ru.alvetor.motul.model;

/**
 * One question and its answer. open says whether the answer is shown.
 */
public class Faq {

    private String question;

    private String answer;

    private boolean open;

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

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

}
