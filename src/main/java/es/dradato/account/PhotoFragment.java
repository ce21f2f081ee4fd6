/*
 * Shows the account photo with controls to pick a new one or delete it, and passes both actions to
 * the host activity through ChatEventListener. onCreate captures the activity, the preferences and
 * the listener. onViewCreated binds the views, wires the listeners and calls loadPhoto, which
 * loads the stored picture and makes the preview square once layout is known. The host drives the
 * rest through the public methods, switching between two layouts and reporting progress; these
 * work only after onViewCreated has bound the views.
 */
package es.dradato.account;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.dradato.R;
import es.dradato.core.ChatEventListener;
import es.dradato.preferences.Preferences;

public class PhotoFragment extends Fragment {

    private Activity activity;

    private ChatEventListener listener;

    private Preferences prefs;

    private Button searchButton;
    private Button deleteButton;
    private ImageView previewImage;
    private LinearLayout photoContent;
    private LinearLayout imageLayoutOne;
    private LinearLayout imageLayoutTwo;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Shared by the preview image and the search button, so tapping either one starts picking a
     * photo.
     */
    private View.OnClickListener pickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.choosePhoto();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.deletePhoto();
        }
    };

    /**
     * Builds one Picasso request: the bundled default image when no picture is stored, otherwise
     * the stored value as the source. Both the memory and network caches are bypassed, so a new
     * photo stored under the same address is fetched again rather than served from cache.
     */
    private void loadPhoto() {
        RequestCreator request;
        if (prefs.getMyPic().isEmpty() && prefs.getMyPic().equals("")) {
            request = Picasso.with(activity).load(R.drawable.photo_default);
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.networkPolicy(NetworkPolicy.NO_CACHE);
        } else {
            request = Picasso.with(activity).load(prefs.getMyPic());
            request.memoryPolicy(MemoryPolicy.NO_CACHE);
            request.networkPolicy(NetworkPolicy.NO_CACHE);
        }
        // The default image also shows while loading and after any load failure, so the preview
        // never stays blank.
        request.placeholder(R.drawable.photo_default);
        request.error(R.drawable.photo_default);
        request.into(previewImage);
        // The container has no measured width until layout runs, so the square sizing waits for a
        // global layout pass.
        photoContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run only once. The removal method was
                // renamed in API 16, so older devices need the older name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    photoContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    photoContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Keep the preview square, as wide as its container
                previewImage.getLayoutParams().height = photoContent.getMeasuredWidth();
            }
        });
        // CENTER_CROP fills the square and crops the overflow. For example, a 1280x720 photo in a
        // 720x720 preview is scaled by 1 and keeps its central 720 columns.
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        previewImage = (ImageView) view.findViewById(R.id.preview);
        searchButton = (Button) view.findViewById(R.id.buscar);
        deleteButton = (Button) view.findViewById(R.id.eliminar);
        photoContent = (LinearLayout) view.findViewById(R.id.photo_content);
        imageLayoutOne = (LinearLayout) view.findViewById(R.id.image_layout_1);
        imageLayoutTwo = (LinearLayout) view.findViewById(R.id.image_layout_2);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressText = (TextView) view.findViewById(R.id.progress_text);

        previewImage.setOnClickListener(pickClickListener);
        searchButton.setOnClickListener(pickClickListener);
        deleteButton.setOnClickListener(deleteClickListener);

        // Called after the lookups because loadPhoto needs previewImage and photoContent.
        loadPhoto();

        if (prefs.isDarkTheme()) {
            searchButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
            deleteButton.setTextColor(ContextCompat.getColor(activity, R.color.colorDark));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = new Preferences(activity);
        try {
            listener = (ChatEventListener) activity;
        } catch (ClassCastException e) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    /**
     * Hides the first layout and shows the second. showImageLayoutOne switches back.
     */
    public void showImageLayoutTwo() {
        imageLayoutOne.setVisibility(View.GONE);
        imageLayoutTwo.setVisibility(View.VISIBLE);
    }

    public void showImageLayoutOne() {
        imageLayoutTwo.setVisibility(View.GONE);
        imageLayoutOne.setVisibility(View.VISIBLE);
    }

    /**
     * The value goes straight to the ProgressBar, which clamps it to its range. The message
     * replaces the whole text.
     */
    public void updateProgress(int progress, String message) {
        progressBar.setProgress(progress);
        progressText.setText(message);
    }
}
