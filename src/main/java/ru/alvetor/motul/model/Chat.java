package ru.alvetor.motul.model;

/**
 * One chat row: who it is with and the last message.
 */
public class Chat {

    private String title;

    private String lastMessage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

}
