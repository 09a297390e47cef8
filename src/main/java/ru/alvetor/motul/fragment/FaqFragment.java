/*
 * Fills a vertical list with five Faq entries built in place, each carrying the same question and
 * answer text, and hands them to a FaqAdapter; nothing is loaded from elsewhere, and the list is
 * rebuilt every time the view is created.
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
import ru.alvetor.motul.adapter.FaqAdapter;
import ru.alvetor.motul.model.Faq;

public class FaqFragment extends Fragment {

    RecyclerView faqList;
    FaqAdapter adapter;
    ArrayList<Object> faqStorage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_faq, container, false);

        faqList = (RecyclerView) view.findViewById(R.id.rv);
        faqStorage = new ArrayList<>();
        // The loop bound alone fixes how many entries appear, here five.
        for (int i = 0; i < 5; i++) {
            Faq faq = new Faq();
            faq.setQuestion("Как заработать больше баллов?");
            faq.setAnswer("Что бы стать хорошим продавцом нужно работать в две смены. Продавать только Motul. Рассказывать всем покупателям о том, что бренд Motul самый лучший.");
            faqStorage.add(faq);
        }
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        faqList.setLayoutManager(llm);
        // Keeps the RecyclerView from taking focus itself.
        faqList.setFocusable(false);
        adapter = new FaqAdapter(getActivity(), faqStorage);
        // Stable ids hold only if the adapter's getItemId returns a fixed id for each item.
        adapter.setHasStableIds(true);
        faqList.setAdapter(adapter);

        return view;
    }

}
