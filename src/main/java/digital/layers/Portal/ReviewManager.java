/*
 * Shows a rating dialog at most once per 30-day window and routes the answer. init checks and
 * advances the throttle kept in preferences, then builds the dialog: its positive button sends
 * rating 1 and opens the in-app review flow, falling back to the store page, and its negative
 * button swaps in a feedback form that sends rating 0 with optional text. Feedback is posted on a
 * new thread with the session string from the supplier. init must run first because the handlers
 * use the m_dialog it creates.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

public class ReviewManager {
    private final Activity m_activity;
    private final Supplier<String> sessionGetter;
    private Dialog m_dialog;
    /**
     * Key for the earliest time, in epoch milliseconds stored as a float, at which the dialog may
     * show again.
     */
    private final String THROTTLE_PREFERENCES_KEY = "throttle-review-manager";
    private final Integer DAYS_THROTTLE_LIMIT = 30;

    public ReviewManager(Activity activity) {
        // With no session supplier, feedback carries a null session.
        this(activity, () -> null);
    }
    public ReviewManager(Activity activity, Supplier<String> sessionGetter) {
        m_activity = activity;
        this.sessionGetter = sessionGetter;
    }
    public void handlePositiveReview() {
        sendFeedback(1, null);
        this.reviewOnStore();
    }
    public void handleNegativeReview() {
        // Replaces the content of the dialog already open, so m_dialog must exist from init.
        m_dialog.setContentView(R.layout.document_review_feedback);

        final Button sendButton = m_dialog.findViewById(R.id.reviewFeedbackSend);
        // Send stays disabled until the text has a non-blank character; e.g. "  " keeps it off.
        sendButton.setEnabled(false);

        TextInputEditText text = m_dialog.findViewById(R.id.reviewFeedbackInput);

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(!s.toString().trim().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener((View v) -> {
            sendFeedback(0, text.getText().toString());

            m_dialog.dismiss();
        });


        ImageButton closeButton = m_dialog.findViewById(R.id.negativeReviewCloseButton);

        closeButton.setOnClickListener((View v) -> {
            // Closing the form still records the negative rating, with null feedback text.
            sendFeedback(0, null);
            m_dialog.dismiss();
        });
    }

    public void init() {
        // The default 0 reads as the epoch start, so the first call always passes the check below.
        float pref = PreferencesManager.getInstance().getPreference(THROTTLE_PREFERENCES_KEY, 0f);
        Calendar calendarFromPref = Calendar.getInstance();
        calendarFromPref.setTimeInMillis((long) pref);

        Date currentDate = new Date();
        long currentTimeMillis = currentDate.getTime();

        if (currentTimeMillis < calendarFromPref.getTime().getTime()) {
            // Ainda dentro do período de espera
            return;
        }

        // The next allowed time is saved before the dialog shows, so closing without answering
        // still waits 30 days.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.add(Calendar.DATE, DAYS_THROTTLE_LIMIT);

        PreferencesManager.getInstance().setPreference(THROTTLE_PREFERENCES_KEY, (float) currentCalendar.getTimeInMillis());

        m_dialog = new Dialog(m_activity, R.style.AppRoundedModalStyle);

        // Back presses and outside taps don't close it; only its buttons do.
        m_dialog.setCancelable(false);
        m_dialog.setCanceledOnTouchOutside(false);

        Window window = m_dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setBackgroundDrawableResource(R.drawable.rounded_modal_sheet);

        m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        m_dialog.setContentView(R.layout.document_review);

        Button buttonPositive = m_dialog.findViewById(R.id.reviewButtonPositive);
        buttonPositive.setOnClickListener((view) -> {
            handlePositiveReview();
        });

        Button buttonNegative = m_dialog.findViewById(R.id.reviewButtonNegative);

        buttonNegative.setOnClickListener((view) -> {
            handleNegativeReview();
        });

        ImageButton closeButton = m_dialog.findViewById(R.id.reviewCloseButton);

        closeButton.setOnClickListener((view) -> {
            m_dialog.dismiss();
        });

        m_dialog.show();
    }

    private void reviewOnStore() {
        com.google.android.play.core.review.ReviewManager manager = ReviewManagerFactory.create(m_activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(m_activity, reviewInfo);
                // The dialog is dismissed when the flow completes whatever its outcome; a failed
                // flow also opens the store page.
                flow.addOnCompleteListener(flowTask -> m_dialog.dismiss());
                flow.addOnFailureListener(e -> this.reviewByStoreUrl());
            } else {
                reviewByStoreUrl();
            }

        });
    }

    private void reviewByStoreUrl() {
        final String appPackageName = m_activity.getPackageName();

        m_dialog.dismiss();

        try {
            // Tries the store app's market scheme first and, if no activity handles it, the
            // store's web page.
            m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            m_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void sendFeedback(int rating, String feedback) {
        LayersApiClient apiClient = new LayersApiClient(m_activity);
        LayersApiClient.ReviewFeedback feedbackRequest = new LayersApiClient.ReviewFeedback(rating, feedback, sessionGetter.get());
        // The request runs on a new thread, so the UI is not blocked and its outcome is not
        // observed here.
        new Thread(() -> apiClient.sendReviewFeedback(feedbackRequest)).start();
    }
}
