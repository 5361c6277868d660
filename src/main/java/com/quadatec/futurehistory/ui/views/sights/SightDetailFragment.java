/*
 * Builds one pager page from a serialized Sight argument and leaves all image loading and slider
 * handling to DetailImageView. Two callbacks connect the image to the page. A LoadCallback swaps
 * the progress view for either nothing or the error text. A drag listener turns slider drags into
 * onImageZoomIn and onImageZoomOut for the host. The host is picked up in onAttach only when it
 * implements the listener interface and is dropped in onDetach, so every report checks for null
 * first.
 */
package com.quadatec.futurehistory.ui.views.sights;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.DetailImageView;

import de.bjornson.custom.callbacks.LoadCallback;

/**
 * One page of the sight detail pager: the sight's image (split view with slider when it has an
 * overlay), a progress view while loading and an error text when loading fails. Taps on the page
 * and slider drags are reported to the hosting activity.
 */
public class SightDetailFragment extends Fragment {

    public interface SightDetailFragmentListener {
        /**
         * The page was tapped.
         */
        void onContentClick();

        /**
         * The user started working on the image (dragging the slider): the chrome makes room.
         */
        void onImageZoomIn();

        /**
         * The user let go of the image.
         */
        void onImageZoomOut();
    }

    private static final String ARG_SIGHT = "sight";

    private SightDetailFragmentListener listener;

    public static SightDetailFragment newInstance(Sight sight) {
        SightDetailFragment fragment = new SightDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_SIGHT, sight);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the interface is allowed, and the page then shows the image but reports
        // nothing.
        if (context instanceof SightDetailFragmentListener) {
            listener = (SightDetailFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sight_detail, container, false);
        // The cast relies on newInstance having stored the sight under this key.
        Sight sight = (Sight) requireArguments().getSerializable(ARG_SIGHT);

        View progress = root.findViewById(R.id.sight_detail_progress);
        View error = root.findViewById(R.id.sight_detail_error);
        DetailImageView imageView = root.findViewById(R.id.sight_detail_image);

        root.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContentClick();
            }
        });
        // Taps that land on the image are reported the same way as taps on the page around it.
        imageView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContentClick();
            }
        });

        LoadCallback callback = new LoadCallback() {
            @Override
            public void onSuccess() {
                // Success hides both overlays and leaves only the image.
                progress.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        };
        DetailImageView.DragStateListener dragListener = dragging -> {
            if (listener == null) {
                return;
            }
            if (dragging) {
                listener.onImageZoomIn();
            } else {
                listener.onImageZoomOut();
            }
        };

        if (!sight.hasBaseImage()) {
            // Nothing to load: the callback would never be called.
            progress.setVisibility(View.GONE);
        }
        // A pager is passed on only when this page sits directly in a ViewPager; otherwise null is
        // handed on.
        ViewPager pager = container instanceof ViewPager ? (ViewPager) container : null;
        // Loading starts here, after both callbacks exist, and those callbacks then update the
        // progress and error views of this page.
        imageView.setupWithViewPager(sight, pager, callback, dragListener);
        return root;
    }
}
