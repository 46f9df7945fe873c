package com.altefen.translator.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import core.R;

/**
 * Lets the user choose where the image to read text from comes from: the camera (1001) or the
 * gallery (1002). The choice goes to the activity, which implements {@link Listener}.
 */
public class ImageSourceBottomSheet extends BottomSheetDialogFragment {
    public static final int SOURCE_CAMERA = 1001;
    public static final int SOURCE_GALLERY = 1002;

    public interface Listener {
        void onImageSourceSelected(int sourceId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_source_sheet, container, false);
        view.findViewById(R.id.camera).setOnClickListener(v -> choose(SOURCE_CAMERA));
        view.findViewById(R.id.gallery).setOnClickListener(v -> choose(SOURCE_GALLERY));
        return view;
    }

    /**
     * The cast throws ClassCastException if the hosting activity does not implement Listener. The
     * activity gets the choice before dismiss() runs.
     */
    private void choose(int sourceId) {
        ((Listener) requireActivity()).onImageSourceSelected(sourceId);
        dismiss();
    }
}
