/*
 * Builds a titled row of tour cards that scrolls horizontally: the constructor inflates the card
 * layout into itself, and the base class then binds views and title and fills the list.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;

import java.util.List;

public class TourHorizontalCardsView extends TourListBaseView {


    public TourHorizontalCardsView(Context context, CharSequence title, List<Tour> tours) {
        super(context);
        initialize(title, tours);
    }

    void initialize(CharSequence title, List<Tour> tours) {
        View mainView = inflate(getContext(), R.layout.view_tour_list_horizontal_cards, this);
        bindViews(mainView);
        bindTitle(mainView, title);
        // Horizontal orientation makes the base class use the card adapter and hand it the title
        // as its subtitle.
        setTours(tours, RecyclerView.HORIZONTAL);
    }

}
