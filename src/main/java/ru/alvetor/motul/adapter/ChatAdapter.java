/*
 * Binds each Chat in a list the caller owns to a chat_item row showing its title and last message.
 * The adapter reads the list by reference, so the caller changes it and then notifies the adapter;
 * rows have no click handling.
 */
package ru.alvetor.motul.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.alvetor.motul.R;
import ru.alvetor.motul.model.Chat;

/**
 * Chat rows: who the chat is with and its last message.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Object> objects;

    public ChatAdapter(Context context, ArrayList<Object> chatStorage) {
        this.objects = chatStorage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every element must be a Chat; anything else throws ClassCastException here.
        Chat chat = (Chat) objects.get(position);
        ((ChatViewHolder) holder).title.setText(chat.getTitle());
        ((ChatViewHolder) holder).lastMessage.setText(chat.getLastMessage());
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row's place, not the chat, when items move.
        return position;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Looks up the two text views once per row so binding only sets text.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView title, lastMessage;

        public ChatViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            lastMessage = (TextView) itemView.findViewById(R.id.lastMessage);
        }
    }
}
