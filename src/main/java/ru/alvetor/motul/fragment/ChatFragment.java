/*
 * Shows a vertical chat list built from three fixed Chat entries, with no network request. It
 * reuses the fragment_faq layout, whose root is a LinearLayout holding the rv RecyclerView.
 */
package ru.alvetor.motul.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.alvetor.motul.R;
import ru.alvetor.motul.adapter.ChatAdapter;
import ru.alvetor.motul.model.Chat;

public class ChatFragment extends Fragment {
    ChatAdapter adapter;
    ArrayList<Object> chatStorage;
    RecyclerView chatList;

    public ChatFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_faq,
                container, false);
        chatList = (RecyclerView) linearLayout.findViewById(R.id.rv);
        chatStorage = new ArrayList<>();

        // Adds three entries with the same title and last message, so all three rows look
        // identical.
        for (int i = 0; i <3; i++) {
            Chat chat = new Chat();
            chat.setTitle("Иван Петров");
            chat.setLastMessage("Скоро все будет");
            chatStorage.add(chat);
        }

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        chatList.setLayoutManager(llm);
        chatList.setFocusable(false);
        adapter = new ChatAdapter(getActivity(), chatStorage);
        // Stable ids oblige ChatAdapter's getItemId to return a unique id for each of the three
        // entries.
        adapter.setHasStableIds(true);
        chatList.setAdapter(adapter);

        return linearLayout;
    }
}
